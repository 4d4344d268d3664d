// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.spatial.utils;

import com.norbero.server.progress.ProgressMeter;

import java.io.IOException;

import org.osgi.framework.BundleContext;

import standin.FeatureStore;

/** Hands each mapping of an entity, with the data store holding it, to an iteration. */
public class EntityIterator
{
    public EntityIterator(BundleContext context)
    {
    }

    public void iterate(String entity, IEntityIteration iteration, ProgressMeter meter) throws IOException
    {
        FeatureStore store = FeatureStore.current();
        iteration.onEntity(entity, store.require(entity), store, meter);
    }
}
