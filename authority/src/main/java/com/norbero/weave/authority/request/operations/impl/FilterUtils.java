package com.norbero.weave.authority.request.operations.impl;

import com.norbero.server.selection.filter.ISelectionFilter;
import com.norbero.weave.authority.AuthorityConfiguration;

import java.io.IOException;
import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//==============================================================================================
// FilterUtils handles the transformation between Authority identifiers and spatial server 
// entity selection identifiers. 
//==============================================================================================

public class FilterUtils {

    //------------------------------------------------------------------------------------------
    // Variables.
    //------------------------------------------------------------------------------------------
    
    private static final Logger LOG                                     = LoggerFactory.getLogger(FilterUtils.class);  

	/**
	 * Transform a collection of identifiers from the spatial server into a format suitable
	 * for Authority using a filter if one is supplied by the module configuration.
	 * 
	 * @param context bundle context (required to find filters if configured)
	 * @param module the module configuration associated with the entity being processed
	 * @param selection the selection to translate
	 * @return a collection the translated identifiers, if the filter can't be found then the
	 * selection passed into the method is returned
	 * @throws IOException
	 */
	public static Collection<String> toAuthority(BundleContext context, AuthorityConfiguration.Module module, Collection<String> selection) throws IOException{
		
		// check to see if there is a filter specified for the mapping, 
		// if there isn't then there is nothing to do here, return the 
		// selection supplied
		
		String filter = module.getFilter();

		if (filter != null){
			
			// we have a filter - we hope it is an OSGi filter service, probably one that we know 
			// about. we need to find the service instance and then use it
			
			LOG.debug("Using filter {} to translate selection to Authority", filter);
			
			try{
				
				// The filter name is inserted into the LDAP filter without escaping, so characters
				// such as parentheses change the meaning of the query.
				String f = String.format("(id=%s)", filter);
				
				// Returns null when no service matches; when several match, only the first
				// reference is used.
				ServiceReference[] refs = context.getServiceReferences(ISelectionFilter.class.getName(), f);

				if (refs != null){
					
					LOG.debug("Found selection filter {}", filter);
					
					// we've got a reference, grab the service instance and use the filter
					
					ISelectionFilter selectionFilter = (ISelectionFilter)context.getService(refs[0]);
					
					try{
						
						// apply the filter
						
						Collection<String> ids = selectionFilter.fromSelection(selection, null);
						
						LOG.debug("Translated {} selections to {} ids", selection.size(), ids.size());
						
						return ids;
					}
					finally{
						
						// release the service
						
						context.ungetService(refs[0]);
					}
				}
				else {
					
					// unable to find our filter, can't apply it
					
					LOG.error("Unable to locate filter {}", filter);
				}
			}
			catch (InvalidSyntaxException isex){
				
				// ok, can't do a lot with this
				
				LOG.error("Unable to locate filter " + filter, isex);
			}
		}
		
		// return the selection
		
		return selection;
	}
	
	/**
	 * Transform a collection of identifiers from Authority into a format suitable
	 * for the spatial server using a filter if one is supplied by the 
	 * module configuration.
	 * 
	 * @param context bundle context (required to query bundle filters if required)
	 * @param module the module configuration associated with the entity being processed
	 * @param ids the identifiers from Authority to translate
	 * @return a collection the translated identifiers, if the filter can't be found then the
	 * identifiers passed into the method are returned
	 * @throws IOException
	 */
	public static Collection<String> fromAuthority(BundleContext context, AuthorityConfiguration.Module module, Collection<String> ids) throws IOException{
		
		// check to see if there is a filter specified for the mapping, 
		// if there isn't then there is nothing to do here, return the 
		// selection supplied
		
		String filter = module.getFilter();
		
		if (filter != null){
			
			// we have a filter - we hope it is an OSGi filter service, probably one that we know 
			// about. we need to find the service instance and then use it
			
			LOG.debug("Using filter {} to translate ids from Authority", filter);
			
			try{
				
				String f = String.format("(id=%s)", filter);
				
				// Works like toAuthority but uses the filter's toSelection direction; the same
				// lookup and escaping rules apply.
				ServiceReference[] refs = context.getServiceReferences(ISelectionFilter.class.getName(), f);

				if (refs != null){
					
					LOG.debug("Found selection filter {}", filter);
					
					// we've got a reference, grab the service instance and use the filter
					
					ISelectionFilter selectionFilter = (ISelectionFilter)context.getService(refs[0]);
					
					try{
						
						// apply the filter
						
						Collection<String> selection = selectionFilter.toSelection(ids, null);
						
						LOG.debug("Translated {} ids to {} selections", ids.size(), selection.size());
						
						return selection;
					}
					finally{
						
						// release the service
						
						context.ungetService(refs[0]);
					}
				}
				else {
					
					// unable to find our filter, can't apply it
					
					LOG.error("Unable to locate filter {}", filter);
				}
			}
			catch (InvalidSyntaxException isex){
				
				// ok, can't do a lot with this
				
				LOG.error("Unable to locate filter " + filter, isex);
			}
		}
		
		// return the id list
		
		return ids;
	}
}
