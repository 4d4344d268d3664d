/*
 * Links a per-user database table of key/type pairs with the server's feature selections. send
 * reads the compkey and comptype attributes of each selected feature and rewrites the user's rows,
 * first deleting them and then inserting. count and get read the rows back and turn them into
 * feature filters for each entity; count then reports how many feature ids match, and get replaces
 * the selection with those ids. Each public method first looks up the first ISelectionManager
 * service, then the IDataSource whose id equals the "datasource" setting, a connection and the
 * thread's current user, releases them in finally blocks, and reports failure as null or false.
 */
package com.norbero.weave.hansen.internal;

import com.norbero.server.datasource.IDataSource;
import com.norbero.server.processor.json.JsonRequestUtils;
import com.norbero.server.progress.ProgressMeter;
import com.norbero.server.progress.SimpleProgressMeter;
import com.norbero.server.selection.ISelectionManager;
import com.norbero.server.selection.Operator;
import com.norbero.server.spatial.ISpatialMapping;
import com.norbero.server.spatial.utils.EntityIterator;
import com.norbero.server.spatial.utils.FeatureIterator;
import com.norbero.server.spatial.utils.FidTransform;
import com.norbero.server.spatial.utils.FilterUtils;
import com.norbero.server.spatial.utils.IEntityIteration;
import com.norbero.server.spatial.utils.IFeatureIteration;
import com.norbero.server.spatial.utils.SelectionCollector;
import com.norbero.server.user.User;
import com.norbero.server.user.UserHolder;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataStore;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opengis.feature.Feature;
import org.opengis.feature.Property;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.expression.Literal;
import org.opengis.filter.expression.PropertyName;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hansen
{
    private static final Logger LOG = LoggerFactory.getLogger(Hansen.class);

    private final BundleContext context;

    /**
     * Kept after construction because "datasource", "entity" and "comptype" are read from it on
     * every call.
     */
    private final JSONObject config;

    /**
     * Has no default, unlike the three column names below, which fall back to COMPKEY, COMPTYPE
     * and USERID.
     */
    private final String tableName;

    /**
     * Also used as the feature attribute name, so the store's features must carry an attribute
     * spelled like the table column.
     */
    private final String compkeyColumn;

    private final String comptypeColumn;

    /**
     * Rows are scoped to one user through this column, which send fills with the upper-cased user
     * name.
     */
    private final String useridColumn;

    /**
     * The statements are built once per instance because the table and column names are fixed at
     * construction; only the values are bound per call.
     */
    private final String selectSql;

    private final String insertSql;

    private final String deleteSql;

    public Hansen(final BundleContext context, final JSONObject config)
    {
        this.context = context;
        this.config = config;

        this.tableName = config.optString("table", null);
        this.compkeyColumn = config.optString("compkey", "COMPKEY");
        this.comptypeColumn = config.optString("comptype", "COMPTYPE");
        this.useridColumn = config.optString("userid", "USERID");

        // With the default columns and table "H" this reads: select distinct COMPKEY, COMPTYPE
        // from H where USERID = ?. Distinct means a pair repeated in the table yields only one
        // filter term.
        this.selectSql = String.format("select distinct %s, %s from %s where %s = ?", this.compkeyColumn, this.comptypeColumn, this.tableName, this.useridColumn);
        // Parameter order is key, type, user, matching setObject(1), setObject(2) and setString(3)
        // in send.
        this.insertSql = String.format("insert into %s(%s, %s, %s) values(?, ?, ?)", this.tableName, this.compkeyColumn, this.comptypeColumn, this.useridColumn);
        this.deleteSql = String.format("delete from %s where %s = ?", this.tableName, this.useridColumn);
    }

    /**
     * Reports, for each configured entity the caller may access, how many distinct feature keys
     * match the user's rows, and leaves the selection unchanged. Returns null when a service is
     * missing or an I/O, SQL or service-filter error occurs.
     */
    public Map<String, Integer> count()
    {
        try
        {
            // Entities come from the configuration here, while get and send take them from their
            // caller.
            final String[] entities = getEntities(this.config);

            // A null array means no such service is registered; when several are registered, only
            // the first reference is used.
            final ServiceReference[] selectionManagerReferences = this.context.getServiceReferences(ISelectionManager.class.getName(), null);
            if(selectionManagerReferences != null)
            {
                final ISelectionManager selectionManager = (ISelectionManager)this.context.getService(selectionManagerReferences[0]);
                try
                {
                    final String dataSourceName = this.config.optString("datasource", null);
                    // An OSGi LDAP filter such as (id=hansen) that selects the data source by its
                    // id property.
                    final String filter = String.format("(id=%s)", dataSourceName);
                    final ServiceReference[] dataSourceReferences = this.context.getServiceReferences(IDataSource.class.getName(), filter);
                    if(dataSourceReferences != null)
                    {
                        final IDataSource dataSource = (IDataSource)this.context.getService(dataSourceReferences[0]);
                        try
                        {
                            // The connection is opened only after both services are obtained, and
                            // it is closed before either service is released.
                            final Connection connection = dataSource.getConnection();
                            try
                            {
                                final User user = UserHolder.getUser();
                                // Returning inside the try still runs every finally block, so the
                                // connection and both services are released in the reverse order
                                // of acquisition.
                                return count(connection, user, entities, selectionManager);
                            }
                            finally
                            {
                                connection.close();
                            }
                        }
                        finally
                        {
                            this.context.ungetService(dataSourceReferences[0]);
                        }
                    }
                    else
                    {
                        LOG.error("Hansen datasource {} not found", dataSourceName);
                    }
                }
                finally
                {
                    this.context.ungetService(selectionManagerReferences[0]);
                }
            }
            else
            {
                LOG.error("Selection manager is not available");
            }
        }
        catch(final IOException ioex)
        {
            LOG.error("Update failure", ioex);
        }
        catch(final SQLException sqlex)
        {
            LOG.error("Database failure", sqlex);
        }
        catch(final InvalidSyntaxException isex)
        {
            LOG.error("Unable to locate service", isex);
        }
        // Reached only after a logged failure or a missing service; callers treat null as an
        // error.
        return null;
    }

    /**
     * Same lookup and release sequence as count, but the entities are supplied by the caller and
     * the selection is replaced. Returns the new size per entity, or null on failure.
     */
    public Map<String, Integer> get(final String[] entities)
    {
        try
        {
            final ServiceReference[] selectionManagerReferences = this.context.getServiceReferences(ISelectionManager.class.getName(), null);
            if(selectionManagerReferences != null)
            {
                final ISelectionManager selectionManager = (ISelectionManager)this.context.getService(selectionManagerReferences[0]);
                try
                {
                    final String dataSourceName = this.config.optString("datasource", null);
                    final String filter = String.format("(id=%s)", dataSourceName);
                    final ServiceReference[] dataSourceReferences = this.context.getServiceReferences(IDataSource.class.getName(), filter);
                    if(dataSourceReferences != null)
                    {
                        final IDataSource dataSource = (IDataSource)this.context.getService(dataSourceReferences[0]);
                        try
                        {
                            final Connection connection = dataSource.getConnection();
                            try
                            {
                                final User user = UserHolder.getUser();
                                // Any SQLException or IOException from the inner method skips the
                                // return and falls through to the catches below, still after all
                                // resources are released.
                                return get(connection, user, entities, selectionManager);
                            }
                            finally
                            {
                                connection.close();
                            }
                        }
                        finally
                        {
                            this.context.ungetService(dataSourceReferences[0]);
                        }
                    }
                    else
                    {
                        LOG.error("Hansen datasource {} not found", dataSourceName);
                    }
                }
                finally
                {
                    this.context.ungetService(selectionManagerReferences[0]);
                }
            }
            else
            {
                LOG.error("Selection manager is not available");
            }
        }
        catch(final IOException ioex)
        {
            LOG.error("Update failure", ioex);
        }
        catch(final SQLException sqlex)
        {
            LOG.error("Database failure", sqlex);
        }
        catch(final InvalidSyntaxException isex)
        {
            LOG.error("Unable to locate service", isex);
        }
        return null;
    }

    /**
     * Writes the key/type pairs of the user's selected features to the table. Returns true once
     * the rows have been rewritten and false after a logged failure; a single row that fails to
     * insert does not make it false.
     */
    public boolean send(final String[] entities)
    {
        try
        {
            final ServiceReference[] selectionManagerReferences = this.context.getServiceReferences(ISelectionManager.class.getName(), null);
            if(selectionManagerReferences != null)
            {
                final ISelectionManager selectionManager = (ISelectionManager)this.context.getService(selectionManagerReferences[0]);
                try
                {
                    final String dataSourceName = this.config.optString("datasource", null);
                    final String filter = String.format("(id=%s)", dataSourceName);
                    final ServiceReference[] dataSourceReferences = this.context.getServiceReferences(IDataSource.class.getName(), filter);
                    if(dataSourceReferences != null)
                    {
                        final IDataSource dataSource = (IDataSource)this.context.getService(dataSourceReferences[0]);
                        try
                        {
                            final Connection connection = dataSource.getConnection();
                            try
                            {
                                final User user = UserHolder.getUser();
                                send(connection, user, entities, selectionManager);
                                // True is set only after the delete and the insert loop have both
                                // finished without an exception escaping.
                                return true;
                            }
                            finally
                            {
                                connection.close();
                            }
                        }
                        finally
                        {
                            this.context.ungetService(dataSourceReferences[0]);
                        }
                    }
                    else
                    {
                        LOG.error("Hansen datasource {} not found", dataSourceName);
                    }
                }
                finally
                {
                    this.context.ungetService(selectionManagerReferences[0]);
                }
            }
            else
            {
                LOG.error("Selection manager is not available");
            }
        }
        catch(final IOException ioex)
        {
            LOG.error("Update failure", ioex);
        }
        catch(final SQLException sqlex)
        {
            LOG.error("Database failure", sqlex);
        }
        catch(final InvalidSyntaxException isex)
        {
            LOG.error("Unable to locate service", isex);
        }
        return false;
    }

    /**
     * Loads the user's pairs, then for each entity builds OR-filters of key-and-type matches and
     * collects the matching feature ids into one set per entity. The result maps each entity name
     * to the size of its set.
     */
    private Map<String, Integer> count(final Connection connection, final User user, final String[] entities, final ISelectionManager selectionManager) throws IOException, SQLException
    {
        final List<Comp> comps = new ArrayList<Comp>();
        final PreparedStatement selectPs = connection.prepareStatement(this.selectSql);
        try
        {
            // send writes the user name upper-cased, so the lookup upper-cases it too in order to
            // find those rows.
            selectPs.setString(1, user.getName().toUpperCase());
            final ResultSet rs = selectPs.executeQuery();
            try
            {
                while(rs.next())
                {
                    // The key is kept as the object the driver returns, and the type is read as a
                    // string; both become filter literals unchanged.
                    final Object compkey = rs.getObject(1);
                    final String comptype = rs.getString(2);
                    final Comp comp = new Comp(compkey, comptype);
                    comps.add(comp);
                }
            }
            finally
            {
                rs.close();
            }
        }
        finally
        {
            selectPs.close();
        }

        final EntityIterator ei = new EntityIterator(this.context);
        final FilterFactory2 ff = FilterUtils.getFilterFactory();
        final PropertyName compkeyPropertyName = ff.property(compkeyColumn);
        final PropertyName comptypePropertyName = ff.property(comptypeColumn);
        // Shared by every onEntity call below and read after the loop, so it holds the only
        // results of the iteration.
        final Map<String, Collection<String>> selections = new HashMap<String, Collection<String>>();
        SimpleProgressMeter meter = new SimpleProgressMeter();

        // onEntity may run more than once for an entity name. The get-or-create step keeps a
        // single set per name, so ids found through several mappings are merged and a duplicate id
        // is counted once.
        for(final String entity : entities)
        {
            // Null when the entity has no comptype in the configuration, which lets every pair
            // through the type check below.
            final String compType = getCompType(entity);

            ei.iterate(entity, new IEntityIteration()
            {
                @Override
                public void onEntity(final String entity, final ISpatialMapping mapping, final DataStore dataStore, final ProgressMeter monitor) throws IOException
                {
                    Collection<String> selection = selections.get(entity);
                    if(selection == null)
                    {
                        selection = new HashSet<String>();
                        selections.put(entity, selection);
                    }

                    final String typeName = mapping.getTypeName();
                    final String key = mapping.getKey();
                    // When the mapping has no filter of its own, the OR filter is used alone.
                    final Filter baseFilter = FilterUtils.getFilter(mapping);

                    final List<Filter> filters = new ArrayList<Filter>();

                    // query the features in batches of 50 key/type pairs
                    int count = 50;
                    // count drops by one for each pair added and triggers a query at zero before
                    // resetting. With 120 matching pairs, queries run after the 50th and the 100th
                    // pair, and the remaining 20 go out in the block after the loop.
                    for(final Comp comp : comps)
                    {
                        // Pairs of another type are skipped, so they neither join a batch nor use
                        // up the count.
                        if(compType == null || compType.equals(comp.Type))
                        {
                            final Literal compkeyValue = ff.literal(comp.Key);
                            final Literal comptypeValue = ff.literal(comp.Type);
                            final Filter compkeyFilter = ff.equals(compkeyPropertyName, compkeyValue);
                            final Filter comptypeFilter = ff.equals(comptypePropertyName, comptypeValue);
                            // Each pair becomes compkey = key AND comptype = type on the feature
                            // attributes named like the table columns.
                            filters.add(ff.and(compkeyFilter, comptypeFilter));

                            if(--count == 0)
                            {
                                final Filter orFilter = ff.or(filters);
                                final Filter combined = baseFilter != null? ff.and(baseFilter, orFilter) : orFilter;
                                final SelectionCollector selectionCollector = new SelectionCollector(dataStore, typeName, combined, key);
                                // Adds the mapping's key value for each matched feature to the
                                // set; because it is a HashSet, a feature matched by several pairs
                                // is counted once.
                                selectionCollector.collect(selection, monitor);
                                // Clearing before the next pair keeps each query's OR list at 50
                                // terms or fewer.
                                filters.clear();
                                count = 50;
                            }
                        }
                    }

                    // Flushes the last partial batch. With no matching pairs no query runs, and
                    // the entity keeps an empty set that is reported as size 0.
                    if(filters.size() > 0)
                    {
                        final Filter orFilter = ff.or(filters);
                        final Filter combined = baseFilter != null? ff.and(baseFilter, orFilter) : orFilter;
                        final SelectionCollector selectionCollector = new SelectionCollector(dataStore, typeName, combined, key);
                        selectionCollector.collect(selection, monitor);
                        filters.clear();
                    }
                }

            }, meter);
        }

        // An entity name for which onEntity never ran has no entry in selections and is absent
        // from the result.
        final Map<String, Integer> result = new HashMap<String, Integer>();
        for(final Map.Entry<String, Collection<String>> entry : selections.entrySet())
        {
            final int size = entry.getValue().size();
            result.put(entry.getKey(), size);
        }
        return result;
    }

    /**
     * Gathers ids exactly as the private count does; only the final step differs, handing each set
     * to the selection manager.
     */
    private Map<String, Integer> get(final Connection connection, final User user, final String[] entities, final ISelectionManager selectionManager) throws IOException, SQLException
    {
        final List<Comp> comps = new ArrayList<Comp>();
        final PreparedStatement selectPs = connection.prepareStatement(this.selectSql);
        try
        {
            // Must match the upper-cased name that send writes, or no rows are found.
            selectPs.setString(1, user.getName().toUpperCase());
            final ResultSet rs = selectPs.executeQuery();
            try
            {
                while(rs.next())
                {
                    final Object compkey = rs.getObject(1);
                    final String comptype = rs.getString(2);
                    final Comp comp = new Comp(compkey, comptype);
                    comps.add(comp);
                }
            }
            finally
            {
                rs.close();
            }
        }
        finally
        {
            selectPs.close();
        }

        final EntityIterator ei = new EntityIterator(this.context);
        final FilterFactory2 ff = FilterUtils.getFilterFactory();
        final PropertyName compkeyPropertyName = ff.property(compkeyColumn);
        final PropertyName comptypePropertyName = ff.property(comptypeColumn);
        final Map<String, Collection<String>> selections = new HashMap<String, Collection<String>>();
        final SimpleProgressMeter meter = new SimpleProgressMeter();

        for(final String entity : entities)
        {
            final String compType = getCompType(entity);

            ei.iterate(entity, new IEntityIteration()
            {
                @Override
                public void onEntity(final String entity, final ISpatialMapping mapping, final DataStore dataStore, final ProgressMeter monitor) throws IOException
                {
                    // One set per entity name, so several mappings of the same entity feed a
                    // single replace call.
                    Collection<String> selection = selections.get(entity);
                    if(selection == null)
                    {
                        selection = new HashSet<String>();
                        selections.put(entity, selection);
                    }

                    final String typeName = mapping.getTypeName();
                    final String key = mapping.getKey();
                    final Filter baseFilter = FilterUtils.getFilter(mapping);

                    final List<Filter> filters = new ArrayList<Filter>();

                    // query the features in batches of 50 key/type pairs
                    int count = 50;
                    // Uses the same batching as count, with at most 50 key/type terms per query,
                    // and the leftovers are flushed after the loop.
                    for(final Comp comp : comps)
                    {
                        if(compType == null || compType.equals(comp.Type))
                        {
                            final Literal compkeyValue = ff.literal(comp.Key);
                            final Literal comptypeValue = ff.literal(comp.Type);
                            final Filter compkeyFilter = ff.equals(compkeyPropertyName, compkeyValue);
                            final Filter comptypeFilter = ff.equals(comptypePropertyName, comptypeValue);
                            filters.add(ff.and(compkeyFilter, comptypeFilter));

                            if(--count == 0)
                            {
                                final Filter orFilter = ff.or(filters);
                                final Filter combined = baseFilter != null? ff.and(baseFilter, orFilter) : orFilter;
                                final SelectionCollector selectionCollector = new SelectionCollector(dataStore, typeName, combined, key);
                                selectionCollector.collect(selection, monitor);
                                filters.clear();
                                count = 50;
                            }
                        }
                    }

                    if(filters.size() > 0)
                    {
                        final Filter orFilter = ff.or(filters);
                        final Filter combined = baseFilter != null? ff.and(baseFilter, orFilter) : orFilter;
                        final SelectionCollector selectionCollector = new SelectionCollector(dataStore, typeName, combined, key);
                        selectionCollector.collect(selection, monitor);
                        filters.clear();
                    }
                }

            }, meter);
        }

        final Map<String, Integer> result = new HashMap<String, Integer>();
        for(final Map.Entry<String, Collection<String>> entry : selections.entrySet())
        {
            // REPLACE hands the whole gathered set to the manager, and an empty set is passed too.
            // The size stored is the one the manager returns.
            final int size = selectionManager.update(entry.getKey(), Operator.REPLACE, entry.getValue());
            result.put(entry.getKey(), size);
        }
        return result;
    }

    /**
     * Collects the distinct key/type pairs of every selected feature across the entities, deletes
     * all the user's rows, and then inserts one row per pair.
     */
    private void send(final Connection connection, final User user, final String[] entities, final ISelectionManager selectionManager) throws IOException, SQLException
    {
        // A HashSet of Comp, whose equality compares both fields, so a pair shared by several
        // features or entities is inserted only once.
        final Collection<Comp> comps = new HashSet<Comp>();
        final EntityIterator ei = new EntityIterator(this.context);
        final FidTransform fidTransform = new FidTransform(this.context);
        // Attribute names passed to the feature iterator; the same names are read from each
        // feature below, so they must be valid attributes in the store.
        final String[] columns = new String[]
        {
            compkeyColumn, comptypeColumn
        };
        final SimpleProgressMeter meter = new SimpleProgressMeter();

        for(final String entity : entities)
        {
            // An entity whose selection is empty is skipped without any store query.
            final Collection<String> ids = selectionManager.collect(entity);
            if(ids.size() > 0)
            {
                ei.iterate(entity, new IEntityIteration()
                {
                    @Override
                    public void onEntity(final String entity, final ISpatialMapping mapping, final DataStore dataStore, final ProgressMeter monitor) throws IOException
                    {
                        final String typeName = mapping.getTypeName();
                        final Filter filter = FilterUtils.getFilter(mapping);
                        final Collection<Object> fids = new ArrayList<Object>();
                        // Converts the selection ids into the store's feature ids and fills fids,
                        // so the iterator reads only the selected features.
                        fidTransform.transform(entity, mapping, ids, fids);
                        final FeatureIterator fi = new FeatureIterator(dataStore, typeName, filter, columns, fids);
                        fi.iterate(new IFeatureIteration()
                        {
                            @Override
                            public void onFeature(final Feature feature, final ProgressMeter monitor) throws IOException
                            {
                                final Property compkeyProperty = feature.getProperty(compkeyColumn);
                                final Property comptypeProperty = feature.getProperty(comptypeColumn);
                                // A feature lacking either attribute is left out rather than
                                // written with a null value.
                                if(compkeyProperty != null && comptypeProperty != null)
                                {
                                    final Object compkey = compkeyProperty.getValue();
                                    final Object comptype = comptypeProperty.getValue();
                                    final Comp comp = new Comp(compkey, comptype);
                                    comps.add(comp);
                                }
                            }
                        }, monitor);
                    }
                }, meter);
            }
        }

        // The delete runs even when no pair was collected, so an empty selection clears all the
        // user's rows.
        final PreparedStatement deletePs = connection.prepareStatement(this.deleteSql);
        try
        {
            deletePs.setString(1, user.getName().toUpperCase());
            deletePs.executeUpdate();

            // Committed on its own when transactions are supported, so the delete stays even if
            // the inserts fail afterwards.
            if(connection.getMetaData().supportsTransactions())
                connection.commit();

            LOG.debug("Deleted all the rows from the Hansen table for {}", user.getName());
        }
        finally
        {
            deletePs.close();
        }

        final PreparedStatement insertPs = connection.prepareStatement(this.insertSql);
        try
        {
            // Set once outside the loop; only parameters 1 and 2 are rebound per row, and a
            // prepared statement keeps the other bound values between executions.
            insertPs.setString(3, user.getName().toUpperCase());
            for(final Comp comp : comps)
            {
                // A row that fails to insert is logged at debug level and skipped, and the
                // remaining pairs are still inserted.
                try
                {
                    insertPs.setObject(1, comp.Key);
                    insertPs.setObject(2, comp.Type);
                    insertPs.executeUpdate();
                }
                catch(final SQLException sqlex)
                {
                    LOG.debug("Unable to update Hansen table", sqlex);
                }
            }
            // All the inserted rows are committed together after the loop.
            if(connection.getMetaData().supportsTransactions())
                connection.commit();
        }
        finally
        {
            insertPs.close();
        }
    }

    /**
     * Finds the comptype configured for an entity id in the "entity" setting, which may be an
     * array or a single object; plain string entries carry no type. For "entity": [{"id": "pipes",
     * "comptype": "PIPE"}], getCompType("pipes") returns "PIPE". Returns null when the id is not
     * listed or has no comptype.
     */
    private String getCompType(final String eid)
    {
        final Object entity = this.config.opt("entity");
        if(entity instanceof JSONArray)
        {
            final JSONArray array = (JSONArray)entity;
            for(int i = 0; i < array.length(); i++)
            {
                final Object item = array.opt(i);
                if(item instanceof JSONObject)
                {
                    if(((JSONObject)item).has("id"))
                    {
                        final String id = ((JSONObject)item).optString("id");
                        // The first array entry with a matching id decides the result, even if its
                        // comptype is absent.
                        if(id.equals(eid))
                        {
                            return ((JSONObject)item).optString("comptype", null);
                        }
                    }
                }
            }
        }
        else if(entity instanceof JSONObject)
        {
            if(((JSONObject)entity).has("id"))
            {
                final String id = ((JSONObject)entity).optString("id");
                if(id.equals(eid))
                {
                    return ((JSONObject)entity).optString("comptype", null);
                }

            }
        }
        return null;
    }

    /**
     * Gathers entity ids from the "entity" setting, given as a string, an object with an id, or an
     * array mixing both, and keeps only those that JsonRequestUtils.checkEntityAccess allows. The
     * HashSet drops repeated ids and leaves the order unspecified. With no usable value the array
     * is empty and count returns an empty map.
     */
    private String[] getEntities(final JSONObject config)
    {
        final Collection<String> results = new HashSet<String>();
        final Object entity = config.opt("entity");
        if(entity instanceof JSONArray)
        {
            final JSONArray array = (JSONArray)entity;
            for(int i = 0; i < array.length(); i++)
            {
                final Object item = array.opt(i);
                if(item instanceof String)
                {
                    results.add((String)item);
                }
                else if(item instanceof JSONObject)
                {
                    if(((JSONObject)item).has("id"))
                    {
                        results.add(((JSONObject)item).optString("id"));
                    }
                }
            }
        }
        else if(entity instanceof JSONObject)
        {
            if(((JSONObject)entity).has("id"))
            {
                results.add(((JSONObject)entity).optString("id"));
            }
        }
        else if(entity instanceof String)
        {
            results.add((String)entity);
        }
        final List<String> valid = new ArrayList<String>();
        for(final String result : results)
        {
            if(JsonRequestUtils.checkEntityAccess(this.context, result))
            {
                valid.add(result);
            }
        }
        return valid.toArray(new String[valid.size()]);
    }

    /**
     * A key/type pair read either from a table row or from a feature; value equality lets a
     * HashSet merge repeats.
     */
    private static final class Comp
    {
        final Object Key;
        final Object Type;

        public Comp(final Object key, final Object type)
        {
            this.Key = key;
            this.Type = type;
        }

        /**
         * Combines both fields with the usual 31 multiplier, where a null field counts as 0;
         * Comp(null, null) hashes to 31 * 31 = 961.
         */
        @Override
        public int hashCode()
        {
            int result = 1;
            result = 31 * result + ((this.Key == null)? 0 : this.Key.hashCode());
            result = 31 * result + ((this.Type == null)? 0 : this.Type.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj)
        {
            if(this == obj)
                return true;
            if(obj == null)
                return false;
            if(getClass() != obj.getClass())
                return false;
            final Comp other = (Comp)obj;
            if(this.Key == null)
            {
                if(other.Key != null)
                    return false;
            }
            else if(!this.Key.equals(other.Key))
                return false;
            if(this.Type == null)
            {
                if(other.Type != null)
                    return false;
            }
            else if(!this.Type.equals(other.Type))
                return false;
            return true;
        }
    }
}
