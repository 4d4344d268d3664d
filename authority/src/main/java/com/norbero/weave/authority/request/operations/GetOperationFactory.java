/*
 * Supplies the GetOperation implementations that FromAuthority chooses between once it has
 * validated the Authority commands. Only shared dependencies are held here; FromAuthority calls
 * each create method once in its constructor and reuses the results for every request.
 */
package com.norbero.weave.authority.request.operations;

import com.norbero.server.selection.ISelectionManager;
import com.norbero.weave.authority.AuthorityConfiguration;
import com.norbero.weave.authority.request.NeighbourNotificationFactory;
import com.norbero.weave.authority.request.operations.impl.DisplayOnMap;
import com.norbero.weave.authority.request.operations.impl.InitiateNeighbourNotification;

import org.osgi.framework.BundleContext;

//========================================================================================================
// Simple factory for instances of GetOperation.
//========================================================================================================

public class GetOperationFactory {

	private final BundleContext context;
    private final AuthorityConfiguration config;
	private final ISelectionManager selectionManager;
	private final NeighbourNotificationFactory neighbourNotificationInitiationFactory; 
	
	public GetOperationFactory(BundleContext context, AuthorityConfiguration config, ISelectionManager selectionManager, NeighbourNotificationFactory neighbourNotificationInitiationFactory){

        this.context = context;
        this.config = config;
		this.selectionManager = selectionManager;
		this.neighbourNotificationInitiationFactory = neighbourNotificationInitiationFactory;
	}
	
	/**
	 * Each call builds a new DisplayOnMap, which replaces entity selections through the selection
	 * manager.
	 */
	public GetOperation createDisplayOnMap(){
		
		return new DisplayOnMap(context, config, selectionManager);
	}

	/**
	 * Gets the notification factory rather than the selection manager, as it hands the mapped ids
	 * on to start a notification instead of updating selections.
	 */
	public GetOperation createInitiateNeighbourNotification(){
		
		return new InitiateNeighbourNotification(context, config, neighbourNotificationInitiationFactory);
	}
}
