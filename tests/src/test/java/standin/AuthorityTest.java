package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.TestHost.assertJson;
import static standin.TestHost.configure;
import static standin.TestHost.request;
import static standin.TestHost.rows;
import static standin.TestHost.select;
import static standin.TestHost.selection;
import static standin.TestHost.sql;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Authority's jobs through the host: configuration, init, the Send, BulkCorrespondence, BulkUpdate and Get requests, the launch file. */
public class AuthorityTest
{
    static final String PID = "com.norbero.weave.authority";
    /**
     * Each row comes back as its columns joined by "|", so "A|1|PR|5001|1|5001|null" reads dir_flg
     * A, fnc_typ 1, mdu_ref PR, fmt_acc 5001, pcl_typ 1, pcl_num 5001, ext_typ null. The ORDER BY
     * fixes the list order that the assertions compare.
     */
    private static final String ROWS = "SELECT dir_flg, fnc_typ, mdu_ref, fmt_acc, pcl_typ, pcl_num, ext_typ FROM authority_transfer ORDER BY dir_flg, fnc_typ, pcl_num";

    /**
     * The assertions compare whole row lists, so rows left by an earlier test would make them
     * fail.
     */
    @Before
    public void clearTransferTable() throws Exception
    {
        sql("DELETE FROM authority_transfer");
    }

    /**
     * new String without a charset decodes with the platform default charset.
     */
    static String sample() throws Exception
    {
        return new String(Files.readAllBytes(Paths.get("stubs/sample/authority.json")));
    }

    @Test
    public void configurationRegistersHandlersUntilDeleted() throws Exception
    {
        try
        {
            Object configuration = configure(PID, sample().replace("C:\\\\Authority\\\\ulaunch.exe", "other.exe"));
            assertTrue(TestHost.send("GET", "/authority/PARCEL.bat", null).body().contains("other.exe /f PARCEL"));
            TestHost.get().delete(configuration);
            // HostServlet answers 404 once no processor with that request.id is registered.
            // Configuration Admin delivers the delete asynchronously, so the status is polled
            // rather than checked once.
            assertTrue(TestHost.await(() -> TestHost.status("POST", "/host/request/com.norbero.authority.Send", "{}") == 404));
            assertEquals(403, TestHost.status("GET", "/authority/PARCEL.bat", null));
        }
        finally
        {
            // This runs in finally, so the sample configuration is back even when an assertion
            // above fails.
            TestHost.restore(PID, "authority.json");
        }
    }

    @Test
    public void invalidConfigurationsAreIgnored() throws Exception
    {
        TestHost.get();
        // One object with only datasource and ulaunch, then text that is not JSON. After each one,
        // the launch file still names the sample's ulaunch.exe and Send still answers, so the
        // sample configuration stays in effect.
        for (String json : new String[] { "{\"datasource\":\"authority\",\"ulaunch\":\"other.exe\"}", "not json" })
        {
            configure(PID, json);
            assertTrue(TestHost.send("GET", "/authority/PARCEL.bat", null).body().contains("ulaunch.exe /f PARCEL"));
            // The text "null" is what HostServlet writes when a processor returns null: toJson
            // turns it into JSONObject.NULL, whose string form is null.
            assertEquals("null", request("a1", "com.norbero.authority.Send", "{\"entity\":\"parcels\"}"));
        }
    }

    @Test
    public void initGivesThePrEntityAndTerminalServerFlag() throws Exception
    {
        // HostServlet merges the names and values from every registered init provider into one
        // object, and the Authority bundle adds these two keys.
        JSONObject init = new JSONObject(TestHost.send("GET", "/host/init?user=a2", null).body());
        assertJson("[\"parcels\"]", init.getJSONArray("authority.entity"));
        assertEquals(false, init.get("authority.termserv"));
    }

    @Test
    public void sendWritesDisplayRowsAndClearsTheClientsRows() throws Exception
    {
        sql("INSERT INTO authority_transfer VALUES ('127.0.0.1:9', 'M', 1, 'PR', '5009', 1, 5009, 1, NULL)");
        select("a3", "parcels", "P1", "P2");
        assertEquals("null", request("a3", "com.norbero.authority.Send", "{\"entity\":\"parcels\",\"sessionId\":9}"));
        assertEquals(Arrays.asList("A|1|PR|5001|1|5001|null", "A|1|PR|5002|1|5002|null"), rows(ROWS));
    }

    @Test
    public void bulkCorrespondenceWritesLetterRows() throws Exception
    {
        select("a4", "parcels", "P3");
        assertEquals("null", request("a4", "com.norbero.authority.BulkCorrespondence", "{\"entity\":\"parcels\",\"document\":\"NN2\"}"));
        // The document code given in the request lands in ext_typ, on a row with fnc_typ 3.
        assertEquals(Arrays.asList("A|3|PR|5003|1|5003|NN2"), rows(ROWS));
    }

    @Test
    public void bulkUpdateWritesTheIdsToTheFile() throws Exception
    {
        select("a5", "parcels", "P4", "P1");
        assertEquals("null", request("a5", "com.norbero.authority.BulkUpdate", "{\"entity\":\"parcels\"}"));
        // The ids come out ascending, 5001 then 5004, not in the selection order P4, P1.
        assertEquals(Arrays.asList("5001", "5004"), Files.readAllLines(Paths.get("target/bulkupdate/bulkupdate.txt")));
        // Only the file name of "../elsewhere/mine.txt" is used, so the file is written inside
        // target/bulkupdate.
        assertEquals("null", request("a5", "com.norbero.authority.BulkUpdate", "{\"entity\":\"parcels\",\"filename\":\"../elsewhere/mine.txt\"}"));
        assertEquals(Arrays.asList("5001", "5004"), Files.readAllLines(Paths.get("target/bulkupdate/mine.txt")));
    }

    @Test
    public void bulkUpdateErrorsGiveTheErrorObject() throws Exception
    {
        assertJson("{\"error\":\"No entities selected\",\"type\":\"invalid request\"}",
                request("a6", "com.norbero.authority.BulkUpdate", "{\"entity\":\"parcels\"}"));
        assertJson("{\"error\":\"The operation failed\",\"type\":\"invalid request\"}",
                request("a6", "com.norbero.authority.BulkUpdate", "{\"entity\":\"unknown\"}"));
        // Selecting P99 makes BulkUpdate fail, and the reply carries an error of type server
        // error.
        select("a6", "parcels", "P99");
        assertEquals("server error", new JSONObject(request("a6", "com.norbero.authority.BulkUpdate", "{\"entity\":\"parcels\"}")).get("type"));
    }

    @Test
    public void getDisplaysTheRowsOfAuthority() throws Exception
    {
        sql("INSERT INTO authority_transfer VALUES ('127.0.0.1:3', 'M', 1, 'PR', '5001', 1, 5001, 1, NULL),"
                + " ('127.0.0.1:3', 'M', 1, 'PR', '5001', 2, 5002, 2, NULL), ('127.0.0.1', 'A', 1, 'PR', '5007', 1, 5007, 0, NULL)");
        assertJson("[{\"entity\":\"parcels\",\"size\":2}]", request("a7", "com.norbero.authority.Get", "{}"));
        assertEquals(Arrays.asList("P1", "P2"), selection("a7", "parcels"));
        assertEquals(Arrays.asList("A|1|PR|5007|1|5007|null"), rows(ROWS));
        // The M rows were consumed by the first Get, so a second Get finds nothing and answers
        // null.
        assertEquals("null", request("a7", "com.norbero.authority.Get", "{}"));
    }

    @Test
    public void getRefusesUnsupportedRowsAndClearsThem() throws Exception
    {
        String error = "{\"error\":\"The combination of operations from Authority isn't currently supported\",\"type\":\"unsupported operation\"}";
        sql("INSERT INTO authority_transfer VALUES ('127.0.0.1', 'M', 1, 'PR', '5001', 1, 5001, 1, NULL),"
                + " ('127.0.0.1', 'M', 2, 'DD', '012345', 2, 5002, 2, NULL)");
        assertJson(error, request("a8", "com.norbero.authority.Get", "{}"));
        // A DD row on its own is refused as well, not only when it is mixed with a PR row.
        sql("INSERT INTO authority_transfer VALUES ('127.0.0.1', 'M', 2, 'DD', '012345', 1, 5001, 1, NULL)");
        assertJson(error, request("a8", "com.norbero.authority.Get", "{}"));
        // Even a refused Get empties the table.
        assertEquals(Arrays.asList(), rows(ROWS));
    }

    @Test
    public void launchFileRunsTheConfiguredLauncher() throws Exception
    {
        HttpResponse<String> response = TestHost.send("GET", "/authority/PARCEL.bat", null);
        assertEquals("@echo off\r\nC:\\Authority\\ulaunch.exe /f PARCEL\r\n", response.body());
        assertEquals("application/x-msdos-program", response.headers().firstValue("Content-Type").get());
        assertEquals("filename=launch_authority.bat", response.headers().firstValue("Content-Disposition").get());
        assertEquals("PUBLIC, max-age=1, must-revalidate", response.headers().firstValue("Cache-Control").get());
        // Expires holds a date, so only its presence is checked.
        assertTrue(response.headers().firstValue("Expires").isPresent());
        // A%26B decodes to A&B, a name that the bundle answers with 500.
        assertEquals(500, TestHost.status("GET", "/authority/A%26B.bat", null));
    }
}
