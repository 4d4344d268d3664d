// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.selection;

import java.io.IOException;
import java.util.Collection;

/** The current user's selections, one set of ids an entity. */
public interface ISelectionManager
{
    /** Applies the ids to the entity's selection and returns its new size. */
    int update(String entity, Operator operator, Collection<String> ids) throws IOException;

    /** The ids selected in the entity. */
    Collection<String> collect(String entity) throws IOException;
}
