package com.norbero.weave.authority.request.operations.impl;

import com.norbero.server.selection.ISelectionManager;
import com.norbero.server.selection.Operator;
import com.norbero.server.selection.SelectionBuilder;
import com.norbero.server.selection.transfer.KeyTranslator;
import com.norbero.weave.authority.AuthorityConfiguration;
import com.norbero.weave.authority.request.Command;
import com.norbero.weave.authority.request.operations.GetOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DisplayOnMap replaces the map selection of each module's entity with the ids from DISPLAY
 * commands and reports the resulting sizes.
 */
public class DisplayOnMap implements GetOperation {

    //------------------------------------------------------------------------------------------
    // Variables.
    //------------------------------------------------------------------------------------------
    
    private final Logger LOG = LoggerFactory.getLogger(DisplayOnMap.class);
    private final AuthorityConfiguration config;
    private final BundleContext context;
	private final ISelectionManager selectionManager;
	

    //------------------------------------------------------------------------------------------
    // We need to know what selection manager is being used.
    //------------------------------------------------------------------------------------------

    public DisplayOnMap(BundleContext context, AuthorityConfiguration config, ISelectionManager selectionManager){
    	
        this.context = context;
        this.config = config;
    	this.selectionManager = selectionManager;
    }


    //------------------------------------------------------------------------------------------
    // Execute the set of commands described by the input command array.
    //------------------------------------------------------------------------------------------

    @Override
	public Object execute(List<Command> commands) throws IOException{
    	
    	LOG.debug("Starting processing of Display on Map commands");
    	
		try{
			
			// run through the records, each display command contains either
			// 1. a subject (when the subject parcels are different to the display ones)
			// 2. a subject and a neighbour (when the subject and a neighbour are displayable)
			// we collect the identifiers per module reference (subject, neighbours). the
			// identifiers are stored in a HashMap using an ArrayList as the value, one map
			// for subjects and one for neighbours
			
			Map<String, List<Object>> subjectIds = new HashMap<String, List<Object>>();
			// Ids are grouped by module reference so that each module's entity gets exactly one
			// REPLACE update.
			Map<String, List<Object>> neighbourIds = new HashMap<String, List<Object>>();
			
			List<Object> ids;
			
			for (Command command : commands){
				
				if (command.getFunctionType() == Command.FunctionType.DISPLAY){
					
					if (command.getParcelType() == Command.ParcelType.SUBJECT){
						
						// subjects here, get the list for the command's module reference
						
						ids = subjectIds.get(command.getModuleReference());
						
						if (ids == null){
							
							ids = new ArrayList<Object>();
							subjectIds.put(command.getModuleReference(), ids);
						}
						
						// add the identifier
						
						ids.add(command.getParcelIdentifier());
					}
					else if (command.getParcelType() == Command.ParcelType.NEIGHBOUR){
						
						// neighbours here, get the list for the module reference
						
						ids = neighbourIds.get(command.getModuleReference());
						
						if (ids == null){
							
							ids = new ArrayList<Object>();
							neighbourIds.put(command.getModuleReference(), ids);
						}
						
						// add the identifier
						
						ids.add(command.getParcelIdentifier());
					}
				}
			}

			// so now we've got subject and neighbour ids split by module we can set the
			// selection, putting the subject and neighbour ids for the same module into
			// one selection
			
			if (subjectIds.size() > 0){
				
				// we have some subject ids, make the selection
				
				return setSelection(subjectIds, neighbourIds);
			}
		}
		finally{
			
			// log about it
			
			LOG.debug("Finished processing of Display on Map commands");
		}
		
		// Null results when no DISPLAY command held a subject parcel, even if neighbour parcels
		// were present.
		return null;
    }
    
    
    //------------------------------------------------------------------------------------------
    // Set the selection with the subject ids and neighbour ids, we can assume here that there
    // is at least one subject id.
    //------------------------------------------------------------------------------------------
    
    private Map<String, Integer> setSelection(Map<String, List<Object>> subjectIds, Map<String, List<Object>> neighbourIds) throws IOException{
    	
    	Map<String, Integer> results = new HashMap<String, Integer>();
    	
        // general usage: collect the list of modules with subject and/or neighbour ids in, for 
        // each module determine the entity and get to work. nice and simple,yes?
    	
    	if ( (subjectIds.size() > 0) && (neighbourIds.size() == 0) ){
    		
    		// so here we have subject ids only for each module, we just need to make sure 
    		// the configured filter gets applied to the ids and then mapped if required
    		// before we create a collection for the mapping
    		
    		// we expect subjectIds to contain one or more module names, not necessarily 
    		// in the right module or entity format, so let's iterate over them as module
    		// references here
    		
    		String module;
    		List<Object> ids;
    		Collection<String> selection;
    		SelectionBuilder b;
    		
    		for (Map.Entry<String,List<Object>> entry : subjectIds.entrySet()){
    			
    			// set the module and get the ids
    			
    			module = entry.getKey();
    			
    			// find the associated entity, if we haven't got one log and 
    			// continue, otherwise get the ids and process them
    			
    			AuthorityConfiguration.Module m = config.getModule(module);
    			
    			// An unmapped module is skipped and simply has no entry in the results; the other
    			// modules are still updated.
    			if (m != null){
    				
        			ids = entry.getValue();
        			    			
        			// we need to make sure these entity ids are selections (some entities
        			// use different identifiers to the Authority system) and run the filter
        			// if one is specified
        			    			
        			// create a collection of the appropriate size from the id list and add 
        			// the elements using the SelectionBuilder
        			
        			selection = new ArrayList<String>(ids.size());
        			b = new SelectionBuilder(selection);
        			
        			for (Object id : ids){
        				
        				b.add(id);
        			}
        			
        			// apply the filter
        			
        			selection = FilterUtils.fromAuthority(context, m, selection);
        			
        			// with the collected ids ready to be applied we need to:
        			// 1. find the key (if there is one)
        			// 2. translate if a key mapping is set
        			
        			String key = m.getKey();
        			
        			// Here the filter runs before key translation, the reverse of the order used
        			// on the way to Authority.
        			if (key != null){
        				
        				KeyTranslator trans = new KeyTranslator(context);
        				selection = trans.toSelection(key, selection, m.getEntity(), null);
        			}
        			
        			// do the thing
        			
        			int size = selectionManager.update(m.getEntity(), Operator.REPLACE, selection);
        			
        			// store the result
        			
        			results.put(m.getEntity(), size);
    			}
    			else {
    				
    				// no mapping for this module, well that's a nuisance
    				// log a warning and continue
    				
    				LOG.warn("No Authority mapping for module {} to entity", module);
    			}
    		}
    	}
    	else {
    		
        	// select the subject and neighbour parcels together, one selection per module
    		
			// create a set from the keys of the two maps (so that we have a unique set of 
			// module names)
			
			Set<String> modules = new HashSet<String>();
			// The set removes duplicates, so a module with both subjects and neighbours is updated
			// only once, with the combined ids.
			modules.addAll(subjectIds.keySet());
			modules.addAll(neighbourIds.keySet());
			
			String module, entity;
			List<Object> sids, nids;
			Collection<String> selection;
			SelectionBuilder b;
			
			for (Iterator<String> iter=modules.iterator(); iter.hasNext();){
				
				// get the module name
				
				module = iter.next();
				
				// get the appropriate module definition, if we haven't got one 
				// log and continue, other wise get the data and process it
				
				AuthorityConfiguration.Module m = config.getModule(module);
				
				if (m != null){
					
					sids = subjectIds.get(module);
					nids = neighbourIds.get(module);
					
					// a module may only have subject or only neighbour ids
					
					if (sids == null){
						sids = new ArrayList<Object>();
					}
					if (nids == null){
						nids = new ArrayList<Object>();
					}
					
					// put the lot into a collection, use a suitable initial 
					// capacity (possibly not correct if there were duplicates 
					// but that's not likely)
					
					selection = new ArrayList<String>(sids.size() + nids.size());
					b = new SelectionBuilder(selection);
					
					// Subjects are added before neighbours. Duplicate ids are not removed here.
					for (Object id : sids){
						
						b.add(id);
					}
					
					for (Object id : nids){
						
						b.add(id);
					}

					// apply the filter
					
					selection = FilterUtils.fromAuthority(context, m, selection);
					
					// with the collected ids ready to be applied we need to:
					// 1. find the entity
					// 2. find the key (if there is one)
					// 3. translate if a key mapping is set
					
					entity = m.getEntity();
					String key = m.getKey();
					
					if (key != null){
						
						KeyTranslator trans = new KeyTranslator(context);
						selection = trans.toSelection(key, selection, entity, null);
					}
					
					// do the thing
					
					int size = selectionManager.update(entity, Operator.REPLACE, selection);
					
					// store the result
					
					results.put(entity, size);
				}
				else {
					
					// no mapping for this module, well that's a nuisance
					// log a warning and continue
					
					LOG.warn("No Authority mapping for module {} to entity", module);
				}
			}
    	}
    	
    	return results;
    }
}
