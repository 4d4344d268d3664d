package com.norbero.weave.authority.request.get;

import com.norbero.server.processor.json.JsonRequestProcessor;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//==============================================================================================
// GetFromAuthorityRequestProcessor is the JSON request processor that accepts the sessionId
// and retrieves the updates from Authority.
//==============================================================================================

public class GetFromAuthorityRequestProcessor extends JsonRequestProcessor {

    //------------------------------------------------------------------------------------------
    // Variables.
    //------------------------------------------------------------------------------------------
    
    private final Logger LOG = LoggerFactory.getLogger(GetFromAuthorityRequestProcessor.class);
    private final FromAuthority authority;
    
    
    //------------------------------------------------------------------------------------------
    // Constructor.
    //------------------------------------------------------------------------------------------
    
    public GetFromAuthorityRequestProcessor(BundleContext context, FromAuthority fromAuthority) {
        super(context);
        this.authority = fromAuthority;
    }
    
    
    //------------------------------------------------------------------------------------------
    // Implementation of the JsonRequestProcessor method that does the work.
    //------------------------------------------------------------------------------------------

    protected Object execute(Context context) throws JSONException, ServletException, IOException {
        
        // Execute reads the sessionId, runs the get from Authority and reshapes a map result into
        // a JSON array; any other result is returned unchanged.
        LOG.debug("Authority Get From Authority Request");
        
        // A missing or non-numeric sessionId becomes 0 through optInt, and 0 is still passed on to
        // the client id lookup.
        JSONObject requestData = context.getRequestData();
        
        // work out the sessionId
        
        int sessionId = requestData.optInt("sessionId", 0);
        
        // carry out the get, check the response
        
        Object response = authority.process(sessionId);
        
        // a map of entity to selection size is returned as an array of entity/size items
        
        if (response instanceof Map){
        	
        	// For example a map {parcels=5} becomes [{"entity":"parcels","size":5}]. The order
        	// follows the map's iteration order, which is not fixed for a HashMap.
        	JSONArray responseArray = new JSONArray();
        	Map<?, ?> result = (Map<?, ?>)response;
        	
    		for (Map.Entry<?, ?> entry : result.entrySet()){
    			
    			JSONObject item = new JSONObject();
    			item.put("entity", entry.getKey());
    			item.put("size", entry.getValue());
    			
    			responseArray.put(item);
    		}
    		
    		return responseArray;
        }
        
        // Null, JSON error objects and neighbour notification initiations pass through unchanged.
        return response;
    }
}
