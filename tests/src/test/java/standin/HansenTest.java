/*
 * Tests for the Hansen Update request that go through the shared host. The init reply must hold
 * the configuration in normalised form, with single objects and strings turned into arrays. Update
 * takes a viewertype and a comma-separated srcid, picks a viewer or mapping, replaces the
 * selections of the matched entities, and replies with each entity's size. An unknown viewertype
 * either falls back to a mapping without id or yields an error object. Each test has its own user
 * (h1 to h6), and reconfiguring tests restore hansen.json in finally.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static standin.TestHost.assertJson;
import static standin.TestHost.configure;
import static standin.TestHost.request;
import static standin.TestHost.selection;

import com.norbero.server.progress.ProgressMeter;
import com.norbero.server.selection.filter.ISelectionFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

/** Hansen's jobs through the host: configuration and init, Update. */
public class HansenTest
{
    private static final String PID = "com.norbero.weave.hansen";
    private static final String UPDATE = "com.norbero.hansen.Update";

    /**
     * Builds the Update body from the viewertype and srcid keys; srcid carries the ids as one
     * comma-separated string.
     */
    private static String update(String user, String viewerType, String ids) throws Exception
    {
        return request(user, UPDATE, new JSONObject().put("viewertype", viewerType).put("srcid", ids).toString());
    }

    @Test
    public void configurationIsNormalisedForTheClient() throws Exception
    {
        JSONObject init = new JSONObject(TestHost.send("GET", "/host/init?user=h1", null).body());
        // The sample's single entries come back as arrays. The mapping without id lists parcels
        // and trees, and is the fallback for unknown viewer types.
        assertJson("{\"viewer\":[{\"id\":\"ASSET\",\"entity\":[\"trees\"]}],\"mapping\":[{\"id\":\"TREE\",\"entity\":[\"trees\"]},"
                + "{\"entity\":[\"parcels\",\"trees\"]}],\"workorder\":{\"entity\":[\"workorders\"]}}", init.getJSONObject("hansen.config"));
    }

    @Test
    public void updateReplacesTheSelectionOfTheMappedEntities() throws Exception
    {
        TestHost.select("h2", "trees", "T4");
        // From "T1, T2,X9" the reply counts 2 and trees holds exactly T1 and T2. So the space
        // before T2 does not survive, and X9 does not reach the selection.
        assertJson("[{\"entity\":\"trees\",\"size\":2}]", update("h2", "TREE", "T1, T2,X9"));
        assertEquals(Arrays.asList("T1", "T2"), selection("h2", "trees"));
        // The woupd viewer type goes to the workorders entity from the workorder section, not to a
        // mapping.
        assertJson("[{\"entity\":\"workorders\",\"size\":1}]", update("h2", "woupd", "W3"));
        assertEquals(Arrays.asList("W3"), selection("h2", "workorders"));
    }

    @Test
    public void anExactViewerIdWinsOverAMappingWithoutId() throws Exception
    {
        // OTHER matches no id, so the id-less mapping applies: P1 lands in parcels and T3 in
        // trees, one each.
        assertJson("[{\"entity\":\"parcels\",\"size\":1},{\"entity\":\"trees\",\"size\":1}]", update("h3", "OTHER", "P1,T3"));
        // TREE matches a mapping id exactly, so only trees is updated. The check below shows
        // parcels still holds P1 from the previous call, not P2.
        assertJson("[{\"entity\":\"trees\",\"size\":1}]", update("h3", "TREE", "P2,T1"));
        assertEquals(Arrays.asList("P1"), selection("h3", "parcels"));
    }

    @Test
    public void anUnconfiguredViewerTypeGivesTheErrorObject() throws Exception
    {
        try
        {
            // Without an id-less mapping there is nothing to fall back on, so OTHER must produce
            // the error object.
            configure(PID, "{\"viewer\":{\"entity\":\"trees\"},\"mapping\":{\"id\":\"TREE\",\"entity\":\"trees\"}}");
            assertJson("{\"error\":\"The viewertype OTHER has not been configured\"}", update("h4", "OTHER", "T1"));
        }
        finally
        {
            TestHost.restore(PID, "hansen.json");
        }
    }

    @Test
    public void aConfiguredFilterServiceTranslatesTheIds() throws Exception
    {
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        properties.put("id", "upper");
        // Registers a selection filter service under id "upper". Its toSelection upper-cases every
        // id and its fromSelection passes ids through unchanged.
        ServiceRegistration<?> filter = TestHost.get().getContext().registerService(ISelectionFilter.class.getName(), new ISelectionFilter()
        {
            public Collection<String> fromSelection(Collection<String> selection, ProgressMeter meter)
            {
                return selection;
            }

            public Collection<String> toSelection(Collection<String> ids, ProgressMeter meter)
            {
                Collection<String> selection = new ArrayList<String>();
                ids.forEach(id -> selection.add(id.toUpperCase()));
                return selection;
            }
        }, properties);
        try
        {
            // The filter section ties the trees entity to the "upper" service, while the mapping
            // covers trees and parcels.
            configure(PID, "{\"viewer\":{\"entity\":\"trees\"},\"mapping\":{\"entity\":[\"trees\",\"parcels\"]},"
                    + "\"filter\":{\"entity\":\"trees\",\"id\":\"upper\"}}");
            update("h5", "TREE", "t1,p1");
            // Both ids end up upper-cased in trees, and parcels stays empty.
            assertEquals(Arrays.asList("T1", "P1"), selection("h5", "trees"));
            assertEquals(Arrays.asList(), selection("h5", "parcels"));
        }
        finally
        {
            // Unregistering before the restore keeps the filter service out of later tests.
            filter.unregister();
            TestHost.restore(PID, "hansen.json");
        }
    }

    @Test
    public void invalidConfigurationsKeepThePreviousHandlers() throws Exception
    {
        TestHost.get();
        // Three invalid configurations: two viewers without id, a group whose url is not a URL,
        // and a mapping without entity. After each, OTHER must still hit the sample's id-less
        // mapping: P1 counts 1 in parcels and 0 in trees.
        for (String json : new String[] {
            "{\"viewer\":[{\"entity\":\"trees\"},{\"entity\":[\"trees\"]}],\"mapping\":{\"entity\":\"trees\"}}",
            "{\"viewer\":{\"entity\":\"trees\"},\"mapping\":{\"entity\":\"trees\"},\"group\":{\"url\":\"no url\",\"entity\":\"trees\"}}",
            "{\"viewer\":{\"entity\":\"trees\"},\"mapping\":{\"id\":\"TREE\"}}" })
        {
            configure(PID, json);
            assertJson("[{\"entity\":\"parcels\",\"size\":1},{\"entity\":\"trees\",\"size\":0}]", update("h6", "OTHER", "P1"));
        }
    }
}
