package com.norbero.weave.authority;

import com.norbero.server.script.init.IInitProvider;
import com.norbero.server.script.init.IProviderContext;
import com.norbero.server.script.init.ProvisioningException;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Init provider responsible for ensuring that the client application has the relevant authority configurations. 
 */
public class AuthorityInitProvider implements IInitProvider 
{
    private static final Logger LOG = LoggerFactory.getLogger(AuthorityInitProvider.class);
    
    /**
     * Entity names from the configured modules, sent to the client as one JSON array.
     */
    private final JSONArray entities;
    private final boolean termserv; 

    /**
     * Construct an init provider to ensure the correct initialisation entries are specified for Authority
     * @param configuration the configuration that is in use for the Authority configuration 
     */
    public AuthorityInitProvider(AuthorityConfiguration configuration)
    {
        // A set so that the same entity listed twice is sent once.
        Collection<String> entities = new HashSet<String>();
        
        // Only the PR module is read; with no PR module the client gets an empty array.
        AuthorityConfiguration.Module module = configuration.getModule("PR");
        if (module != null)
        {
            String entity = module.getEntity(); 
            entities.add(entity);
            LOG.warn("Added Authority {} entity {}", "PR", entity);
        }
        else
        {
            LOG.warn("No Authority {} module is configured", "PR");
        }

        this.entities = new JSONArray();
        for (String entity : entities)  this.entities.put(entity);
        // Captured once at construction, so a changed configuration needs a new provider instance.
        termserv = configuration.isTerminalServer(); 
    }

    /* (non-Javadoc)
     * @see com.norbero.server.script.init.IInitProvider#populate(com.norbero.server.script.init.IProviderContext)
     */
    @Override
    public void populate(IProviderContext context) throws ProvisioningException
    {
        LOG.debug("Setting Authority entities for client");
        context.add("authority.entity", entities);
        // Tell the client whether it runs under a terminal server
        context.add("authority.termserv", termserv);
    }
}
