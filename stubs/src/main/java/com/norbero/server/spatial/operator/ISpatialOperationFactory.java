// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.spatial.operator;

import com.norbero.server.progress.ProgressMeter;
import com.vividsolutions.jts.geom.Geometry;

public interface ISpatialOperationFactory
{
    /** An operation that finds the features next to the geometry, not those it covers. */
    ISpatialOperation neighbour(Geometry geometry, ProgressMeter meter);
}
