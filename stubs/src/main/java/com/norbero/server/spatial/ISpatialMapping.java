// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.spatial;

/** How an entity is stored: its feature type and its key attribute. */
public interface ISpatialMapping
{
    String getTypeName();

    String getKey();
}
