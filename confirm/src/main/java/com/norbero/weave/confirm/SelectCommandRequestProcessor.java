/*
 * Handles JSON SelectCommand requests by mapping each row's featuregroupcode to a configured
 * entity id and grouping the asset ids by entity. It then replaces each entity's selection through
 * Activator and returns one entity and size object per entity updated. The feature-to-entity map
 * is built once in the constructor and is only read afterwards.
 */
package com.norbero.weave.confirm;

import com.norbero.server.processor.json.JsonRequestProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectCommandRequestProcessor extends JsonRequestProcessor {

	private static final Logger LOG = LoggerFactory.getLogger(SelectCommandRequestProcessor.class);
	/**
	 * Keyed by featuregroup, with the entity id as the value; a missing key becomes an empty
	 * string through optString.
	 */
	private final Map<String, String> featureToEntity;
	
	public SelectCommandRequestProcessor(BundleContext context, JSONObject config) {
		super(context);
		
		JSONArray entities = getEntities(config);
		featureToEntity = new HashMap<String, String>( );
		
		for (int i = 0; i < entities.length( ); i++ ) {
			JSONObject entity = entities.optJSONObject(i);
			// If two entities share a featuregroup, the later one overwrites the earlier mapping.
			featureToEntity.put(entity.optString("featuregroup"), entity.optString("id"));
		}
	}

	@Override
	protected Object execute(Context context) throws JSONException,
			ServletException, IOException {
		JSONObject data = context.getRequestData( );
		// A request without a "content" array throws JSONException here.
		JSONArray content = data.getJSONArray("content");
		return update(content);
	}
	
	private JSONArray update(JSONArray content) throws JSONException, IOException {
		Map<String, Collection<String>> selections = new HashMap<String, Collection<String>>( );
		LOG.debug("Processing Confirm SelectCommand request: " + content);
		for (int i = 0; i < content.length( ); i++ ) {
			JSONObject row = content.getJSONObject(i);
			String assetid = row.getString("assetid");
			String featuregroup = row.getString("featuregroupcode");
			// Rows whose featuregroupcode has no configured entity are skipped silently.
			String entityid = featureToEntity.get(featuregroup);
			if (entityid != null) {
				Collection<String> selection = selections.get(entityid);
				if (selection == null) {
					LOG.debug("Adding to {} selection", entityid);
					selection = new ArrayList<String>( );
					selections.put(entityid, selection);
				}
				// For example, rows (a1,FG1), (a2,FG1) and (a3,FG9), with FG1 mapped to E1 and FG9
				// unmapped, give E1 → [a1,a2] and drop a3.
				selection.add(assetid);
			}
		}
		
		JSONArray result = new JSONArray( );
		
		// Makes one update per entity that matched at least one row; other entities keep their
		// selections, and HashMap iteration order is unspecified.
		for (Map.Entry<String, Collection<String>> entry : selections.entrySet( )) {
			String entity = entry.getKey( );
			Collection<String> ids = entry.getValue( );
			LOG.debug("Updating selection for {}", entity);
			// Size is 0 when no selection manager is available.
			int size = Activator.getDefault( ).updateSelection(entity, ids);
			JSONObject r = new JSONObject( ).put("entity", entity).put("size", size);
			result.put(r);
		}
		
		return result;
	}
	
	/**
	 * A single JSONObject entity is wrapped in a one-element array.
	 */
	private JSONArray getEntities(JSONObject config) {
		Object entity = config.opt("entity");
		JSONArray array;
		if (entity instanceof JSONArray) {
			array = (JSONArray)entity;
		} else if (entity instanceof JSONObject) {
			array = new JSONArray( );
			array.put(entity);
		} else {
			// Any other config value gives an empty map, so every request row is ignored.
			array = new JSONArray( );
		}
		return array;
	}
}
