package com.norbero.weave.hansen.internal;

import com.norbero.server.selection.ISelectionManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activates the Hansen integration bundle.
 *
 */
public class Activator implements BundleActivator
{
    private static final Logger LOG = LoggerFactory.getLogger( Activator.class );

    /** BundleContext of this bundle for other parts of the bundle */
    private static BundleContext context;

    /** This service pid */
    private static final String SERVICE_PID = "com.norbero.weave.hansen";

    /** Service tracker for selection manager */
    private ServiceTracker selectionManagerTracker;


    /**
     * Returns the bundle context for use in all other classes in this bundle
     * @return a bundle context
     */
    static BundleContext getContext()
    {
        // Null before start and after stop, so callers running outside the bundle's active period
        // get null.
        return context;
    }

    /**
     * When Bundle Started. Waits for the selection manager and then registers the Hansen service factory.
     */
    public void start(final BundleContext bundleContext) throws Exception
    {
        LOG.info( "Starting Hansen integration bundle v2" );

        // keep the context for ourselves
        context = bundleContext;

        // set up a tracker to find the selection manager so we can register all our handlers
        selectionManagerTracker = new ServiceTracker( bundleContext, ISelectionManager.class.getName(),
                                                      new ServiceTrackerCustomizer() {

            // Holds the factory registration made when each selection manager appears, so
            // removedService can withdraw it.
            private final Map<ServiceReference, ServiceRegistration> registrations = new HashMap<ServiceReference, ServiceRegistration>();

            @Override
            public Object addingService( ServiceReference ref )
            {
                LOG.debug( "Registering Hansen integration handlers" );
                // The selection manager is handed to the factory, which keeps it for the lifetime
                // of that registration.
                ISelectionManager selectionManager = (ISelectionManager) bundleContext.getService( ref );

                // manage our handling of the message
                ManagedServiceFactory hansenManagedServiceFactory = new HansenManagedServiceFactory( context, selectionManager );
                
                // configure it to listen to the Hansen config file and events
                Hashtable<String, Object> properties = new Hashtable<String, Object>();
                // The factory registers under this pid, so configuration admin routes factory
                // configurations for it to updated and deleted.
                properties.put( Constants.SERVICE_PID, SERVICE_PID );
                
                // register it with OSGi so it can be listened to
                registrations.put( ref, context.registerService( ManagedServiceFactory.class.getName(), 
                                                                 hansenManagedServiceFactory, 
                                                                 properties ) );
                // Returning the service keeps it tracked; returning null would make the tracker
                // ignore it and never call removedService.
                return selectionManager;
            }

            @Override
            public void modifiedService( ServiceReference ref, Object service )
            {
                // ignore
            }

            @Override
            public void removedService( ServiceReference ref, Object service )
            {
                LOG.debug( "Un-registering Hansen integration handlers" );
                // remove the factory we registered before for this selection manager, and release it
                registrations.remove( ref ).unregister();
                bundleContext.ungetService( ref );
            }
        } );

        // start waiting for the selection manager
        selectionManagerTracker.open();
    }

    /**
     * When Bundle Stopped Notify user.
     */
    public void stop(BundleContext bundleContext) throws Exception
    {
        // Closing the tracker calls removedService for the tracked manager, which unregisters the
        // factory before the context is cleared.
        LOG.info( "Stopping Hansen integration bundle v2" );

        // stop listening for the selection manager
        selectionManagerTracker.close();

        // so nothing else can use this
        context = null;

    }
}
