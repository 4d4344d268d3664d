// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.selection;

public enum Operator
{
    REPLACE
}
