// Stand-in for the GeoTools API (not served): only the members that the code calls.
package org.opengis.feature;

/**
 * GeoTools' Property also has getName and setValue; this stub has only getValue.
 */
public interface Property
{
    Object getValue();
}
