// Stand-in for the GeoTools API (not served): only the members that the code calls.
package org.opengis.filter;

import java.util.List;

import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.Literal;
import org.opengis.filter.expression.PropertyName;

/**
 * Unlike GeoTools' FilterFactory2, this stub does not extend FilterFactory.
 */
public interface FilterFactory2
{
    PropertyName property(String name);

    Literal literal(Object value);

    Filter equals(Expression expression1, Expression expression2);

    Filter and(Filter filter1, Filter filter2);

    Filter or(List<Filter> filters);
}
