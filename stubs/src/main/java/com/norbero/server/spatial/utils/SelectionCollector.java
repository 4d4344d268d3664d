// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.spatial.utils;

import com.norbero.server.progress.ProgressMeter;

import java.io.IOException;
import java.util.Collection;

import org.geotools.data.DataStore;
import org.opengis.filter.Filter;

import standin.FeatureStore;

/** Adds the key values of the features of a type that pass the filter to a selection. */
public class SelectionCollector
{
    private final DataStore dataStore;
    private final String typeName;
    private final Filter filter;
    private final String key;

    public SelectionCollector(DataStore dataStore, String typeName, Filter filter, String key)
    {
        this.dataStore = dataStore;
        this.typeName = typeName;
        this.filter = filter;
        this.key = key;
    }

    public void collect(Collection<String> selection, ProgressMeter meter) throws IOException
    {
        for (FeatureStore.Item feature : ((FeatureStore) dataStore).features(typeName))
        {
            if (filter.evaluate(feature))
            {
                selection.add(String.valueOf(feature.getProperty(key).getValue()));
            }
        }
    }
}
