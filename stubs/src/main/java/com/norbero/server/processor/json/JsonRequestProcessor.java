// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.processor.json;

import com.norbero.server.processor.IRequestProcessor;

import java.io.IOException;

import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base of the request processors whose request data is a JSON object. */
public abstract class JsonRequestProcessor implements IRequestProcessor
{
    protected static final Logger LOG = LoggerFactory.getLogger(JsonRequestProcessor.class);

    protected final BundleContext context;

    public JsonRequestProcessor(BundleContext context)
    {
        this.context = context;
    }

    @Override
    public Object process(JSONObject requestData) throws ServletException, IOException
    {
        return execute(new Context(requestData));
    }

    protected abstract Object execute(Context context) throws JSONException, ServletException, IOException;

    /** What one request carries. */
    public static class Context
    {
        private final JSONObject requestData;

        public Context(JSONObject requestData)
        {
            this.requestData = requestData;
        }

        public JSONObject getRequestData()
        {
            return requestData;
        }
    }
}
