// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.spatial;

import com.vividsolutions.jts.geom.Geometry;

public interface IGeometryResult
{
    Geometry getGeometry();
}
