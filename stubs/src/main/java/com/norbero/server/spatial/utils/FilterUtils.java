// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.spatial.utils;

import com.norbero.server.spatial.ISpatialMapping;

import java.util.List;
import java.util.Objects;

import org.opengis.feature.Feature;
import org.opengis.feature.Property;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.Literal;
import org.opengis.filter.expression.PropertyName;

public final class FilterUtils
{
    private FilterUtils()
    {
    }

    /** Builds filters over feature attributes. */
    public static FilterFactory2 getFilterFactory()
    {
        return new FilterFactory2()
        {
            public PropertyName property(String name)
            {
                return feature -> {
                    Property property = ((Feature) feature).getProperty(name);
                    return property == null ? null : property.getValue();
                };
            }

            public Literal literal(Object value)
            {
                return feature -> value;
            }

            public Filter equals(Expression expression1, Expression expression2)
            {
                return feature -> Objects.equals(String.valueOf(expression1.evaluate(feature)), String.valueOf(expression2.evaluate(feature)));
            }

            public Filter and(Filter filter1, Filter filter2)
            {
                return feature -> filter1.evaluate(feature) && filter2.evaluate(feature);
            }

            public Filter or(List<Filter> filters)
            {
                return feature -> filters.stream().anyMatch(filter -> filter.evaluate(feature));
            }
        };
    }

    /** The filter that limits the mapping's feature type to the entity; the stand-in has none. */
    public static Filter getFilter(ISpatialMapping mapping)
    {
        return null;
    }
}
