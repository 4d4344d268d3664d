// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.selection.filter;

import com.norbero.server.progress.ProgressMeter;

import java.io.IOException;
import java.util.Collection;

/** Translates between selection ids and another system's ids; registered with the property id. */
public interface ISelectionFilter
{
    Collection<String> fromSelection(Collection<String> selection, ProgressMeter meter) throws IOException;

    Collection<String> toSelection(Collection<String> ids, ProgressMeter meter) throws IOException;
}
