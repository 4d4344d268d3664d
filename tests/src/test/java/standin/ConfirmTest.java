/*
 * Tests for the confirm bundle that go through the shared TestHost over HTTP. They check that the
 * init reply carries the configured entities, and that SelectCommand maps each row's
 * featuregroupcode to an entity and replaces that entity's selection for the user. Each test uses
 * its own user id (c1 to c5), so selections on the one shared host do not interfere. Tests that
 * reconfigure put the sample back in a finally block, so later tests again see both sample
 * entities.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static standin.TestHost.assertJson;
import static standin.TestHost.configure;
import static standin.TestHost.request;
import static standin.TestHost.select;
import static standin.TestHost.selection;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Confirm's jobs through the host: configuration and init, SelectCommand. */
public class ConfirmTest
{
    private static final String PID = "com.norbero.weave.confirm";
    private static final String SELECT = "com.norbero.weave.confirm.SelectCommand";

    /**
     * Fetches the host's init reply for one user and parses it; the confirm bundle's settings sit
     * under the "confirm.entity" key.
     */
    private static JSONObject init(String user) throws Exception
    {
        return new JSONObject(TestHost.send("GET", "/host/init?user=" + user, null).body());
    }

    @Test
    public void configurationGivesTheEntitiesToTheClient() throws Exception
    {
        TestHost.get();
        assertJson("[{\"featuregroup\":\"TREE\",\"id\":\"trees\"},{\"featuregroup\":\"PCL\",\"id\":\"parcels\"}]",
                init("c1").getJSONArray("confirm.entity"));
    }

    @Test
    public void selectCommandReplacesTheSelectionOfEachEntity() throws Exception
    {
        // T4 is selected first, so that T4's absence afterwards shows SelectCommand replaces the
        // selection rather than adding to it.
        select("c2", "trees", "T4");
        String reply = request("c2", SELECT, "{\"content\":[{\"assetid\":\"T1\",\"featuregroupcode\":\"TREE\"},"
                + "{\"assetid\":\"T2\",\"featuregroupcode\":\"TREE\"},{\"assetid\":\"P3\",\"featuregroupcode\":\"PCL\"}]}");
        JSONArray result = new JSONArray(reply);
        // Three rows in two feature groups give one result entry per entity, so the count is 2:
        // TREE goes to trees and PCL goes to parcels.
        assertEquals(2, result.length());
        assertEquals(Arrays.asList("T1", "T2"), selection("c2", "trees"));
        assertEquals(Arrays.asList("P3"), selection("c2", "parcels"));
    }

    @Test
    public void rowsOfAnUnmappedFeatureGroupAreDropped() throws Exception
    {
        select("c3", "trees", "T4");
        // OTHER maps to no entity, so the reply is an empty array and the earlier T4 selection in
        // trees is left alone.
        assertEquals("[]", request("c3", SELECT, "{\"content\":[{\"assetid\":\"T1\",\"featuregroupcode\":\"OTHER\"}]}"));
        assertEquals(Arrays.asList("T4"), selection("c3", "trees"));
    }

    @Test
    public void oneEntityObjectIsMapped() throws Exception
    {
        try
        {
            // The entity is given as a single object rather than an array, and both SelectCommand
            // and init must treat it as a one-element list.
            configure(PID, "{\"entity\":{\"id\":\"parcels\",\"featuregroup\":\"PCL\"}}");
            assertJson("[{\"size\":1,\"entity\":\"parcels\"}]",
                    request("c4", SELECT, "{\"content\":[{\"assetid\":\"P1\",\"featuregroupcode\":\"PCL\"}]}"));
            assertJson("[{\"featuregroup\":\"PCL\",\"id\":\"parcels\"}]", init("c4").getJSONArray("confirm.entity"));
        }
        finally
        {
            // Reconfigures from stubs/sample/confirm.json so the next tests see both entities
            // again.
            TestHost.restore(PID, "confirm.json");
        }
    }

    @Test
    public void invalidConfigurationsKeepThePreviousHandlers() throws Exception
    {
        TestHost.get();
        // The four forms are: entity as a bare string, an entity without featuregroup, no entity
        // at all, and text that is not JSON. After each one, TREE must still map to trees.
        for (String json : new String[] { "{\"entity\":\"trees\"}", "{\"entity\":[{\"id\":\"trees\"}]}", "{}", "not json" })
        {
            configure(PID, json);
            assertJson("[{\"size\":1,\"entity\":\"trees\"}]",
                    request("c5", SELECT, "{\"content\":[{\"assetid\":\"T1\",\"featuregroupcode\":\"TREE\"}]}"));
        }
    }
}
