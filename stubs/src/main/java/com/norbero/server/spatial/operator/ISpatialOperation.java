// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.spatial.operator;

import com.norbero.server.progress.ProgressMeter;
import com.norbero.server.spatial.ISpatialMapping;

import java.io.IOException;
import java.util.Collection;

import org.geotools.data.DataStore;

/** A spatial query run over the data stores of entities, collecting the ids that match. */
public interface ISpatialOperation
{
    void process(DataStore dataStore, ISpatialMapping mapping, ProgressMeter meter) throws IOException;

    Collection<String> getSelection();
}
