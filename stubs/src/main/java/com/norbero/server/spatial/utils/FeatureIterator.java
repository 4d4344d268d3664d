// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.spatial.utils;

import com.norbero.server.progress.ProgressMeter;

import java.io.IOException;
import java.util.Collection;

import org.geotools.data.DataStore;
import org.opengis.filter.Filter;

import standin.FeatureStore;

/** Hands the features of a type with the given feature ids, that pass the filter, to an iteration. */
public class FeatureIterator
{
    private final DataStore dataStore;
    private final String typeName;
    private final Filter filter;
    private final Collection<Object> fids;

    public FeatureIterator(DataStore dataStore, String typeName, Filter filter, String[] columns, Collection<Object> fids)
    {
        this.dataStore = dataStore;
        this.typeName = typeName;
        this.filter = filter;
        this.fids = fids;
    }

    public void iterate(IFeatureIteration iteration, ProgressMeter meter) throws IOException
    {
        for (FeatureStore.Item feature : ((FeatureStore) dataStore).features(typeName))
        {
            if (fids.contains(feature.getId()) && (filter == null || filter.evaluate(feature)))
            {
                iteration.onFeature(feature, meter);
            }
        }
    }
}
