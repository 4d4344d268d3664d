package com.norbero.weave.authority.request.operations.impl;

import com.norbero.server.selection.SelectionBuilder;
import com.norbero.server.selection.transfer.KeyTranslator;
import com.norbero.weave.authority.AuthorityConfiguration;
import com.norbero.weave.authority.request.Command;
import com.norbero.weave.authority.request.NeighbourNotificationFactory;
import com.norbero.weave.authority.request.operations.GetOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InitiateNeighbourNotification uses only NEIGHBOUR commands under module DD and starts a
 * notification for the DD entity.
 */
public class InitiateNeighbourNotification implements GetOperation {

    //------------------------------------------------------------------------------------------
    // Variables.
    //------------------------------------------------------------------------------------------
    
    private static final Logger LOG                                     = LoggerFactory.getLogger(InitiateNeighbourNotification.class);  
    
    private final AuthorityConfiguration config;
    private final BundleContext context;
	private final NeighbourNotificationFactory neighbourNotificationInitiationFactory;
	

    //------------------------------------------------------------------------------------------
    // Constructor.
    //------------------------------------------------------------------------------------------

	public InitiateNeighbourNotification(BundleContext context, AuthorityConfiguration config, NeighbourNotificationFactory neighbourNotificationInitiationFactory){
		
        this.context = context;
        this.config = config;
		this.neighbourNotificationInitiationFactory = neighbourNotificationInitiationFactory;
	}

    //------------------------------------------------------------------------------------------
    // Execute the set of commands read from Authority.
    //------------------------------------------------------------------------------------------
    
	@Override
	public Object execute(List<Command> commands) throws IOException{
		
		LOG.debug("Starting processing of Neighbour Notification commands");
		
		try{

			// run through the records, each neighbour command contains either
			// 1. a subject
			// 2. a subject and a neighbour
			// we collect the identifiers of the DD module commands
			// (into 2 lists) (subject, neighbours). 
			
			List<Object> subjectIds = new ArrayList<Object>();
			List<Object> neighbourIds = new ArrayList<Object>();

			String fmt_acc = null;
			boolean loggedFmtAccWarning = false;
			
			for (Command command : commands){
				
				if (command.getFunctionType() == Command.FunctionType.NEIGHBOUR){
					
					if ("DD".equals(command.getModuleReference())){
						
						// The first non-null formatted account wins. A null account on an earlier
						// row leaves the value unset, so a later row can still supply it.
						if (fmt_acc == null){
							
							// if the formatted account has been set on any of the
							// commands then we need to use it, but we expect the same
							// value for each command record
							
							fmt_acc = command.getFormattedAccount();
						}
						else if (!fmt_acc.equals(command.getFormattedAccount())){

							// ok - not AOK but what can we do
							
							if (loggedFmtAccWarning == false){
								
								LOG.warn("Formatted account number not consistent in command records, had {}, got {}", fmt_acc, command.getFormattedAccount());
								loggedFmtAccWarning = true;
							}
						}

						// now store the identifier
						
						if (command.getParcelType() == Command.ParcelType.SUBJECT){
							
							// subjects here, add to the subject list
							
							subjectIds.add(command.getParcelIdentifier());
						}
						else if (command.getParcelType() == Command.ParcelType.NEIGHBOUR){
							
							// neighbours here, add to the neighbour list
							
							neighbourIds.add(command.getParcelIdentifier());
						}
					}
				}
			}
			
			// so now we've got the subject and neighbour ids we 
			// can start the notification process, the command is only sane if there is a
			// formatted account number with at least one subject and one neighbour
			
			if ( (fmt_acc != null) && (subjectIds.size() > 0) && (neighbourIds.size() > 0) ){
				
				return startNotification(fmt_acc, subjectIds, neighbourIds);
			}
			
		}
		finally{
			
			// log about it
			
			LOG.debug("Finished processing of Neighbour Notification commands");
		}
		
		return null;
	}
    
    
    //------------------------------------------------------------------------------------------
    // Start the notification process with the subject and neighbour ids.
    //------------------------------------------------------------------------------------------
    
    private NeighbourNotificationFactory.NeighbourNotificationInitiation startNotification(final String fmt_acc, final List<Object> subjectIds, final List<Object> neighbourIds){
    	
    	try{
    		
    		// we have something to work with here, but first we need to convert the ids into a 
    		// mapped and filtered selection then we can do the thing. if we can't find the module
    		// mapping then we fall out with a log record
			
			AuthorityConfiguration.Module module = config.getModule("DD");
			
			if (module != null){

				// lets get our entity and put the ids into a collection as strings (making it
				// possible to apply filters and key mappings)

				String entity = module.getEntity();

				Collection<String> subjectSelection = new ArrayList<String>(subjectIds.size());
				SelectionBuilder b = new SelectionBuilder(subjectSelection);
			
				for (Object id : subjectIds){
				
					b.add(id);
				}
			
				// apply any filters
			
				subjectSelection = FilterUtils.fromAuthority(context, module, subjectSelection);
			
				// now the neighbours
			
				Collection<String> neighbourSelection = new ArrayList<String>(neighbourIds.size());
				// Subjects and neighbours are filtered and translated separately, so each keeps
				// its own role.
				b = new SelectionBuilder(neighbourSelection);
			
				for (Object id : neighbourIds){
				
					b.add(id);
				}
			
				// apply the filter to the neighbour selection
			
				neighbourSelection = FilterUtils.fromAuthority(context, module, neighbourSelection);
			
				// translate both selections if a key mapping is set
			
				String key = module.getKey();
			
				if (key != null){
				
					KeyTranslator trans = new KeyTranslator(context);
					subjectSelection = trans.toSelection(key, subjectSelection, entity, null);
					neighbourSelection = trans.toSelection(key, neighbourSelection, entity, null);
				}
				
				// use the factory to create the notification initiator, failure is not an option
				
				return neighbourNotificationInitiationFactory.createNeighbourNotificationInitiation(entity, subjectSelection, neighbourSelection, fmt_acc);
			}
			else {
				
				// no authority mapping for the Neighbour Notification module, we can't do 
				// anything with some neighbours - log a warning and continue
				
				LOG.warn("No Authority mapping for module '{}' to entity", "DD");
			}
    	}
    	catch (IOException ioex){
    		
    		// hoiks - something went wrong while trying to process the selection mapping
    		
    		LOG.warn("Unable to convert Authority parcel list to selection", ioex);
    	}
    	
    	return null;
    }
}
