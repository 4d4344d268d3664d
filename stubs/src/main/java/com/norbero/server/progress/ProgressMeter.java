// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.progress;

/** Reports the progress of a long operation; the stand-in reports nothing. */
public interface ProgressMeter
{
}
