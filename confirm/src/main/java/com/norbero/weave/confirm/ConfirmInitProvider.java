package com.norbero.weave.confirm;

import com.norbero.server.script.init.IInitProvider;
import com.norbero.server.script.init.IProviderContext;
import com.norbero.server.script.init.ProvisioningException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is responsible for initialising script variables for Confirm configurations.
 * 
 * It registers the configuration that was updated so that Confirm can properly handle 
 * SelectCommand instructions from the Browser.
 * 
 */
public class ConfirmInitProvider implements IInitProvider {
	private final JSONObject config;

	public ConfirmInitProvider(JSONObject config) {
		this.config = config;
	}

	/**
	 * Publishes the configured entities as "confirm.entity", always as an array: a single entity
	 * object becomes a one-element array, and any other type adds nothing.
	 */
	public void populate(IProviderContext context)
			throws ProvisioningException {
		Object entity = config.opt("entity");
		JSONArray array;
		if (entity instanceof JSONArray) {
			array = (JSONArray)entity;
		} else if (entity instanceof JSONObject) {
			array = new JSONArray( );
			array.put(entity);
		} else {
			return;
		}
		context.add("confirm.entity", array);
	}

}
