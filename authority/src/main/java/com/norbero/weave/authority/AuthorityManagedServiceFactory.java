/*
 * Turns authority configurations delivered by Configuration Admin into a set of request processors
 * bound to one named datasource. updated parses the "json" property into an
 * AuthorityConfiguration, publishes it through Activator, closes any earlier datasource tracker
 * and opens a new one; deleted closes the tracker and clears the published configuration. When the
 * datasource appears, the tracker's customizer builds the shared operation factories and endpoints
 * and registers six JSON request processors, an init provider and the configuration itself. It
 * unregisters them all when the datasource goes away or the tracker closes. The pid is not used,
 * so every configuration replaces the same single set of registrations.
 */
package com.norbero.weave.authority;

import com.norbero.server.datasource.IDataSource;
import com.norbero.server.processor.IRequestProcessor;
import com.norbero.server.script.init.IInitProvider;
import com.norbero.server.selection.ISelectionManager;
import com.norbero.weave.authority.request.NeighbourNotificationFactory;
import com.norbero.weave.authority.request.get.FromAuthority;
import com.norbero.weave.authority.request.get.GetFromAuthorityRequestProcessor;
import com.norbero.weave.authority.request.operations.GetOperationFactory;
import com.norbero.weave.authority.request.operations.SendOperationFactory;
import com.norbero.weave.authority.request.send.BulkCorrespondenceRequestProcessor;
import com.norbero.weave.authority.request.send.BulkUpdateRequestProcessor;
import com.norbero.weave.authority.request.send.PerformNeighbourNotificationRequestProcessor;
import com.norbero.weave.authority.request.send.SendToAuthorityRequestProcessor;
import com.norbero.weave.authority.request.send.StartNeighbourNotificationRequestProcessor;
import com.norbero.weave.authority.request.send.ToAuthority;

import java.util.Dictionary;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi service used to construct authority communication modules based on module configurations.   
 */
public class AuthorityManagedServiceFactory implements ManagedServiceFactory
{
    private static final Logger LOG = LoggerFactory.getLogger(AuthorityManagedServiceFactory.class);
    
    /**
     * The OSGi context 
     */
    private final BundleContext context;

    /**
     * The active selection manager to be used 
     */
    private final ISelectionManager selectionManager;
    
    /**
     * Tracker for the specified data source  
     */
    private ServiceTracker dataSourceTracker;

    /**
     * Construct a managed service factory that can set up configurations for the Authority bundle. 
     * @param context the OSGi bundle context for the Authority bundle 
     * @param selectionManager the selection manager to use 
     */
    public AuthorityManagedServiceFactory(BundleContext context, ISelectionManager selectionManager)
    {
        // The selection manager comes from the Activator tracker that created this factory and is
        // handed to the operation factories and several processors.
        this.context = context; 
        this.selectionManager = selectionManager;
    }
    
    /* (non-Javadoc)
     * @see org.osgi.service.cm.ManagedServiceFactory#getName()
     */
    @Override
    public String getName()
    {
        // Descriptive name this factory reports to Configuration Admin.
        return "Authority Service Factory";    
    }

    /* (non-Javadoc)
     * @see org.osgi.service.cm.ManagedServiceFactory#updated(java.lang.String, java.util.Dictionary)
     */
    @Override
    public void updated(String pid, Dictionary properties) throws ConfigurationException
    {
        // Configurations whose "type" is missing or anything other than "config" are logged and
        // ignored, leaving the current registrations in place.
        String type = (String) properties.get("type");
        if (!"config".equals(type))
        {
            LOG.error("Invalid Authority configuration type {}", type);
            return; 
        }
        
        String json = (String)properties.get("json");
        try
        {
            // A missing json entry passes the text "null", which the JSONObject constructor
            // rejects, leading to the error log below.
            JSONObject config = new JSONObject(String.valueOf(json)); 
            LOG.debug("Authority configuration set to {}", config);

            AuthorityConfiguration configuration = new AuthorityConfiguration(config); 
            // An invalid configuration is dropped without a log entry and without touching the
            // published configuration or the existing handlers.
            if (configuration.isValid())
            {
                // Published before the handlers come up, so AuthorityHttpContext sees the new
                // launch command on its next request.
                Activator.getDefault().setAuthorityConfiguration(configuration);
                // Closing the old tracker first withdraws the processors carrying the same
                // request.id values before the new set is registered.
                unregister();
                register(configuration);
            }
        }
        catch (JSONException e)
        {
            // Parse failures, including a missing json entry, are logged; the previous
            // configuration and handlers stay active.
            LOG.error("Invalid Authority configuration", e);
        }
    }

    /* (non-Javadoc)
     * @see org.osgi.service.cm.ManagedServiceFactory#deleted(java.lang.String)
     */
    @Override
    public void deleted(String pid)
    {
        // Closing the tracker runs removedService for the tracked datasource, so the handlers go
        // before the configuration is cleared; once it is cleared, AuthorityHttpContext refuses
        // requests.
        unregister();
        Activator.getDefault().setAuthorityConfiguration(null);
    }
    
    /**
     * Register the various authority communication modules. 
     * @param configuration the configuration to use to drive the modules 
     */
    private void register(final AuthorityConfiguration configuration)
    {
        final String datasourceName = configuration.getDatasourceName();
        LOG.debug("Waiting for Authority datasource {}", datasourceName);
        // For a datasource named "main" the filter is
        // "(&(id=main)(objectClass=com.norbero.server.datasource.IDataSource))"; the name is
        // inserted as it stands.
        String datasourceFilter = String.format("(&(id=%s)(objectClass=%s))", datasourceName, IDataSource.class.getName());

        try
        {
            // A name that breaks the filter syntax makes createFilter throw, which is caught
            // below, so no handlers are registered for this configuration.
            Filter filter = context.createFilter(datasourceFilter); 
            dataSourceTracker = new ServiceTracker(context, filter, new ServiceTrackerCustomizer() {
                // One field per service published in addingService, kept so removedService can
                // withdraw each of them.
                private ServiceRegistration initRegistration;
                private ServiceRegistration getRegistration;
                private ServiceRegistration sendRegistration;
                private ServiceRegistration bulkCorrespondenceRegistration;
                private ServiceRegistration bulkUpdateRegistration;
                private ServiceRegistration startNeighbourNotificationRegistration;
                private ServiceRegistration performNeighbourNotificationRegistration;
                private ServiceRegistration configurationRegistration;

                @Override
                public Object addingService(ServiceReference ref)
                {
                    LOG.debug("Found Authority datasource {}, registering client request handlers", datasourceName);
                    // The matching datasource is passed to the neighbour notification factory,
                    // ToAuthority, FromAuthority and the bulk update processor.
                    IDataSource dataSource = (IDataSource) context.getService(ref);
                    String format = "json"; 
                    
                    // One neighbour notification factory is shared by the Get operation factory
                    // and the StartNeighbourNotification processor.
                    NeighbourNotificationFactory neighbourNotificationInitiationFactory = new NeighbourNotificationFactory(context, 
                            configuration, dataSource, selectionManager);

                    SendOperationFactory operationFactory = new SendOperationFactory(context, configuration, selectionManager);
                    // ToAuthority and the send operation factory are shared by the Send,
                    // BulkCorrespondence and PerformNeighbourNotification processors.
                    ToAuthority toAuthority = new ToAuthority(configuration, dataSource); 
                    GetOperationFactory getOperationFactory = new GetOperationFactory(context, configuration, selectionManager, neighbourNotificationInitiationFactory);
                    FromAuthority fromAuthority = new FromAuthority(configuration, dataSource, getOperationFactory); 
                    
                    // Each processor is registered as IRequestProcessor with request.format "json"
                    // and its own request.id, and each registration gets a newly built Properties.
                    Properties properties = new Properties();
                    properties.put("request.format", format);
                    properties.put("request.id", "com.norbero.authority.Send");
                    SendToAuthorityRequestProcessor sendProcessor = new SendToAuthorityRequestProcessor(context, toAuthority, operationFactory);
                    sendRegistration = context.registerService(IRequestProcessor.class.getName(), sendProcessor, properties);
                    
                    properties = new Properties();
                    properties.put("request.format", format);
                    properties.put("request.id", "com.norbero.authority.BulkCorrespondence");
                    BulkCorrespondenceRequestProcessor bulkCorrespondenceProcessor = new BulkCorrespondenceRequestProcessor(context, toAuthority, operationFactory);
                    bulkCorrespondenceRegistration = context.registerService(IRequestProcessor.class.getName(), bulkCorrespondenceProcessor, properties);
                    
                    properties = new Properties();
                    properties.put("request.format", format);
                    properties.put("request.id", "com.norbero.authority.BulkUpdate");
                    BulkUpdateRequestProcessor bulkUpdateProcessor = new BulkUpdateRequestProcessor(context, configuration, selectionManager, dataSource);
                    bulkUpdateRegistration = context.registerService(IRequestProcessor.class.getName(), bulkUpdateProcessor, properties);
                    
                    properties = new Properties();
                    properties.put("request.format", format);
                    properties.put("request.id", "com.norbero.authority.Get");
                    GetFromAuthorityRequestProcessor getProcessor = new GetFromAuthorityRequestProcessor(context, fromAuthority);
                    getRegistration = context.registerService(IRequestProcessor.class.getName(), getProcessor, properties);
                    
                    properties = new Properties();
                    properties.put("request.format", format);
                    properties.put("request.id", "com.norbero.authority.StartNeighbourNotification");
                    StartNeighbourNotificationRequestProcessor startNeighbourNotificationProcessor = new StartNeighbourNotificationRequestProcessor(context, selectionManager, 
                            neighbourNotificationInitiationFactory);
                    startNeighbourNotificationRegistration = context.registerService(IRequestProcessor.class.getName(), startNeighbourNotificationProcessor, properties);
                    
                    properties = new Properties();
                    properties.put("request.format", format);
                    properties.put("request.id", "com.norbero.authority.PerformNeighbourNotification");
                    PerformNeighbourNotificationRequestProcessor performNeighbourNotificationProcessor = new PerformNeighbourNotificationRequestProcessor(context, toAuthority, operationFactory);
                    performNeighbourNotificationRegistration = context.registerService(IRequestProcessor.class.getName(), performNeighbourNotificationProcessor, properties);
                    
                    // The init provider passes clients the PR module entity and the terminal
                    // server flag from this configuration.
                    IInitProvider initProvider = new AuthorityInitProvider(configuration);
                    initRegistration = context.registerService(IInitProvider.class.getName(), initProvider, null);
                    // Publishes the configuration itself as a service, without properties, for as
                    // long as the datasource stays tracked.
                    configurationRegistration = context.registerService(AuthorityConfiguration.class.getName(), configuration, null);
                    LOG.debug("Registered Authority request handlers");
                    // Returning the datasource keeps it tracked; this object is the svc later
                    // handed to removedService.
                    return dataSource;
                }

                @Override
                public void modifiedService(ServiceReference ref, Object svc)
                {
                    // Ignore
                }

                // Called for the tracked datasource when it is unregistered or when unregister
                // closes the tracker.
                @Override
                public void removedService(ServiceReference ref, Object svc)
                {
                    LOG.debug("Unregistering Authority request handlers");
                    // Withdraws services in reverse order of registration; the null checks cover
                    // fields never set.
                    if (configurationRegistration != null) configurationRegistration.unregister();
                    if (initRegistration != null) initRegistration.unregister();
                    if (performNeighbourNotificationRegistration != null) performNeighbourNotificationRegistration.unregister();
                    if (startNeighbourNotificationRegistration != null) startNeighbourNotificationRegistration.unregister();
                    if (getRegistration != null) getRegistration.unregister();
                    if (bulkUpdateRegistration != null) bulkUpdateRegistration.unregister();
                    if (bulkCorrespondenceRegistration != null) bulkCorrespondenceRegistration.unregister();
                    if (sendRegistration != null) sendRegistration.unregister();
                    // Balances the getService call made in addingService.
                    context.ungetService(ref);
                }
            });
            // If the datasource is already registered, opening the tracker calls addingService at
            // once; otherwise the handlers wait until it appears.
            dataSourceTracker.open();
        }
        catch (InvalidSyntaxException e)
        {
            // Only a warning is logged; no tracker is opened for this configuration.
            LOG.warn("Unable to locate datasource using filter {}", datasourceFilter);
        }
    }

    /**
     * Unregister the various authority communication modules. 
     */
    private void unregister()
    {
        // Null until the first register call; closing runs removedService for the tracked
        // datasource, taking down every handler registered for it.
        if (dataSourceTracker != null) dataSourceTracker.close();
    }
    
}
