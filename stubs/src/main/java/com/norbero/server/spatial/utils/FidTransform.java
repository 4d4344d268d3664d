// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.spatial.utils;

import com.norbero.server.spatial.ISpatialMapping;

import java.util.Collection;

import org.osgi.framework.BundleContext;

/** Turns selection ids into feature ids; the stand-in's features are identified by their key. */
public class FidTransform
{
    public FidTransform(BundleContext context)
    {
    }

    public void transform(String entity, ISpatialMapping mapping, Collection<String> ids, Collection<Object> fids)
    {
        fids.addAll(ids);
    }
}
