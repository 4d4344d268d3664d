/*
 * Receives Hansen configurations from OSGi Configuration Admin, checks and normalises them, and
 * publishes two services built from the result: an UpdateRequestProcessor for json requests with
 * id com.norbero.hansen.Update, and a HansenInitProvider exposing the configuration. updated runs
 * the checks in validConfig first and only then calls unregister followed by register, so a
 * rejected configuration leaves the previous services in place. The two registration fields are
 * the shared state; register and unregister both lock on the class object, and deleted withdraws
 * whatever is currently registered.
 */
package com.norbero.weave.hansen.internal;

import com.norbero.server.processor.IRequestProcessor;
import com.norbero.server.script.init.IInitProvider;
import com.norbero.server.selection.ISelectionManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One factory instance holds at most one pair of registrations, whatever pid a configuration
 * arrives under: updated and deleted do not use the pid, so each update replaces the services from
 * the previous one and any deletion removes the current pair.
 */
public class HansenManagedServiceFactory implements ManagedServiceFactory
{
    /** The selection manager service */
    private final ISelectionManager selectionManager;
    
    /** Class logger */
    private final Logger LOG = LoggerFactory.getLogger( HansenManagedServiceFactory.class );
    
    /** Bundle context in which this factory will work */
    private final BundleContext context;
    
    /** The init provider registration */
    private ServiceRegistration initRegistration;

    /** The updater registration */
    private ServiceRegistration updateRegistration;
    
    

    public HansenManagedServiceFactory( final BundleContext context, final ISelectionManager selectionManager )
    {
        this.context = context;
        this.selectionManager = selectionManager;
    }

    @Override
    public String getName()
    {
        return "Hansen Service Factory";
    }

    @Override
    @SuppressWarnings( "rawtypes" )
    public void updated( final String pid, final Dictionary properties ) throws ConfigurationException
    {
        // ensure we are managing a config
        String type = (String) properties.get( "type" );
        // Only dictionaries whose type property is "config" are handled; anything else, including
        // a missing type, is logged and ignored, leaving the current registrations as they are.
        if( !"config".equals( type ) )
        {
            LOG.error( "Invalid Hansen configuration type {}", type );
            return;
        }
        
        // just a warning for old configs
        String version = (String) properties.get( "version" );
        // A missing version is accepted silently; otherwise only versions starting with "5" pass
        // without a warning, e.g. "5.0" is quiet while "4.2" logs one, and the configuration is
        // processed either way.
        if( version != null && !version.startsWith( "5" ) )
        {
            LOG.warn( "Hansen namespace indicates version {} format, which may be obsolete. It should be version 5.0 for the latest Hansen integration bundle", version );
        }
        
        // get and parse the json config
        String json = (String) properties.get( "json" );
        try
        {
            // Parse errors here and every check in validConfig surface as JSONException and land
            // in the catch below before unregister is reached, so bad input never removes working
            // handlers.
            JSONObject config = new JSONObject( json );
            
            // check it is ok and fix as required
            config = validConfig( config );
            
            if( config == null )
            {
                LOG.debug( "Hansen configuration is invalid" );
                return;
            }

            // unregister must come first: register overwrites both registration fields, so the old
            // registrations would otherwise lose their only references and stay published.
            LOG.debug( "Updating Hansen configuration to {}", config );
            
            // get rid of the old handlers
            unregister();
            
            // register handlers for this configuration
            register( config );
        }
        catch( JSONException e )
        {
            LOG.error( "Invalid Hansen configuration", e );
        }
    }

    @Override
    public void deleted( String pid )
    {
        // unregister does nothing when nothing is registered, so a delete before any valid update
        // has no effect.
        unregister();
    }

    
    /**
     * Checks the parsed configuration and rewrites it in place so list-like settings become JSON
     * arrays: a single mapping or viewer object, or a filter object when present, becomes a
     * one-element array, and a single entity string becomes a one-element string array.
     * UpdateRequestProcessor relies on this when it reads mapping and workorder entities with
     * getJSONArray. Every rejection is thrown as JSONException, and the same mutated object is
     * returned.
     */
    private JSONObject validConfig( JSONObject config ) throws JSONException
    {
        // check the filter
        Object f = config.opt( "filter" );
        // filter is optional (read with opt), while mapping and viewer below are read with get,
        // which throws when the key is absent, so both are required.
        if( f instanceof JSONObject )
        {
            JSONArray a = new JSONArray();
            a.put( f );
            config.put( "filter", a );
        }
        else if( f != null && !( f instanceof JSONArray ) )
        {
            throw new JSONException( "Hansen configuration incorrect 'filter' items" );
        }
        
        // check the mapping
        Object m = config.get( "mapping" );
        // Example: {"mapping":{"id":"A","entity":"pipe"}} becomes
        // {"mapping":[{"id":"A","entity":"pipe"}]} here, and the entity loop below turns the inner
        // entity into ["pipe"].
        if( m instanceof JSONObject )
        {
            JSONArray a = new JSONArray();
            a.put( m );
            config.put( "mapping", a );
        }
        else if( m != null && !( m instanceof JSONArray ) )
        {
            throw new JSONException( "Hansen configuration incorrect 'mapping' items" );
        }
        
        // check the mapping entities
        JSONArray mappings = config.getJSONArray( "mapping" );
        for( int i = 0; i < mappings.length() ; i++ )
        {
            JSONObject mapping = mappings.getJSONObject( i );
            Object e = mapping.opt( "entity" );
            // A mapping's entity must be a string or an array of strings; a missing entity, a
            // number or a nested object is rejected.
            if( !( e instanceof String ) )
            {
                if( e instanceof JSONArray )
                {
                    for( int j = 0; j < ((JSONArray)e).length() ; j++ )
                    {
                        Object o = ((JSONArray)e).get( j );
                        if( !( o instanceof String ) )
                        {
                            throw new JSONException( "Hansen mapper entity configuration is invalid for " + e );
                        }
                    }
                }
                else
                {
                    throw new JSONException( "Hansen mapper configuration missing 'entity' items" );
                }
            }
            else
            {
                JSONArray a = new JSONArray();
                a.put( e );
                mapping.put( "entity", a );
            }
        }
        
        // check the viewer
        Object v = config.get( "viewer" );
        if( v instanceof JSONObject )
        {
            JSONArray a = new JSONArray();
            a.put( v );
            config.put( "viewer", a );
        }
        else if( !( v instanceof JSONArray ) )
        {
            throw new JSONException( "Hansen configuration incorrect 'viewer' items" );
        }
        
        // check the entities of each viewer entry. There may only be one viewer 'entity' configuration per entity
        Set<String> entities = new HashSet<String>();
        // The entities set spans all viewer entries to enforce uniqueness. Example: viewers
        // [{"entity":"a"},{"entity":["b","a"]}] accept "a" and "b", then fail on the second "a".
        JSONArray viewers = config.getJSONArray( "viewer" );
        for( int i = 0; i < viewers.length() ; i++ )
        {
            JSONObject viewer = viewers.getJSONObject( i );
            Object e = viewer.opt( "entity" );
            if( !( e instanceof String ) )
            {
                if( e instanceof JSONArray )
                {
                    for( int j = 0; j < ((JSONArray)e).length() ; j++ )
                    {
                        Object o = ((JSONArray)e).get( j );
                        if( !( o instanceof String ) )
                        {
                            throw new JSONException( "Hansen mapper entity configuration is invalid for " + e );
                        }
                        else if( entities.contains( o ) )
                        {
                            throw new JSONException( "Hansen viewer configuration entity entries must be unique, i.e. there should be only one 'entity' entry for a given entity across all 'viewer' entries" );
                        }
                        else
                        {
                            entities.add( (String) o );
                        }
                    }
                }
                else
                {
                    throw new JSONException( "Hansen viewer configuration missing 'entity' items" );
                }
            }
            else
            {
                // The string is wrapped before the duplicate check; if the check then throws, the
                // partly rewritten config is dropped along with the exception in updated.
                JSONArray a = new JSONArray();
                a.put( e );
                viewer.put( "entity", a );
                
                if( entities.contains( e ) )
                {
                    throw new JSONException( "Hansen viewer configuration entity entries must be unique, i.e. there should be only one 'entity' entry for a given entity across all 'viewer' entries" );
                }
                else
                {
                    entities.add( (String) e );
                }
            }
        }
        
        // get and check the group config
        JSONObject group = config.optJSONObject( "group" );
        if( group != null )
        {
            // For group, url is required (getString throws when it is missing) and must parse as a
            // java.net.URL; a MalformedURLException is wrapped so it reaches the same catch in
            // updated.
            String url = group.getString( "url" );
            try
            {
                new URL( url );
            }
            catch( MalformedURLException muex )
            {
                throw new JSONException( muex );
            }
            
            // group.entity is required and follows the same string-or-string-array rule, with a
            // single string wrapped into an array.
            Object entity = group.get( "entity" );
            if( !( entity instanceof String ) )
            {
                if( entity instanceof JSONArray )
                {
                    for( int i = 0; i < ((JSONArray)entity).length() ; i++ )
                    {
                        Object o = ((JSONArray)entity).get( i );
                        if( !( o instanceof String ) )
                        {
                            throw new JSONException( "Hansen group entity configuration is invalid for " + entity );
                        }
                    }
                }
                else
                {
                    throw new JSONException( "Hansen group entity configuration is invalid" );
                }
            }
            else
            {
                JSONArray a = new JSONArray();
                a.put( entity );
                group.put( "entity", a );
            }
        }
        
        // get and check the project config
        JSONObject project = config.optJSONObject( "project" );
        if( project != null )
        {
            // Unlike group, the project url is optional: optString with a null default skips the
            // URL check when it is absent, but the entity is still required.
            String url = project.optString( "url", null );
            if( url != null )
            {
                try
                {
                    new URL( url );
                }
                catch( MalformedURLException muex )
                {
                    throw new JSONException( muex );
                }
            }
            
            Object entity = project.get( "entity" );
            if( !( entity instanceof String ) )
            {
                if( entity instanceof JSONArray )
                {
                    for( int i = 0; i < ((JSONArray)entity).length() ; i++ )
                    {
                        Object o = ((JSONArray)entity).get( i );
                        if( !( o instanceof String ) )
                        {
                            throw new JSONException( "Hansen project entity configuration is invalid for " + entity );
                        }
                    }
                }
                else
                {
                    throw new JSONException( "Hansen project entity configuration is invalid" );
                }
            }
            else
            {
                JSONArray a = new JSONArray();
                a.put( entity );
                project.put( "entity", a );
            }
        }
        
        // get and check the workorder config
        JSONObject workorder = config.optJSONObject( "workorder" );
        if( workorder != null )
        {
            // Same rules as project: optional url, required entity; UpdateRequestProcessor uses
            // these entities for WOUPD viewer requests.
            String url = workorder.optString( "url", null );
            if( url != null )
            {
                try
                {
                    new URL( url );
                }
                catch( MalformedURLException muex )
                {
                    throw new JSONException( muex );
                }
            }
            
            Object entity = workorder.get( "entity" );
            if( !( entity instanceof String ) )
            {
                if( entity instanceof JSONArray )
                {
                    for( int i = 0; i < ((JSONArray)entity).length() ; i++ )
                    {
                        Object o = ((JSONArray)entity).get( i );
                        if( !( o instanceof String ) )
                        {
                            throw new JSONException( "Hansen workorder entity configuration is invalid for " + entity );
                        }
                    }
                }
                else
                {
                    throw new JSONException( "Hansen workorder entity configuration is invalid" );
                }
            }
            else
            {
                JSONArray a = new JSONArray();
                a.put( entity );
                workorder.put( "entity", a );
            }
        }
        
        return config;
    }
    
    private void register( JSONObject config )
    {
        // Locking on the class rather than the instance serialises register and unregister across
        // all factory instances, one of which the activator creates per selection manager it sees.
        synchronized( HansenManagedServiceFactory.class )
        {
            LOG.debug( "Registering Hansen client handlers" );
            
            // properties identifying the handled requests
            Hashtable<String, Object> properties = new Hashtable<String, Object>();
            properties.put( "request.format", "json" );
            properties.put( "request.id", "com.norbero.hansen.Update" );
            
            // the updater we will use to update selections
            UpdateRequestProcessor processor = new UpdateRequestProcessor( context, config, selectionManager );
            // Requests with format json and id com.norbero.hansen.Update are sent to this processor.
            updateRegistration = context.registerService( IRequestProcessor.class.getName(), processor, properties );

            // now we provide the configuration for various endpoints,
            IInitProvider initProvider = new HansenInitProvider( config );
            // The init provider is registered with no service properties, so only its interface
            // identifies it.
            initRegistration = context.registerService( IInitProvider.class.getName(), initProvider, null );
        }
    }
    
    private void unregister()
    {
        synchronized( HansenManagedServiceFactory.class  )
        {
            LOG.debug( "Un-registering Hansen client handlers" );
            
            // The null checks let unregister run when nothing is registered, and clearing the
            // fields makes a repeated call do nothing.
            if( initRegistration != null )
            {
                initRegistration.unregister();
                initRegistration = null;
            }
            
            if( updateRegistration != null )
            {
                updateRegistration.unregister();
                updateRegistration = null;
            }
        }
    }
}
