/*
 * Replaces the current user's selection on each requested entity with the features that the user's
 * rows in the configured table point to, and reports the new size per entity.
 * JsonRequestUtils.getEntities takes the entities from the request data. Hansen.get does the
 * lookup and the update, and a null result becomes an error object.
 */
package com.norbero.weave.hansen.internal;

import com.norbero.server.processor.json.JsonRequestProcessor;
import com.norbero.server.processor.json.JsonRequestUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

/**
 * Request processor replacing the user's selection with the features listed in the Hansen table
 */
public class GetRequestProcessor extends JsonRequestProcessor
{
    private final Hansen hansen;

    public GetRequestProcessor(final BundleContext context, final JSONObject config)
    {
        super(context);
        this.hansen = new Hansen(context, config);
    }

    @Override
    protected Object execute(final Context context) throws JSONException, ServletException, IOException
    {
        final String[] entities = JsonRequestUtils.getEntities(this.context, context.getRequestData());
        // Null means a service lookup, database or I/O step failed and Hansen already logged it;
        // no partial result is returned.
        final Map<String, Integer> results = this.hansen.get(entities);
        if(results != null)
        {
            final JSONArray result = new JSONArray();
            for(final Map.Entry<String, Integer> entry : results.entrySet())
            {
                // The size is the value the selection manager returned after the replace, for
                // example {"entity": "pipes", "size": 3}.
                final JSONObject item = new JSONObject().put("entity", entry.getKey()).put("size", entry.getValue());
                result.put(item);
            }
            return result;
        }
        else
        {
            return JsonRequestUtils.createError("The operation failed", "unknown");
        }
    }
}
