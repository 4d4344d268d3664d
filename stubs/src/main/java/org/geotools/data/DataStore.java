// Stand-in for the GeoTools API (not served): only the members that the code calls.
package org.geotools.data;

/** A source of features; the host's stand-in store implements it. */
public interface DataStore
{
}
