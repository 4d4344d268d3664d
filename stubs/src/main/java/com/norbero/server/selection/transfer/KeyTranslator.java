// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.selection.transfer;

import com.norbero.server.progress.ProgressMeter;

import java.io.IOException;
import java.util.Collection;

import org.osgi.framework.BundleContext;

import standin.FeatureStore;

/**
 * Translates between an entity's selection ids (values of its key attribute) and the values of
 * another attribute of the same features. A null key means the entity's own key.
 */
public class KeyTranslator
{
    public KeyTranslator(BundleContext context)
    {
    }

    /** The selection ids of the features whose attribute key holds one of the ids. */
    public Collection<String> toSelection(String key, Collection<String> ids, String entity, ProgressMeter meter) throws IOException
    {
        FeatureStore.Entity mapping = FeatureStore.current().require(entity);
        return mapping.translate(key == null ? mapping.getKey() : key, ids, mapping.getKey());
    }

    /** The values of the attribute key of the selected features. */
    public Collection<String> fromSelection(String entity, Collection<String> selection, String key, ProgressMeter meter) throws IOException
    {
        FeatureStore.Entity mapping = FeatureStore.current().require(entity);
        return mapping.translate(mapping.getKey(), selection, key == null ? mapping.getKey() : key);
    }
}
