/*
 * Tests for authority's neighbour notification that go through the host, with the
 * authority_transfer table as the channel that rows are written into and read back from. Start
 * selects the neighbours of the current parcel selection and replies with documents, geometry and
 * envelope. Get, fed rows for an account, starts a notification for that account. Perform writes
 * letter rows (fnc_typ 3) and link rows (fnc_typ 4) for the stored subject and the selected
 * neighbours. The table is emptied before each test so rows() shows only what that test caused.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static standin.TestHost.assertJson;
import static standin.TestHost.configure;
import static standin.TestHost.request;
import static standin.TestHost.rows;
import static standin.TestHost.select;
import static standin.TestHost.selection;
import static standin.TestHost.sql;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Authority's neighbour notification through the host: Start, Get with NEIGHBOUR rows, Perform. */
public class NeighbourNotificationTest
{
    /**
     * Sorted by type, parcel type and number, so rows() returns a stable list; TestHost.rows joins
     * each row's columns with '|'.
     */
    private static final String ROWS = "SELECT fnc_typ, fmt_acc, pcl_typ, pcl_num, ext_typ FROM authority_transfer ORDER BY fnc_typ, pcl_typ, pcl_num";
    /**
     * Asks for NN1 letters to the subject, NN2 letters to the neighbours, and links.
     */
    private static final String PERFORM = "{\"entity\":\"parcels\",\"subject\":\"NN1\",\"neighbour\":\"NN2\",\"link\":true}";

    @Before
    public void clearTransferTable() throws Exception
    {
        sql("DELETE FROM authority_transfer");
    }

    /**
     * Inserts one row for parcel 5005 of type 1 and two rows for parcels 5002 and 5004 of type 2,
     * all for the given account. It then calls Get with an empty body.
     */
    private static JSONObject getNeighbourRows(String user, String account) throws Exception
    {
        sql("INSERT INTO authority_transfer VALUES ('127.0.0.1', 'M', 2, 'DD', '" + account + "', 1, 5005, 1, NULL),"
                + " ('127.0.0.1', 'M', 2, 'DD', '" + account + "', 2, 5002, 2, NULL), ('127.0.0.1', 'M', 2, 'DD', '" + account + "', 2, 5004, 3, NULL)");
        return new JSONObject(request(user, "com.norbero.authority.Get", "{}"));
    }

    @Test
    public void startSelectsTheNeighboursOfTheSelection() throws Exception
    {
        // With P5 selected, Start replaces the selection with its eight neighbours, P1 to P9
        // without P5.
        select("n1", "parcels", "P5");
        JSONObject reply = new JSONObject(request("n1", "com.norbero.authority.StartNeighbourNotification", "{\"entity\":\"parcels\"}"));
        assertJson("{\"documents\":[{\"type\":\"NN2\",\"description\":\"Consent request\"},{\"type\":\"NN1\",\"description\":\"Neighbour notification\"},"
                + "{\"type\":\"NN3\",\"description\":\"Objection period notice\"}],\"geometry\":\"POLYGON ((10 10, 20 10, 20 20, 10 20, 10 10))\","
                + "\"envelope\":{\"minX\":0,\"minY\":0,\"maxX\":30,\"maxY\":30},\"selection\":{\"entity\":\"parcels\",\"size\":8},\"link\":false}", reply);
        assertEquals(Arrays.asList("P1", "P2", "P3", "P4", "P6", "P7", "P8", "P9"), selection("n1", "parcels"));
        // User n1b has nothing selected, so Start answers with the invalid request error.
        assertJson("{\"error\":\"No entities selected\",\"type\":\"invalid request\"}",
                request("n1b", "com.norbero.authority.StartNeighbourNotification", "{\"entity\":\"parcels\"}"));
    }

    @Test
    public void getWithNeighbourRowsStartsANotificationForTheAccount() throws Exception
    {
        // Get selects the two type 2 parcels, P2 and P4, turns link on, and offers NN2 and NN1.
        JSONObject reply = getNeighbourRows("n2", "012345");
        assertJson("[{\"type\":\"NN2\",\"description\":\"Consent request\"},{\"type\":\"NN1\",\"description\":\"Neighbour notification\"}]",
                reply.getJSONArray("documents"));
        assertJson("{\"entity\":\"parcels\",\"size\":2}", reply.getJSONObject("selection"));
        assertEquals(true, reply.get("link"));
        assertEquals(Arrays.asList("P2", "P4"), selection("n2", "parcels"));
        // A second Get for account 007123 offers only NN3. The earlier rows stay in the table,
        // since nothing clears them within this test.
        assertJson("[{\"type\":\"NN3\",\"description\":\"Objection period notice\"}]", getNeighbourRows("n2", "007123").getJSONArray("documents"));
    }

    @Test
    public void performWritesLettersAndLinksForTheStoredSubjectOnce() throws Exception
    {
        getNeighbourRows("n3", "012345");
        // Perform replies with the text null. It writes an NN1 letter for subject 5005, NN2
        // letters for 5002 and 5004, and link rows with null ext_typ for the two neighbours, all
        // carrying account 012345.
        assertEquals("null", request("n3", "com.norbero.authority.PerformNeighbourNotification", PERFORM));
        assertEquals(Arrays.asList("3|012345|1|5005|NN1", "3|012345|2|5002|NN2", "3|012345|2|5004|NN2",
                "4|012345|2|5002|null", "4|012345|2|5004|null"), rows(ROWS));
        sql("DELETE FROM authority_transfer");
        // After the table is emptied, a second Perform writes only the neighbour letters without
        // account: no subject letter and no links. This shows the stored subject and account are
        // used once.
        assertEquals("null", request("n3", "com.norbero.authority.PerformNeighbourNotification", PERFORM));
        assertEquals(Arrays.asList("3|null|2|5002|NN2", "3|null|2|5004|NN2"), rows(ROWS));
    }

    @Test
    public void performWithoutAnAccountWritesNoLinks() throws Exception
    {
        select("n4", "parcels", "P1");
        // Start without Get stores the subject P1 but no account. Selecting P2 afterwards makes P2
        // the neighbour.
        request("n4", "com.norbero.authority.StartNeighbourNotification", "{\"entity\":\"parcels\"}");
        select("n4", "parcels", "P2");
        assertEquals("null", request("n4", "com.norbero.authority.PerformNeighbourNotification", PERFORM));
        // Subject 5001 gets NN1 and neighbour 5002 gets NN2, both without account, and no fnc_typ
        // 4 rows are written.
        assertEquals(Arrays.asList("3|null|1|5001|NN1", "3|null|2|5002|NN2"), rows(ROWS));
    }

    @Test
    public void performWithoutAStoredSubjectWritesNoSubjectLetters() throws Exception
    {
        try
        {
            // Drops "key": "PARCEL_NO" from the parcels entity in the sample configuration.
            // Perform for user n5, who never ran Start, then writes no rows at all.
            configure(AuthorityTest.PID, AuthorityTest.sample().replace("\"entity\": \"parcels\", \"key\": \"PARCEL_NO\"},", "\"entity\": \"parcels\"},"));
            assertEquals("null", request("n5", "com.norbero.authority.PerformNeighbourNotification", "{\"entity\":\"parcels\",\"subject\":\"NN1\"}"));
            assertEquals(Arrays.asList(), rows(ROWS));
        }
        finally
        {
            // Reconfigures from authority.json so later tests get the key back.
            TestHost.restore(AuthorityTest.PID, "authority.json");
        }
    }
}
