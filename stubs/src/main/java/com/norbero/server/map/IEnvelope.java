// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.map;

/** A map extent; its bounds are what a reply shows. */
public interface IEnvelope
{
    double getMinX();

    double getMinY();

    double getMaxX();

    double getMaxY();
}
