// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.script.init;

public interface IProviderContext
{
    void add(String name, Object value);
}
