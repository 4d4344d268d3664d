// Stand-in for the GeoTools API (not served): only the members that the code calls.
package org.opengis.feature;

/**
 * GeoTools' Feature also has getIdentifier, getType and getBounds; this stub has none.
 */
public interface Feature
{
    /** The named attribute, or null when the feature has none of that name. */
    Property getProperty(String name);
}
