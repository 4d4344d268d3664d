/*
 * Builds the SendOperation that produces the commands for a Send to Authority request. The
 * context, configuration and selection manager are set once here and passed to every operation,
 * while each create method takes per-request values such as the entity and returns a new instance.
 */
package com.norbero.weave.authority.request.operations;

import com.norbero.server.selection.ISelectionManager;
import com.norbero.weave.authority.AuthorityConfiguration;
import com.norbero.weave.authority.request.operations.impl.BulkCorrespondence;
import com.norbero.weave.authority.request.operations.impl.PerformNeighbourNotification;
import com.norbero.weave.authority.request.operations.impl.SendToAuthority;

import org.osgi.framework.BundleContext;

//========================================================================================================
// Simple factory for instances of SendOperation.
//========================================================================================================

public class SendOperationFactory {

	private final BundleContext context;
    private final AuthorityConfiguration config;
	private final ISelectionManager selectionManager;
	
	public SendOperationFactory(BundleContext context, AuthorityConfiguration config, ISelectionManager selectionManager){

        this.context = context;
        this.config = config;
		this.selectionManager = selectionManager;
	}
	
	/**
	 * The resulting operation turns each id selected for the entity, mapped through the PR module,
	 * into a LETTER command with this document as its details string.
	 */
	public SendOperation createBulkCorrespondence(String entity, String document){
		
		return new BulkCorrespondence(context, config, selectionManager, entity, document);
	}

	public SendOperation createSendToAuthority(String entity){
		
		return new SendToAuthority(context, config, selectionManager, entity);
	}

	public SendOperation createPerformNeighbourNotification(String entity, String subject, String neighbour, boolean link){
		
		return new PerformNeighbourNotification(context, config, selectionManager, entity, subject, neighbour, link);
	}
}
