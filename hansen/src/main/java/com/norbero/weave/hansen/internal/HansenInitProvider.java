/*
 * Hands the validated Hansen configuration to script initialisation: each populate call adds the
 * same JSONObject under the name "hansen.config" in the provider context.
 */
package com.norbero.weave.hansen.internal;

import com.norbero.server.script.init.IInitProvider;
import com.norbero.server.script.init.IProviderContext;
import com.norbero.server.script.init.ProvisioningException;

import org.json.JSONObject;

public class HansenInitProvider implements IInitProvider
{
    /** The Hansen configuration */
    private final JSONObject config;
    
    
    public HansenInitProvider( JSONObject config )
    {
        this.config = config;
    }

    @Override
    public void populate( IProviderContext context ) throws ProvisioningException
    {
        context.add( "hansen.config", config );
    }
}
