// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.processor.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

import standin.FeatureStore;

public final class JsonRequestUtils
{
    private JsonRequestUtils()
    {
    }

    /** The error object that a processor returns to the client. */
    public static JSONObject createError(String message, String type)
    {
        return new JSONObject().put("error", message).put("type", type);
    }

    /** The request's entity, one name or an array of them, less those the user may not access. */
    public static String[] getEntities(BundleContext context, JSONObject requestData)
    {
        Object entity = requestData.opt("entity");
        List<String> entities = new ArrayList<String>();
        for (Object name : entity instanceof JSONArray ? (JSONArray) entity : Collections.singletonList(entity))
        {
            if (name instanceof String && checkEntityAccess(context, (String) name))
            {
                entities.add((String) name);
            }
        }
        return entities.toArray(new String[entities.size()]);
    }

    /** An entity may be accessed when the host serves it. */
    public static boolean checkEntityAccess(BundleContext context, String entity)
    {
        return FeatureStore.current().getMapping(entity) != null;
    }
}
