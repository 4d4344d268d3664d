// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.selection;

import java.util.Collection;

/** Adds identifiers of any type to a selection as strings. */
public class SelectionBuilder
{
    private final Collection<String> selection;

    public SelectionBuilder(Collection<String> selection)
    {
        this.selection = selection;
    }

    public void add(Object id)
    {
        selection.add(String.valueOf(id));
    }
}
