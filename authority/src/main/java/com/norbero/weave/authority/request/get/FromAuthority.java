package com.norbero.weave.authority.request.get;

import com.norbero.server.datasource.IDataSource;
import com.norbero.server.processor.json.JsonRequestUtils;
import com.norbero.server.user.User;
import com.norbero.server.user.UserHolder;
import com.norbero.weave.authority.AuthorityConfiguration;
import com.norbero.weave.authority.request.Command;
import com.norbero.weave.authority.request.CommandTable;
import com.norbero.weave.authority.request.operations.GetOperation;
import com.norbero.weave.authority.request.operations.GetOperationFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//==============================================================================================
// FromAuthority handles the Weave Client request to retrieve updates from Authority.
//==============================================================================================

public class FromAuthority {

    //------------------------------------------------------------------------------------------
    // Variables.
    //------------------------------------------------------------------------------------------
    
    private static final Logger LOG                                     = LoggerFactory.getLogger(FromAuthority.class);  
    
    private final AuthorityConfiguration config;
    private final IDataSource dataSource;
    private final GetOperation displayCommand;
    private final GetOperation neighbourCommand;
    private final CommandTable commandTable;
 
	
    //------------------------------------------------------------------------------------------
    // Constructor.
    //------------------------------------------------------------------------------------------
    
    public FromAuthority(AuthorityConfiguration config, IDataSource dataSource, GetOperationFactory operationFactory){
    	
    	this.config = config;
    	this.dataSource = dataSource;
        displayCommand = operationFactory.createDisplayOnMap();
        neighbourCommand = operationFactory.createInitiateNeighbourNotification();
        commandTable = new CommandTable(this.config.getTransferTable());
    }
    
    
    //------------------------------------------------------------------------------------------
    // This is the main execution task of FromAuthority. It reads the Authority commands and
    // performs processing for the supported command types.
    //------------------------------------------------------------------------------------------
    
    public Object process(final int sessionId){
    	
    	try{
    		
    		// The connection is opened per call and closed in the finally below, so it is released
    		// even when reading, clearing or executing the commands throws.
    		Connection connection = dataSource.getConnection();
    		
    		try{
    		
    			final User user = UserHolder.getUser();
    			final String clientId = config.getClientId(user, sessionId);
    			
    			// Any IOException or SQLException from the inner process is caught here and
    			// logged, so callers only see null rather than an exception.
    			return process(connection, clientId);
    		}
    		finally{
    			
    			connection.close();
    		}
    	}
		catch (IOException ioex){
			
			LOG.error("Update failure", ioex);
		}
		catch (SQLException sqlex){
			
			LOG.error("Database failure", sqlex);
		}
		
		// Null means either a failure was logged or there were no commands; callers cannot tell
		// the two apart.
		return null;
    }
    
    /**
     * Returns null when the table holds no rows for this client, the operation's result when the
     * command set is valid, or a JSON error object otherwise.
     */
    private Object process(final Connection connection, final String clientId) throws IOException, SQLException{
    	
    	Object response = null;
		
		// get the commands
		
		List<Command> commands = commandTable.read(connection, clientId);
		
		// The rows are cleared before they are validated or executed, so an unsupported or failing
		// set is consumed and will not be read again on the next call.
		if (commands.size() > 0){
			
			// we've got commands to process
			
			commandTable.clear(connection, clientId);
			
			// there are currently only 2 things we support:
			// 1. display on map (display records with at least one 'subject')
			// 2. neighbour notification initiation (neighbour records with both 'subject'
			//    and 'neighbour')
			
			int ftDisplayCnt = 0;
			int ftNeighbourCnt = 0;
			int ptSubjectCnt = 0;
			int ptNeighbourCnt = 0;
			
			// Only DISPLAY and NEIGHBOUR rows are counted; other function types are ignored here
			// but are still passed to the chosen operation, which filters them itself.
			for (Command command : commands){
				
				if (   (command.getFunctionType() == Command.FunctionType.DISPLAY) ||
					   (command.getFunctionType() == Command.FunctionType.NEIGHBOUR)){
					
					// keep tabs on the function types
					
					if (command.getFunctionType() == Command.FunctionType.DISPLAY){
						
						ftDisplayCnt++;
					}
					else {
						
						ftNeighbourCnt++;
					}
					
					// keep tabs on the parcel types
					
					if (command.getParcelType() == Command.ParcelType.SUBJECT){
						
						ptSubjectCnt++;
					}
					else if (command.getParcelType() == Command.ParcelType.NEIGHBOUR){
						
						ptNeighbourCnt++;
					}
				}
			}
			
			
			// check what we got is supported
			
			if (validate(ftDisplayCnt, ftNeighbourCnt, ptSubjectCnt, ptNeighbourCnt)){

				// all good, we have a supported set of commands to execute
				
				if (ftDisplayCnt > 0){
					
					// we love this - a pure display on map command:
					
					response = displayCommand.execute(commands);
				}
				else if (ftNeighbourCnt > 0){
					
					// we love this - a neighbour notification initiation:
					
					response = neighbourCommand.execute(commands);
				}
			}
			else {

				// this isn't good, we have one of our unsupported scenarios
				
				response = JsonRequestUtils.createError("The combination of operations from Authority isn't currently supported", "unsupported operation");
			}
			
		}
    	
    	return response;
    }
    
    
    //------------------------------------------------------------------------------------------
    // Filter rules (we currently only support one function type (display or n'hood) and one or 
    // two parcel types (subject or subject and n'hood). 
    //------------------------------------------------------------------------------------------
    
    private boolean validate(int ftDisplayCnt, int ftNeighbourCnt, int ptSubjectCnt, int ptNeighbourCnt){
    	
    	LOG.debug("Feature Type - DisplayOnMap: {}, Neighbour: {}. Parcel Type - Subject: {}, Neighbour: {}", 
    			ftDisplayCnt, ftNeighbourCnt, ptSubjectCnt, ptNeighbourCnt);
    	
		// The checks run in order and the first failure wins. For example display=2, neighbour=0,
		// subject=0, neighbourParcel=2 passes the first three checks and fails only the display
		// check at the end.
		if ( (ftDisplayCnt == 0) && (ftNeighbourCnt == 0) ){
			
			LOG.error("Authority table doesn't contain either display and neighbour function records");
			return false;
		}
		
		if ( (ftDisplayCnt > 0) && (ftNeighbourCnt > 0) ){
			
			LOG.error("Authority table contains display and neighbour function records, we're expecting it to only contain one function type");
			return false;
		}
		
		if ( (ptSubjectCnt == 0) && (ptNeighbourCnt == 0) ){
			
			LOG.error("Authority table does not contain subject or neighbour parcel records");
			return false;
		}

		// A neighbour notification needs both parcel kinds, so subject=3 with neighbourParcel=0 is
		// rejected.
		if ( (ftNeighbourCnt > 0) && ( (ptSubjectCnt == 0) || (ptNeighbourCnt == 0) ) ){
			
			LOG.error("Authority table contains neighbour function records, but no subject and neighbour parcels records");
			return false;
		}
		
		// A display set may hold neighbour parcels as well, but it needs at least one subject
		// parcel.
		if ( (ftDisplayCnt > 0) && (ptSubjectCnt == 0) ){
			
			LOG.error("Authority table contains display function records, but no subject parcel records");
			return false;
		}
		
		return true;
    }
}
