package com.norbero.weave.authority;

import com.norbero.server.selection.ISelectionManager;
import com.norbero.server.spatial.IEntityExtentProvider;
import com.norbero.server.spatial.IEntityGeometryProvider;
import com.norbero.server.spatial.operator.ISpatialOperationFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.service.url.URLStreamHandlerService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bundle activator that opens trackers for the spatial services, serves the batch launcher under
 * /authority once an HTTP service appears, and registers the Authority managed service factory
 * once a selection manager appears.
 */
public class Activator implements BundleActivator 
{
    private static final Logger LOG = LoggerFactory.getLogger(Activator.class);

    private static final String SERVICE_PID = "com.norbero.weave.authority";
    /**
     * Set in start and cleared in stop, so getDefault returns null whenever the bundle is not
     * active and callers must check for that.
     */
    private static Activator instance = null;

    /**
     * Tracker for the selection manager service, used to register the OSGi managed service factory  
     */
    private ServiceTracker selectionManagerTracker = null;
    
    /**
     * Tracker for the entity geometry provider service 
     */
    private ServiceTracker entityGeometryProviderTracker = null;
    
    /**
     * Tracker for the entity extent provider service 
     */
    private ServiceTracker entityExtentProviderTracker = null;

    /**
     * Tracker for the spatial operation factory service 
     */
    private ServiceTracker spatialOperationFactoryTracker = null;
    
    /**
     * Tracker for the HTTP service. 
     */
    private ServiceTracker httpServiceTracker = null;
 
    /**
     * The current configuration that is being used to drive the Authority messaging module 
     */
    private AuthorityConfiguration authorityConfiguration = null;
 
    /**
     * Return the active instance of the bundle 
     * @return the active instance of the bundle 
     */
    public static Activator getDefault()
    {
        return instance;
    }
    
    /* (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext bundleContext) throws Exception
    {
        LOG.info("Starting Authority bundle");
        // Set before any tracker opens, because the customizers and the managed service factory
        // they register call getDefault as soon as services arrive.
        instance = this;
        
        // These three trackers have no customizer, so the getters below return whichever matching
        // service the tracker picks, or null when none is registered.
        entityGeometryProviderTracker = new ServiceTracker(bundleContext, IEntityGeometryProvider.class.getName(), null);
        entityGeometryProviderTracker.open();

        entityExtentProviderTracker = new ServiceTracker(bundleContext, IEntityExtentProvider.class.getName(), null);
        entityExtentProviderTracker.open();

        spatialOperationFactoryTracker = new ServiceTracker(bundleContext, ISpatialOperationFactory.class.getName(), null);
        spatialOperationFactoryTracker.open();

        // A single context serves every HTTP service that appears, so the launcher settings cached
        // in it are shared across them.
        final HttpContext httpContext = new AuthorityHttpContext(); 
        httpServiceTracker = new ServiceTracker(bundleContext, HttpService.class.getName(), new ServiceTrackerCustomizer() {
            // Holds the registration made for each HTTP service, so removing one unregisters its own.
            final Map<ServiceReference, ServiceRegistration> protocolRegistrations = new HashMap<ServiceReference, ServiceRegistration>();
            
            @Override
            public Object addingService(ServiceReference ref)
            {
                HttpService httpService = (HttpService) bundleContext.getService(ref);
                try
                {
                    // An empty resource name makes every path under /authority resolve through
                    // AuthorityHttpContext.getResource.
                    httpService.registerResources("/authority", "", httpContext);
                    Properties props = new Properties(); 
                    props.put("url.handler.protocol", "authority");
                    // The same object handles the authority: URL scheme, so URLs built by
                    // getResource are opened by its openConnection.
                    protocolRegistrations.put(ref, bundleContext.registerService(URLStreamHandlerService.class.getName(), httpContext, props));
                    return httpService;
                }
                catch (NamespaceException e)
                {
                    // Returning null tells the tracker not to track this service, so the reference
                    // is released here and removedService never runs for it.
                    bundleContext.ungetService(ref);
                    return null;
                }
            }

            @Override
            public void modifiedService(ServiceReference ref, Object svc)
            {
                // Ignore
            }

            @Override
            public void removedService(ServiceReference ref, Object svc)
            {
                ServiceRegistration protocolRegistration = protocolRegistrations.remove(ref);
                // Null when registration never happened.
                if (protocolRegistration != null) protocolRegistration.unregister();
                ((HttpService)svc).unregister("/authority");
                bundleContext.ungetService(ref);
            }
        });
        httpServiceTracker.open();
        
        // Opened last so the spatial and HTTP trackers already exist when the factory first
        // receives configuration.
        selectionManagerTracker = new ServiceTracker(bundleContext, ISelectionManager.class.getName(), new ServiceTrackerCustomizer() {
                // The factory registration made for each selection manager
                private final Map<ServiceReference, ServiceRegistration> registrations = new HashMap<ServiceReference, ServiceRegistration>();
                
                @Override
                public Object addingService(ServiceReference ref)
                {
                    ISelectionManager selectionManager = (ISelectionManager)bundleContext.getService(ref);
                    ManagedServiceFactory authorityManagedServiceFactory = new AuthorityManagedServiceFactory(bundleContext, selectionManager);
                    
                    Properties properties = new Properties();
                    properties.put(Constants.SERVICE_PID, SERVICE_PID);
                    registrations.put(ref, bundleContext.registerService(ManagedServiceFactory.class.getName(), authorityManagedServiceFactory, properties));
                    return selectionManager;
                }

                @Override
                public void modifiedService(ServiceReference ref, Object svc)
                {
                    // Ignore
                }

                @Override
                public void removedService(ServiceReference ref, Object svc)
                {
                    // Removing the selection manager withdraws the factory, so no new
                    // configurations are handled until a selection manager returns.
                    registrations.remove(ref).unregister();
                    bundleContext.ungetService(ref);
                }
        });
        selectionManagerTracker.open();
    }

    /* (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext bundleContext) throws Exception
    {
        // Closed in reverse order of opening, so the factory and its request handlers go away
        // before the spatial services they use are released.
        if (selectionManagerTracker != null) selectionManagerTracker.close();
        if (httpServiceTracker != null) httpServiceTracker.close();
        if (spatialOperationFactoryTracker != null) spatialOperationFactoryTracker.close();
        if (entityExtentProviderTracker != null) entityExtentProviderTracker.close();
        if (entityGeometryProviderTracker != null) entityGeometryProviderTracker.close();
        
        instance = null;
        LOG.info("Stopped Authority bundle");
    }

    /**
     * @return the current configuration that is being used to drive the authority bundle 
     */
    public AuthorityConfiguration getAuthorityConfiguration()
    {
        return authorityConfiguration;
    }

    /**
     * Set the configuration that is being used to drive the authority bundle   
     * @param config the supplied configuration
     */
    public void setAuthorityConfiguration(AuthorityConfiguration config)
    {
        this.authorityConfiguration = config;
    }

    /**
     * @return the active service used to access extent information 
     */
    public IEntityExtentProvider getEntityExtentProvider()
    {
        // Throws NullPointerException if called before start or after stop, since the tracker
        // field is then null or closed.
        return (IEntityExtentProvider) entityExtentProviderTracker.getService();
    }

    /**
     * @return the active service used to access geometry information 
     */
    public IEntityGeometryProvider getEntityGeometryProvider()
    {
        return (IEntityGeometryProvider) entityGeometryProviderTracker.getService();
    }
    
    /**
     * @return the active service used to instantiate spatial operations 
     */
    public ISpatialOperationFactory getSpatialOperationFactory()
    {
        return (ISpatialOperationFactory) spatialOperationFactoryTracker.getService();
    }
}
