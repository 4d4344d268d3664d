// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.spatial.utils;

import com.norbero.server.progress.ProgressMeter;
import com.norbero.server.spatial.ISpatialMapping;

import java.io.IOException;

import org.geotools.data.DataStore;

public interface IEntityIteration
{
    void onEntity(String entity, ISpatialMapping mapping, DataStore dataStore, ProgressMeter meter) throws IOException;
}
