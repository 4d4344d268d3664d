/*
 * Reads, clears and inserts Authority request rows in one database table whose name is fixed at
 * construction. read and clear match rows by client id with LIKE and only touch rows flagged 'M',
 * while write inserts one row per Command flagged 'A'. Every method works on the caller's
 * Connection and never closes it; clear and write commit on it themselves. SQL failures are logged
 * and turned into false, an empty list or nothing, rather than thrown.
 */
package com.norbero.weave.authority.request;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandTable
{
   private static final Logger LOG = LoggerFactory.getLogger(CommandTable.class);
   
   /**
    * Rows come back ordered by function type, module reference, account and sequence number, so a
    * module's requests arrive together and in sequence order.
    */
   private static final String SELECT_STATEMENT = "SELECT fnc_typ, mdu_ref, fmt_acc, pcl_typ, pcl_num, seq_num FROM %s WHERE ip_adr LIKE ? AND dir_flg='M' ORDER BY fnc_typ, mdu_ref, fmt_acc, seq_num";
   /**
    * The ext_typ column takes each Command's external code, or SQL NULL when it has none.
    */
   private static final String INSERT_STATEMENT = "INSERT INTO %s(ip_adr, dir_flg, fnc_typ, mdu_ref, fmt_acc, pcl_typ, pcl_num, seq_num, ext_typ) VALUES (?,'A',?,?,?,?,?,?,?)";
   private static final String DELETE_STATEMENT = "DELETE FROM %s WHERE ip_adr LIKE ? AND dir_flg = 'M'";
   
   private final String selectSql;
   private final String deleteSql;
   private final String insertSql;
   
   /**
    * Constructs a new instance with the specified table name.
    * 
    * @param table
    */
   public CommandTable(String table)
   {
      // The table name is substituted as text into each %s, not bound as a parameter, so it must
      // be a usable table name as given.
      selectSql = String.format(SELECT_STATEMENT, table);
      insertSql = String.format(INSERT_STATEMENT, table);
      deleteSql = String.format(DELETE_STATEMENT, table);
   }
   
   public boolean clear(Connection connection, String clientId)
   {
      try
      {
         // A client id containing a '.' but no '%' gets a trailing '%' so LIKE matches it as a
         // prefix, e.g. "a.b" becomes "a.b%" and also matches "a.bc"; a null client id throws
         // NullPointerException, which is not caught here.
         if (clientId.indexOf('.') >= 0 && clientId.indexOf('%') < 0)
         {
            clientId += '%';
         }
         
         
         // Firstly remove any existing requests ...
         PreparedStatement deleteStatement = connection.prepareStatement(deleteSql);
         try
         {
            deleteStatement.setString(1, clientId);
            LOG.debug("Authority Delete SQL: {}", connection.nativeSQL(deleteSql));
            
            deleteStatement.execute();
            
            // The delete is committed at once, so it stands even if a later write on the same
            // connection fails.
            connection.commit();
         }
         finally
         {
            deleteStatement.close();            
         }
         return true;
      }
      catch (SQLException ex)
      {
         LOG.warn("Failure deleting Authority records", ex);
         // False tells the caller the old rows may still be present.
         return false;
      }
   }   
   
   /**
    * Wraps the single command in a one-element list so both overloads share one insert path.
    */
   public void write(Connection connection, String clientId, Command command)
   {
      List<Command> commands = new ArrayList<Command>(1);
      commands.add(command);
      write(connection, clientId, commands);
   }

   public void write(Connection connection, String clientId, List<Command> commands)
   {
      try
      {
         LOG.debug("Authority Insert SQL: {}", connection.nativeSQL(insertSql));
         
         PreparedStatement insertStatement = connection.prepareStatement(insertSql);
         try
         {
            int count = 10;
            // Bound once and kept across executions by JDBC, so every row reuses it while
            // parameters 2 to 8 are rebound per command; unlike read and clear, no '%' is appended
            // here.
            insertStatement.setString(1, clientId);
            
            for (Command request: commands)
            {
               insertStatement.setInt(2, request.getFunctionType().getCode());
               insertStatement.setString(3, request.getModuleReference());
               insertStatement.setString(4, request.getFormattedAccount());
               insertStatement.setInt(5, request.getParcelType().getCode());
               insertStatement.setObject(6, request.getParcelIdentifier());
               insertStatement.setInt(7, request.getSequenceNumber());
               if (request.getExternalCode() != null)
               {
                  insertStatement.setString(8, request.getExternalCode());
               }
               else
               {
                  insertStatement.setNull(8, Types.VARCHAR);
               }
               
               insertStatement.executeUpdate();
               
               // count starts at 10 and is tested before it is decremented, so the first
               // intermediate commit comes after the 11th row and then every 11 rows; e.g. 25
               // commands commit after rows 11 and 22, and the last three at the final commit.
               if (count-- <= 0)
               {
                  count = 10;
                  connection.commit();
               }
            }
            
            connection.commit();
         }
         finally
         {
            insertStatement.close();
         }
      }
      catch (SQLException ex)
      {
         // A failure part-way leaves rows already committed in place and is only logged, so the
         // caller gets no signal.
         LOG.error("Failure writing Authority records", ex);
      }
   }
   
   public List<Command> read(Connection connection, String clientId)
   {
      try
      {
         // Same prefix rule as clear, so read and clear select the same rows for a given client
         // id.
         if (clientId.indexOf('.') >= 0 && clientId.indexOf('%') < 0)
         {
            clientId += '%';
         }
         
         List<Command> commands = new ArrayList<Command>();                  
         PreparedStatement selectStatement = connection.prepareStatement(selectSql);
         try         
         {
            selectStatement.setString(1, clientId);
   
            LOG.debug("Authority Select SQL: {}", connection.nativeSQL(selectSql));
            
            ResultSet selectResultSet = selectStatement.executeQuery();
            try
            {
               while (selectResultSet.next())
               {
                  int fnc_typ = selectResultSet.getInt(1);
                  Command.FunctionType ft = Command.FunctionType.valueOf(fnc_typ);
                  
                  String mdu_ref = selectResultSet.getString(2);
                  String fmt_acc = selectResultSet.getString(3);
                  
                  int pcl_typ = selectResultSet.getInt(4);
                  Command.ParcelType pt = Command.ParcelType.valueOf(pcl_typ);
                  
                  // The parcel number is read as an int and widened, so each Command returned here
                  // carries a Long identifier whatever type was written.
                  long pcl_num = selectResultSet.getInt(5);
                  int seq_num = selectResultSet.getInt(6);
                  
                  // The six-argument constructor leaves the external code null, since the query
                  // does not select ext_typ.
                  Command command = new Command(ft, mdu_ref, fmt_acc, pt, pcl_num, seq_num);
                  
                  commands.add(command);
               }
               
               return commands;            
            }
            finally
            {
               selectResultSet.close();
            }
         }
         finally
         {
            selectStatement.close();
         }
      }
      catch (SQLException ex)
      {
         LOG.error("Failure reading Authority records", ex);
         // On failure the result is an empty immutable list, the same shape as when no rows match.
         return Collections.emptyList();
      }
   }
}
