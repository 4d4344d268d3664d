/*
 * Answers a JSON request with the number of distinct feature keys, for each configured entity,
 * that match the current user's rows in the configured table, without changing the selection. The
 * work is done by a Hansen instance built from the same configuration. A null map from it becomes
 * an error object.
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
 * Request processor returning, per configured entity, how many features are listed in the Hansen table
 */
public class CountRequestProcessor extends JsonRequestProcessor
{
    private final Hansen hansen;

    public CountRequestProcessor(final BundleContext context, final JSONObject config)
    {
        super(context);
        // Both this processor and the Hansen instance read the same config object, which must hold
        // the table, datasource and entity settings.
        this.hansen = new Hansen(context, config);
    }

    @Override
    protected Object execute(final Context context) throws JSONException, ServletException, IOException
    {
        // The request data is not read here, because count() takes its entities from the
        // configuration.
        final Map<String, Integer> results = this.hansen.count();
        if(results != null)
        {
            final JSONArray result = new JSONArray();
            for(final Map.Entry<String, Integer> entry : results.entrySet())
            {
                // One object per entity, for example {"entity": "pipes", "size": 12}; the array
                // follows HashMap order, which is not fixed.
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
