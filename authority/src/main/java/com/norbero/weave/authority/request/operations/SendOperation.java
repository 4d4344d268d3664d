package com.norbero.weave.authority.request.operations;

import com.norbero.weave.authority.request.Command;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

//==============================================================================================
// SendOperation is implemented by those classes that need to provide the Send to Authority 
// request.
//==============================================================================================

public interface SendOperation {

    //------------------------------------------------------------------------------------------
    // Execute the operation, returning the commands for the request.
    //------------------------------------------------------------------------------------------
    
    List<Command> execute(Connection conn, String clientId) throws IOException, SQLException;
}
