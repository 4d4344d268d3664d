// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.processor.json;

import java.util.ArrayList;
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
        JSONArray names = entity instanceof JSONArray ? (JSONArray) entity : new JSONArray().put(entity == null ? "" : entity);
        List<String> entities = new ArrayList<String>();
        for (int i = 0; i < names.length(); i++)
        {
            String name = names.optString(i, null);
            if (name != null && checkEntityAccess(context, name))
            {
                entities.add(name);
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
