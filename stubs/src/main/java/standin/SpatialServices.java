// Stand-in for the host spatial server's geometry, extent and spatial operation services (not
// served), working on the stand-in feature store with JTS.
package standin;

import com.norbero.server.map.IEnvelope;
import com.norbero.server.progress.ProgressMeter;
import com.norbero.server.spatial.IEntityExtentProvider;
import com.norbero.server.spatial.IEntityGeometryProvider;
import com.norbero.server.spatial.IGeometryResult;
import com.norbero.server.spatial.ISpatialMapping;
import com.norbero.server.spatial.operator.ISpatialOperation;
import com.norbero.server.spatial.operator.ISpatialOperationFactory;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.geotools.data.DataStore;

public class SpatialServices implements IEntityGeometryProvider, IEntityExtentProvider, ISpatialOperationFactory
{
    @Override
    public IGeometryResult getGeometry(String entity, Collection<Object> ids, ProgressMeter meter) throws IOException
    {
        List<Geometry> geometries = new ArrayList<Geometry>();
        for (FeatureStore.Item feature : FeatureStore.current().require(entity).select(ids))
        {
            geometries.add(feature.getGeometry());
        }
        Geometry union = new GeometryFactory().buildGeometry(geometries).union();
        return () -> union;
    }

    @Override
    public IEnvelope getExtent(String entity, Collection<Object> ids, ProgressMeter meter) throws IOException
    {
        Envelope envelope = new Envelope();
        for (FeatureStore.Item feature : FeatureStore.current().require(entity).select(ids))
        {
            envelope.expandToInclude(feature.getGeometry().getEnvelopeInternal());
        }
        return new Extent(envelope);
    }

    /** The features that touch or overlap the geometry without lying inside it. */
    @Override
    public ISpatialOperation neighbour(Geometry geometry, ProgressMeter meter)
    {
        return new ISpatialOperation()
        {
            private final Collection<String> selection = new LinkedHashSet<String>();

            @Override
            public void process(DataStore dataStore, ISpatialMapping mapping, ProgressMeter meter)
            {
                for (FeatureStore.Item feature : ((FeatureStore) dataStore).features(mapping.getTypeName()))
                {
                    if (geometry.intersects(feature.getGeometry()) && !geometry.covers(feature.getGeometry()))
                    {
                        selection.add(feature.getId());
                    }
                }
            }

            @Override
            public Collection<String> getSelection()
            {
                return new ArrayList<String>(selection);
            }
        };
    }

    /** The bounds of an extent. */
    public static class Extent implements IEnvelope
    {
        private final Envelope envelope;

        Extent(Envelope envelope)
        {
            this.envelope = envelope;
        }

        public double getMinX()
        {
            return envelope.getMinX();
        }

        public double getMinY()
        {
            return envelope.getMinY();
        }

        public double getMaxX()
        {
            return envelope.getMaxX();
        }

        public double getMaxY()
        {
            return envelope.getMaxY();
        }
    }
}
