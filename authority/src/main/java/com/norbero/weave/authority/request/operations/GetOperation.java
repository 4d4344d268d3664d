package com.norbero.weave.authority.request.operations;

import com.norbero.weave.authority.request.Command;

import java.io.IOException;
import java.util.List;

//==============================================================================================
// GetOperation is implemented by those classes that need to action the Get from Authority 
// response.
//==============================================================================================

public interface GetOperation {

    //------------------------------------------------------------------------------------------
    // Execute the set of commands read from Authority.
    //------------------------------------------------------------------------------------------
    
    Object execute(List<Command> commands) throws IOException;
}
