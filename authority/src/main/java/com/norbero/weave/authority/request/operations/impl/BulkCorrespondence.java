package com.norbero.weave.authority.request.operations.impl;

import com.norbero.server.selection.ISelectionManager;
import com.norbero.server.selection.transfer.KeyTranslator;
import com.norbero.weave.authority.AuthorityConfiguration;
import com.norbero.weave.authority.request.Command;
import com.norbero.weave.authority.request.operations.SendOperation;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BulkCorrespondence builds one LETTER command for each selected identifier of the entity, always
 * under module PR.
 */
public class BulkCorrespondence implements SendOperation {

    //------------------------------------------------------------------------------------------
    // Variables.
    //------------------------------------------------------------------------------------------
    
    private static final Logger LOG                                     = LoggerFactory.getLogger(BulkCorrespondence.class);  
    
    private final BundleContext context;
    private final AuthorityConfiguration config;
    private final ISelectionManager selectionManager;
	private final String entity;
	private final String document;
    
	
    //------------------------------------------------------------------------------------------
    // Constructor.
    //------------------------------------------------------------------------------------------
	
	public BulkCorrespondence(BundleContext context, AuthorityConfiguration config, ISelectionManager selectionManager, String entity, String document){
		
        this.context = context;
        this.config = config;
		this.selectionManager = selectionManager;
		this.entity = entity;
		this.document = document;
	}

    //------------------------------------------------------------------------------------------
    // Implementation of SendOperation.
    //------------------------------------------------------------------------------------------
	
	@Override
	public List<Command> execute(Connection conn, String clientId) throws IOException, SQLException{
		
		LOG.debug("Starting processing of Bulk Correspondence request");

		try{
			List<Command> commands = new ArrayList<Command>();
			
			// get the current selection, only carry on here if we have something
			
			Collection<String> selection = this.selectionManager.collect(entity);
			
			// An empty selection returns an empty list without looking up the PR module.
			if (selection.size() > 0){
				
				// find the module to which this entity is mapped (this is relevant to 
				// Authority, not the spatial server), stop in its tracks if there isn't 
				// a mapping for this entity
				
				AuthorityConfiguration.Module module = config.getModule("PR"); // grab the PR module
				
				if (module != null){
					
					// check if there is a key mapping (required if the Authority identifier is
					// different from the spatial server identifier and vice versa)
					
					String key = module.getKey();
					
					// Key translation runs before the filter, which is the reverse of the order
					// used for ids coming back from Authority.
					if (key != null){
						
						KeyTranslator trans = new KeyTranslator(context);
						selection = trans.fromSelection(entity, selection, key, null);
					}
					
					// apply any filters to get the selection into the format required by Authority 
					// before we build the commands
					
					selection = FilterUtils.toAuthority(context, module, selection);
					
					// create the commands
					
					for (String id : selection){
						
						// The same identifier is used as both account number and parcel
						// identifier. The details code is 0 and the details string carries the
						// document.
						Command command = new Command(Command.FunctionType.LETTER,       // function type: letter
									                  "PR",               // module reference: PR
						                              id,                 // formatted account number: identifier
								                      Command.ParcelType.SUBJECT,               // parcel type: subject
								                      id,                 // parcel identifier: the identifier
								                      0,                  // details code: none required
								                      document);          // details string: the document to use in bulk correspondence
						
						commands.add(command);
					}
				}
				else {
					
					// no authority module, can't do anything. log a warning and continue (the 
					// method will return an empty list of commands)
					
					LOG.warn("No Authority mapping for module '{}' to entity", "PR");
				}
			}
			
			
			// An empty list means there was nothing selected, or there was no PR mapping; the
			// caller cannot tell which.
			return commands;
		}
		finally{
			
			// log finish message
			
			LOG.debug("Finished processing of Bulk Correspondence request");
		}
	}
}
