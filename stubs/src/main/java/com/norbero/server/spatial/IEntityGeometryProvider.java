// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.spatial;

import com.norbero.server.progress.ProgressMeter;

import java.io.IOException;
import java.util.Collection;

public interface IEntityGeometryProvider
{
    /** The union of the geometries of the features with the given ids. */
    IGeometryResult getGeometry(String entity, Collection<Object> ids, ProgressMeter meter) throws IOException;
}
