/*
 * Handles Hansen update requests by replacing server selections with the ids sent by Hansen.
 * execute reads viewertype and srcid from the request and resolves the viewer type to a list of
 * entities through getMapping. For each entity it translates the parsed ids, through the selection
 * filter found by getFilter or else the entity's key translation, and replaces that entity's
 * selection. The reply is a JSON array with one entity and size pair per entity, or an error
 * object when the viewer type is not configured. Both lookups read the configuration as normalised
 * by HansenManagedServiceFactory.
 */
package com.norbero.weave.hansen.internal;

import com.norbero.server.processor.json.JsonRequestProcessor;
import com.norbero.server.processor.json.JsonRequestUtils;
import com.norbero.server.selection.ISelectionManager;
import com.norbero.server.selection.Operator;
import com.norbero.support.collections.ListParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

public class UpdateRequestProcessor extends JsonRequestProcessor
{
    /** The Hansen configuration */
    JSONObject config;
    
    /** The selection manager */
    private final ISelectionManager selectionManager;
    
    
    
    public UpdateRequestProcessor( BundleContext context, JSONObject config, ISelectionManager selectionManager  )
    {
        super( context );
        this.config = config;
        this.selectionManager = selectionManager;
    }

    @Override
    protected Object execute( Context context ) throws JSONException,
                                                       ServletException,
                                                       IOException
    {
        // get the request data
        JSONObject requestData = context.getRequestData();
        // viewertype and srcid are required; getString throws JSONException when either is
        // missing, and that exception leaves execute.
        String viewertype = requestData.getString( "viewertype" );
        
        // locate the entities mapped to this viewer type
        List<String> entities = getMapping( viewertype );
        // null means no mapping matched at all; a matched mapping whose entities all fail the
        // access check gives an empty list instead, and the reply is then an empty array.
        if( entities == null )
        {
            LOG.error( "Hansen viewertype {} has not been configured", viewertype );
            return new JSONObject().put( "error", "The viewertype " + viewertype + " has not been configured" );
        }
        
        String srcid = requestData.getString( "srcid" );
        
        // split the ids
        Collection<String> ids = ListParser.parse( srcid );
        
        JSONArray results = new JSONArray();
        
        for( String entity : entities)
        {
            // get the filter for the entity if there is one
            String filter = getFilter( entity );
            // super.context is the inherited bundle context, since the parameter named context is
            // the request Context. With a filter, fromHansen returns the ids unchanged if that
            // filter service cannot be found.
            Collection<String> fids = ( filter == null ) ? FilterUtils.forEntity( super.context, entity, ids )
                                                         : FilterUtils.fromHansen( super.context, filter, ids );
            
            // replace the selection with this
            int size = selectionManager.update( entity, Operator.REPLACE, fids );
            
            // Example entry: {"entity":"pipe","size":12}, where size is whatever
            // selectionManager.update returned for the replace.
            JSONObject o = new JSONObject().put( "entity", entity ).put( "size", size );
            results.put( o );
        }
        
        return results;
    }
    
    private String getFilter( String entityid ) throws JSONException
    {
        // search the filters to find an entity match, if it exists
        JSONArray filters = config.optJSONArray( "filter" );
        if( filters != null )
        {
            for( int i = 0; i < filters.length() ; i++ )
            {
                // Filter entries are not normalised by the factory, so entity here must be a
                // single string and a matching entry must have an id; the first matching entry
                // wins.
                JSONObject filter = filters.getJSONObject( i );
                
                String eid = filter.getString( "entity" );
                if( entityid.equals( eid ) )
                {
                    return filter.getString( "id" );
                }
            }
            
            return null;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Get the accessible entities mapped to this viewer id, or null if none is configured
     */
    private List<String> getMapping( String viewerid ) throws JSONException
    {
        // workorder updates use the workorder entities, if configured
        if( "WOUPD".equalsIgnoreCase( viewerid ) )
        {
            // WOUPD, in any letter case, takes the workorder entities when a workorder section
            // exists; otherwise it falls through to the ordinary mapping search like any other
            // viewer id.
            JSONObject workorder = config.optJSONObject( "workorder" );
            if( workorder != null )
            {
                // use this as the workorder details
                List<String> results = new ArrayList<String>();
                
                JSONArray entities = workorder.getJSONArray( "entity" );
                for( int j = 0; j < entities.length() ; j++ )
                {
                    String eid = entities.getString( j );
                    if( JsonRequestUtils.checkEntityAccess( super.context, eid ) )
                    {
                        results.add( eid );
                    }
                }
                
                return results;
            }
        }
        
        // search the mappings to find an id match
        JSONArray viewers = config.getJSONArray( "mapping" );
        for( int i = 0; i < viewers.length() ; i++ )
        {
            JSONObject viewer = viewers.getJSONObject( i );
            
            // Ids are compared case-sensitively, and an exact match is preferred over any entry
            // without an id. Example: mappings [{"id":"A","entity":["x"]},{"entity":["y"]}] give
            // [x] for "A" and [y] for "B", each only if its access check passes.
            String id = viewer.optString( "id", null );
            if( id != null && id.equals( viewerid ) )
            {
                List<String> results = new ArrayList<String>();
                
                JSONArray entities = viewer.getJSONArray( "entity" );
                for( int j = 0; j < entities.length() ; j++ )
                {
                    String eid = entities.getString( j );
                    // Entities that fail the access check are dropped without an error.
                    if( JsonRequestUtils.checkEntityAccess( super.context, eid ) )
                    {
                        results.add( eid );
                    }
                }
                
                return results;
            }
        }
        
        // if no id match try and find something which has no id    
        for( int i = 0; i < viewers.length() ; i++ )
        {
            JSONObject viewer = viewers.getJSONObject( i );
            
            String id = viewer.optString( "id", null );
            // The first entry without an id acts as the default for unmatched viewer ids; when
            // there is none the method returns null.
            if( id == null )
            {
                List<String> results = new ArrayList<String>();
                
                JSONArray entities = viewer.getJSONArray( "entity" );
                for( int j = 0; j < entities.length() ; j++ )
                {
                    String eid = entities.getString( j );
                    if( JsonRequestUtils.checkEntityAccess( super.context, eid ) )
                    {
                        results.add( eid );
                    }
                }
                
                return results;
            }
        }
        
        
        // not found anything relevant
        return null;
    }
}
