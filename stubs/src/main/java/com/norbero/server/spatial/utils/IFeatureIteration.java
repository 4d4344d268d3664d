// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.spatial.utils;

import com.norbero.server.progress.ProgressMeter;

import java.io.IOException;

import org.opengis.feature.Feature;

public interface IFeatureIteration
{
    void onFeature(Feature feature, ProgressMeter meter) throws IOException;
}
