// Stand-in for the host spatial server's feature store (not served): entities held in memory,
// loaded from a sample file.
package standin;

import com.norbero.server.selection.SelectionBuilder;
import com.norbero.server.spatial.ISpatialMapping;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataStore;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opengis.feature.Feature;
import org.opengis.feature.Property;

/**
 * The features of every entity the host serves. The file is a JSON object whose "entities" array
 * holds {name, typeName, key, features}; each feature is an object of attribute values with its
 * WKT geometry under "geometry".
 */
public class FeatureStore implements DataStore
{
    private static volatile FeatureStore current = new FeatureStore(new JSONArray());

    private final Map<String, Entity> entities = new HashMap<String, Entity>();

    FeatureStore(JSONArray entities)
    {
        for (int i = 0; i < entities.length(); i++)
        {
            Entity entity = new Entity(entities.getJSONObject(i));
            this.entities.put(entity.name, entity);
        }
    }

    /** The store that the host serves. */
    public static FeatureStore current()
    {
        return current;
    }

    static void load(Path file) throws IOException
    {
        current = new FeatureStore(new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getJSONArray("entities"));
    }

    /** The entity of that name, or null when the host does not serve it. */
    public Entity getMapping(String entity)
    {
        return entities.get(entity);
    }

    public Entity require(String entity) throws IOException
    {
        Entity mapping = entities.get(entity);
        if (mapping == null)
        {
            throw new IOException("Unknown entity " + entity);
        }
        return mapping;
    }

    /** The features stored under a feature type. */
    public List<Item> features(String typeName)
    {
        List<Item> features = new ArrayList<Item>();
        for (Entity entity : entities.values())
        {
            if (entity.typeName.equals(typeName))
            {
                features.addAll(entity.features);
            }
        }
        return features;
    }

    /** An entity: its feature type, its key attribute and its features. */
    public static class Entity implements ISpatialMapping
    {
        private final String name;
        private final String typeName;
        private final String key;
        private final List<Item> features = new ArrayList<Item>();

        Entity(JSONObject entity)
        {
            name = entity.getString("name");
            typeName = entity.getString("typeName");
            key = entity.getString("key");
            JSONArray items = entity.getJSONArray("features");
            for (int i = 0; i < items.length(); i++)
            {
                features.add(new Item(items.getJSONObject(i), key));
            }
        }

        @Override
        public String getTypeName()
        {
            return typeName;
        }

        @Override
        public String getKey()
        {
            return key;
        }

        /** The features whose key is one of the ids, of any type. */
        public List<Item> select(Collection<?> ids)
        {
            Collection<String> keys = new HashSet<String>();
            ids.forEach(new SelectionBuilder(keys)::add);
            List<Item> selected = new ArrayList<Item>();
            for (Item feature : features)
            {
                if (keys.contains(feature.getId()))
                {
                    selected.add(feature);
                }
            }
            return selected;
        }

        /** The values of attribute to of the features whose attribute from holds one of the values. */
        public Collection<String> translate(String from, Collection<String> values, String to)
        {
            Collection<String> result = new LinkedHashSet<String>();
            for (Item feature : features)
            {
                if (values != null && values.contains(feature.value(from)) && feature.value(to) != null)
                {
                    result.add(feature.value(to));
                }
            }
            return new ArrayList<String>(result);
        }
    }

    /** One feature: attribute values and a geometry. */
    public static class Item implements Feature
    {
        private final Map<String, Object> attributes;
        private final String id;
        private final Geometry geometry;

        Item(JSONObject feature, String key)
        {
            attributes = feature.toMap();
            id = String.valueOf(attributes.get(key));
            try
            {
                geometry = new WKTReader().read(feature.getString("geometry"));
            }
            catch (ParseException e)
            {
                throw new IllegalArgumentException("Invalid geometry of feature " + id, e);
            }
        }

        public String getId()
        {
            return id;
        }

        public Geometry getGeometry()
        {
            return geometry;
        }

        String value(String attribute)
        {
            Object value = attributes.get(attribute);
            return value == null ? null : String.valueOf(value);
        }

        @Override
        public Property getProperty(String name)
        {
            return attributes.containsKey(name) ? () -> attributes.get(name) : null;
        }
    }
}
