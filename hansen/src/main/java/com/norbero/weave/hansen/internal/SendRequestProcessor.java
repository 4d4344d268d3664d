/*
 * Handles a JSON request that stores, for the entities named in the request, the key/type pairs of
 * the current user's selected features in the configured table via Hansen.send. Success returns
 * null; a false result becomes an error object.
 */
package com.norbero.weave.hansen.internal;

import com.norbero.server.processor.json.JsonRequestProcessor;
import com.norbero.server.processor.json.JsonRequestUtils;

import java.io.IOException;

import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

/**
 * Request processor writing the user's selected features to the Hansen table
 */
public class SendRequestProcessor extends JsonRequestProcessor
{
    private final Hansen hansen;

    public SendRequestProcessor(final BundleContext context, final JSONObject config)
    {
        super(context);
        this.hansen = new Hansen(context, config);
    }

    @Override
    protected Object execute(final Context context) throws JSONException, ServletException, IOException
    {
        final String[] entities = JsonRequestUtils.getEntities(this.context, context.getRequestData());
        // False only after Hansen logged a failure; an error on a single row's insert still counts
        // as success.
        if(this.hansen.send(entities))
        {
            return null;
        }
        return JsonRequestUtils.createError("The operation failed", "unknown");
    }
}
