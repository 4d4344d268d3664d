package com.norbero.weave.authority;

import com.norbero.server.datasource.IDataSource;
import com.norbero.server.user.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings of the Authority messaging module, read from the configuration JSON: the data
 * source and transfer table shared with Authority, the launcher, the letter queries, the bulk
 * update file and the modules that map Authority modules to entities.
 */
public class AuthorityConfiguration
{
    private static final Logger LOG = LoggerFactory.getLogger(AuthorityConfiguration.class);

    private final String datasourceName;
    private final String transferTable;
    private final String ulaunch;
    private final boolean terminalServer;
    private final String lettersSql;
    private final String allLettersSql;
    private final String bulkUpdateDirectory;
    private final String bulkUpdateDirectorySql;
    private final String bulkUpdateFilename;
    /**
     * Keyed by module id; a later entry with the same id replaces an earlier one.
     */
    private final Map<String, Module> modules = new HashMap<String, Module>();
    private final boolean valid;

    /**
     * Construct the configuration from its JSON text
     * @param config the configuration JSON
     */
    public AuthorityConfiguration(JSONObject config)
    {
        // A missing key gives null, which the validity check below reports for the required
        // settings.
        datasourceName = config.optString("datasource", null);
        transferTable = config.optString("table", null);
        ulaunch = config.optString("ulaunch", null);
        // Defaults to false, so client ids carry no session suffix unless termserv is set.
        terminalServer = config.optBoolean("termserv", false);
        lettersSql = config.optString("letters", null);
        allLettersSql = config.optString("allletters", null);

        // The bulkupdate block is optional and takes no part in the validity check; without it all
        // three of its settings stay null.
        JSONObject bulkUpdate = config.optJSONObject("bulkupdate");
        bulkUpdateDirectory = bulkUpdate == null ? null : bulkUpdate.optString("directory", null);
        bulkUpdateDirectorySql = bulkUpdate == null ? null : bulkUpdate.optString("directorysql", null);
        bulkUpdateFilename = bulkUpdate == null ? null : bulkUpdate.optString("filename", null);

        boolean modulesValid = true;
        JSONArray moduleArray = config.optJSONArray("module");
        // A missing module array leaves the map empty and does not by itself make the
        // configuration invalid.
        for (int i = 0; moduleArray != null && i < moduleArray.length(); i++)
        {
            // Entries that are not objects come back null and are handled as lacking an id and an
            // entity.
            JSONObject module = moduleArray.optJSONObject(i);
            String id = module == null ? null : module.optString("id", null);
            String entity = module == null ? null : module.optString("entity", null);
            // One bad entry makes the whole configuration invalid, yet the loop carries on, so
            // every bad entry is logged and the good ones are still added.
            if (id == null || entity == null)
            {
                LOG.error("Authority module {} needs an id and an entity", module);
                modulesValid = false;
            }
            else
            {
                // The key and filter are optional and stay null when absent.
                modules.put(id, new Module(entity, module.optString("key", null), module.optString("filter", null)));
            }
        }

        // The && chain stops at the first false value, so only the first missing required setting
        // is logged.
        valid = modulesValid && isPresent("datasource", datasourceName) && isPresent("table", transferTable)
                && isPresent("ulaunch", ulaunch) && isPresent("letters", lettersSql) && isPresent("allletters", allLettersSql);
    }

    private static boolean isPresent(String name, String value)
    {
        if (value == null)
        {
            LOG.error("Authority configuration has no {}", name);
        }
        return value != null;
    }

    /**
     * @return true when the data source, table, launcher and letter queries are given and every
     * module has an id and an entity
     */
    public boolean isValid()
    {
        return valid;
    }

    /**
     * @param id the Authority module reference, such as PR or DD
     * @return the module configured for it, or null when there is none
     */
    public Module getModule(String id)
    {
        return modules.get(id);
    }

    /**
     * @return true when the clients run under a terminal server, so that one address serves
     * several sessions
     */
    public boolean isTerminalServer()
    {
        return terminalServer;
    }

    /**
     * @return the Authority launcher that the batch file runs
     */
    public String getULaunch()
    {
        return ulaunch;
    }

    /**
     * @return the id of the data source holding the transfer table
     */
    public String getDatasourceName()
    {
        return datasourceName;
    }

    /**
     * @return the name of the table through which commands pass to and from Authority
     */
    public String getTransferTable()
    {
        return transferTable;
    }

    /**
     * The id under which the user's commands are exchanged with Authority: the address of the
     * user's client, followed by ':' and the session id under a terminal server.
     * @param user the current user
     * @param sessionId the client's session id
     * @return the client id
     */
    public String getClientId(User user, int sessionId)
    {
        // For address "host1" and session 3 this gives "host1:3" under a terminal server and
        // "host1" otherwise.
        return terminalServer ? user.getAddress() + ":" + sessionId : user.getAddress();
    }

    /**
     * @return the query listing the letters of an application type, its one parameter
     */
    public String getLettersSql()
    {
        return lettersSql;
    }

    /**
     * @return the query listing all letters
     */
    public String getAllLettersSql()
    {
        return allLettersSql;
    }

    /**
     * The folder that bulk update files are written to: the configured directory, else the first
     * column of the first row of the configured query.
     * @param dataSource the data source to run the query against
     * @return the folder, or null when none is configured or the query gives none
     */
    public String getBulkUpdateDirectory(IDataSource dataSource)
    {
        // A configured directory wins; the query runs only when no directory is given and a query
        // is.
        if (bulkUpdateDirectory != null || bulkUpdateDirectorySql == null)
        {
            return bulkUpdateDirectory;
        }
        try
        {
            // Each resource is closed in its own finally, in reverse order of opening, even when
            // the value is returned from inside.
            Connection connection = dataSource.getConnection();
            try
            {
                PreparedStatement statement = connection.prepareStatement(bulkUpdateDirectorySql);
                try
                {
                    ResultSet rs = statement.executeQuery();
                    try
                    {
                        // Only the first column of the first row is read; an empty result gives
                        // null.
                        return rs.next() ? rs.getString(1) : null;
                    }
                    finally
                    {
                        rs.close();
                    }
                }
                finally
                {
                    statement.close();
                }
            }
            finally
            {
                connection.close();
            }
        }
        catch (SQLException e)
        {
            // A query failure is logged and reported as null, the same as having no folder
            // configured.
            LOG.error("Unable to read the bulk update directory", e);
            return null;
        }
    }

    /**
     * @return the configured name of the bulk update file, or null
     */
    public String getBulkUpdateFilename()
    {
        return bulkUpdateFilename;
    }

    /**
     * An Authority module mapped to an entity of the map.
     */
    public static class Module
    {
        private final String entity;
        private final String key;
        private final String filter;

        Module(String entity, String key, String filter)
        {
            this.entity = entity;
            this.key = key;
            this.filter = filter;
        }

        /**
         * @return the entity holding the module's records
         */
        public String getEntity()
        {
            return entity;
        }

        /**
         * @return the attribute holding Authority's identifier, or null when it is the entity's key
         */
        public String getKey()
        {
            return key;
        }

        /**
         * @return the id of the selection filter service between the two, or null
         */
        public String getFilter()
        {
            return filter;
        }
    }
}
