// Stand-in for the GeoTools API (not served): only the members that the code calls.
package org.opengis.filter.expression;

/**
 * GeoTools' Expression also has evaluate with a target class; this stub lacks it.
 */
public interface Expression
{
    Object evaluate(Object feature);
}
