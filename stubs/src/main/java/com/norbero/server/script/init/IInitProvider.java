// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.script.init;

/** Hands values to the browser client's scripts when the client starts. */
public interface IInitProvider
{
    void populate(IProviderContext context) throws ProvisioningException;
}
