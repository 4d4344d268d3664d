/*
 * Checks AuthorityConfiguration against one complete JSON configuration, VALID, and against
 * variants made by removing a key or editing the text with String.replace. The tests cover
 * validity, module lookup, the client id with and without a terminal server, and where the bulk
 * update folder comes from. Each test builds fresh configurations, so the tests share only the
 * constant and, in the last test, an in-memory H2 database.
 */
package com.norbero.weave.authority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbero.server.datasource.IDataSource;
import com.norbero.server.user.User;

import java.sql.Connection;
import java.sql.DriverManager;

import org.json.JSONObject;
import org.junit.Test;

public class AuthorityConfigurationTest
{
    /**
     * Module PR sets every field, while DD gives only an id and an entity, so DD's key and filter
     * come back null. The bulk update object gives a directory, so no query is needed for it.
     */
    private static final String VALID = "{\"datasource\":\"authority\",\"table\":\"transfer\",\"ulaunch\":\"ulaunch.exe\","
            + "\"letters\":\"SELECT 1\",\"allletters\":\"SELECT 2\",\"bulkupdate\":{\"directory\":\"/tmp\",\"filename\":\"update.txt\"},"
            + "\"module\":[{\"id\":\"PR\",\"entity\":\"parcels\",\"key\":\"PARCEL_NO\",\"filter\":\"pr\"},{\"id\":\"DD\",\"entity\":\"parcels\"}]}";

    private static AuthorityConfiguration configuration(String json)
    {
        return new AuthorityConfiguration(new JSONObject(json));
    }

    @Test
    public void validNeedsTheDataSourceTableLauncherLettersAndWholeModules()
    {
        assertTrue(configuration(VALID).isValid());
        // Each required key is removed in turn from a fresh copy, and the key is the assertion
        // message, so a failure names it.
        for (String key : new String[] { "datasource", "table", "ulaunch", "letters", "allletters" })
        {
            JSONObject json = new JSONObject(VALID);
            json.remove(key);
            assertFalse(key, new AuthorityConfiguration(json).isValid());
        }
        // Stripping DD's id here, and its entity on the next line, makes the whole configuration
        // invalid even though PR stays complete.
        assertFalse(configuration(VALID.replace("{\"id\":\"DD\",", "{")).isValid());
        assertFalse(configuration(VALID.replace(",\"entity\":\"parcels\"}]", "}]")).isValid());
    }

    @Test
    public void modulesAreFoundByTheirId()
    {
        AuthorityConfiguration configuration = configuration(VALID);
        AuthorityConfiguration.Module pr = configuration.getModule("PR");
        assertEquals("parcels", pr.getEntity());
        assertEquals("PARCEL_NO", pr.getKey());
        assertEquals("pr", pr.getFilter());
        assertNull(configuration.getModule("DD").getKey());
        assertNull(configuration.getModule("DD").getFilter());
        // An id with no configured module gives null rather than an exception.
        assertNull(configuration.getModule("XX"));
    }

    @Test
    public void clientIdAddsTheSessionUnderATerminalServer()
    {
        User user = new User("ann", "10.1.2.3");
        assertEquals("10.1.2.3", configuration(VALID).getClientId(user, 4));
        assertFalse(configuration(VALID).isTerminalServer());
        // Every '{' is replaced, so the bulk update and module objects also gain termserv; their
        // readers never look for it, and only the top-level object turns the terminal server on.
        AuthorityConfiguration terminalServer = configuration(VALID.replace("{", "{\"termserv\":true,"));
        assertEquals("10.1.2.3:4", terminalServer.getClientId(user, 4));
    }

    @Test
    public void bulkUpdateDirectoryIsGivenOrReadBySql() throws Exception
    {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes,
        // so the connections opened later by getBulkUpdateDirectory still see the table.
        IDataSource dataSource = () -> DriverManager.getConnection("jdbc:h2:mem:settings;DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection())
        {
            connection.createStatement().execute("CREATE TABLE settings (dir VARCHAR(80)); INSERT INTO settings VALUES ('/data/bulk')");
        }
        // A configured directory is returned as given, without using the data source.
        assertEquals("/tmp", configuration(VALID).getBulkUpdateDirectory(dataSource));
        assertEquals("update.txt", configuration(VALID).getBulkUpdateFilename());
        String bySql = VALID.replace("\"directory\":\"/tmp\"", "\"directorysql\":\"SELECT dir FROM settings\"");
        // With only directorysql configured, the first column of the first row is returned.
        assertEquals("/data/bulk", configuration(bySql).getBulkUpdateDirectory(dataSource));
        // Querying a table that does not exist throws SQLException inside getBulkUpdateDirectory,
        // which logs it and returns null.
        assertNull(configuration(bySql.replace("FROM settings", "FROM missing")).getBulkUpdateDirectory(dataSource));
        // With neither a directory nor a query configured, null comes back without touching the
        // database.
        assertNull(configuration(VALID.replace("\"directory\":\"/tmp\",", "")).getBulkUpdateDirectory(dataSource));
    }
}
