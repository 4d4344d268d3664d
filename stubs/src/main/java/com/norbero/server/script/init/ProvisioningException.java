// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.script.init;

public class ProvisioningException extends Exception
{
    private static final long serialVersionUID = 1L;
}
