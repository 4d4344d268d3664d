/*
 * Translates collections of string ids between the Hansen form and the server's selection form.
 * toHansen and fromHansen each look up an ISelectionFilter service in the OSGi registry by its id
 * property, call it in the needed direction and then release it. When no such service exists, or
 * the lookup string is not a valid filter, they log an error and return their input collection
 * unchanged. forEntity does no service lookup; it builds a KeyTranslator from the bundle context
 * and has it turn the ids into a selection for a named entity.
 */
package com.norbero.weave.hansen.internal;

import com.norbero.server.selection.filter.ISelectionFilter;
import com.norbero.server.selection.transfer.KeyTranslator;

import java.io.IOException;
import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility classes used to apply selection filters to ids
 *
 */
public class FilterUtils
{
    /** Class logger */
    private static final Logger LOG = LoggerFactory.getLogger( FilterUtils.class );

    /**
     * Translate a selection to Hansen ids, returning the selection unchanged if the filter can't be found
     */
    public static Collection<String> toHansen( BundleContext      context, 
                                               String             filter,
                                               Collection<String> selection ) throws IOException
    {
        LOG.debug( "Using filter {} to translate selection to Hansen", filter );

        try
        {
            // The filter name becomes an LDAP match on the service's id property, e.g. filter
            // "pipes" gives "(id=pipes)"; a name that makes this string unparseable raises
            // InvalidSyntaxException, which is handled below by falling back to the input.
            String f = String.format( "(id=%s)", filter );
            ServiceReference[] refs = context.getServiceReferences( ISelectionFilter.class.getName(), f );
            // getServiceReferences returns null, not an empty array, when nothing matches, so null
            // is the not-found case; when several services match, only the first returned
            // reference is used.
            if( refs != null )
            {
                LOG.debug( "Found selection filter {}", filter );
                
                ISelectionFilter selectionFilter = (ISelectionFilter) context.getService( refs[ 0 ] );
                try
                {
                    Collection<String> ids = selectionFilter.fromSelection( selection, null );
                    LOG.debug( "Translated {} selections to {} ids", selection.size(), ids.size() );
                    return ids;
                }
                finally
                {
                    // Releasing in finally keeps the service's use count balanced even when the
                    // translation throws.
                    context.ungetService( refs[ 0 ] );
                }
            }
            else
            {
                LOG.error( "Unable to locate filter {}", filter );
            }
        }
        catch( InvalidSyntaxException isex )
        {
            LOG.error( "Unable to locate filter " + filter, isex );
        }

        // Reached only when no filter was applied, so callers get their own collection back
        // untouched.
        return selection;
    }
    
    /**
     * Translate Hansen ids to a selection, returning the ids unchanged if the filter can't be found
     */
    public static Collection<String> fromHansen( BundleContext      context, 
                                                 String             filter,
                                                 Collection<String> ids ) throws IOException
    {
        LOG.debug( "Using filter {} to translate ids from Hansen", filter );

        try
        {
            // Same lookup as toHansen; only the direction differs, calling toSelection instead of
            // fromSelection.
            String f = String.format( "(id=%s)", filter );
            ServiceReference[] refs = context.getServiceReferences( ISelectionFilter.class.getName(), f );
            if( refs != null )
            {
                LOG.debug( "Found selection filter {}", filter );
                
                ISelectionFilter selectionFilter = (ISelectionFilter) context.getService( refs[ 0 ] );
                try
                {
                    Collection<String> selection = selectionFilter.toSelection( ids, null );
                    LOG.debug( "Translated {} ids to {} selections", ids.size(), selection.size() );
                    return selection;
                }
                finally
                {
                    context.ungetService( refs[ 0 ] );
                }
            }
            else
            {
                LOG.error( "Unable to locate filter {}", filter );
            }
        }
        catch( InvalidSyntaxException isex )
        {
            LOG.error( "Unable to locate filter " + filter, isex );
        }

        return ids;
    }
    
    /**
     * Translate ids to a selection for the given entity using its key translation
     */
    public static Collection<String> forEntity( BundleContext      context, 
                                                String             entity,
                                                Collection<String> ids ) throws IOException
    {
        // Unlike the two methods above there is no fallback to the input ids here; whatever the
        // translator returns is the result.
        KeyTranslator translator = new KeyTranslator( context );
        return translator.toSelection( null, ids, entity, null );
    }
}
