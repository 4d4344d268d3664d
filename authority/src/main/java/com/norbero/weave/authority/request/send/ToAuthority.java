package com.norbero.weave.authority.request.send;

import com.norbero.server.datasource.IDataSource;
import com.norbero.server.user.User;
import com.norbero.server.user.UserHolder;
import com.norbero.weave.authority.AuthorityConfiguration;
import com.norbero.weave.authority.request.Command;
import com.norbero.weave.authority.request.CommandTable;
import com.norbero.weave.authority.request.operations.SendOperation;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends commands to the authority.  Rather than talking to the authority directly, this
 * mechanism stores the commands to send to the authority in the configured transfer table.
 * 
 */
public class ToAuthority
  {
  /** The class logger */
  private static final Logger LOG = LoggerFactory.getLogger(ToAuthority.class);
  
  /** The authority configuration */
  private final AuthorityConfiguration                      config;

  /** The data source for the database containing the transfer table */
  private final IDataSource                     dataSource;

  /** The table of commands to send to the authority */
  private final CommandTable                    commandTable;
  
  /**
   * Creates the ToAuthority send coordinator
   * 
   * @param config 		  the authority configuration
   * @param dataSource	the data source
   */
  public ToAuthority(final AuthorityConfiguration config,
                     final IDataSource dataSource)
    {
    this.config = config;
    this.dataSource = dataSource;
    // The command table is bound once to the transfer table configured at construction time.
    this.commandTable = new CommandTable(this.config.getTransferTable());
    }

  /**
   * Perform the update.  The commands of the operation replace any commands previously stored
   * for the client.
   * 
   * @param operation the operation to perform
   * @param sessionId the current session id
   * 
   * @return <code>true</code> if no IO or database failure occurred while storing the commands
   */
  public boolean process(final int sessionId,
                         final SendOperation operation)
      {
      // Catches IO and SQL failures and reports false; other runtime exceptions propagate.
      try
        {
        final Connection connection = this.dataSource.getConnection();
        try
          {
          // Work out the client id for the current user and session
          final User user = UserHolder.getUser();
          // The client id depends on both the current user and the session id, so a defaulted 0
          // session still maps to a client.
          final String clientId = config.getClientId(user, sessionId);
  
          // Get the commands that we have to execute
          final List<Command> commands = operation.execute(connection, clientId);
          
          // Now clear the stored commands so we start with a blank canvas
          if (this.commandTable.clear(connection, clientId))
            {
            // Write the commands
            this.commandTable.write(connection, clientId, commands);
            }
          }
        finally
          {
          // Closed in finally so the pooled connection is released even when the operation throws.
          connection.close();
          }
        
        return true;
        }
      catch (final IOException ioex)
        {
        // Log an error
        LOG.error("Update failure",
                  ioex);
        }
      catch (final SQLException sqlex)
        {
        // Log an error
        LOG.error("Database failure",
                  sqlex);
        }
      
      return false;
      }
  }
