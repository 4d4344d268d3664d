// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.support.collections;

import java.util.ArrayList;
import java.util.List;

public final class ListParser
{
    private ListParser()
    {
    }

    /** The items of a comma separated list, trimmed, empty items left out. */
    public static List<String> parse(String list)
    {
        List<String> items = new ArrayList<String>();
        for (String item : list.split(","))
        {
            if (!item.trim().isEmpty())
            {
                items.add(item.trim());
            }
        }
        return items;
    }
}
