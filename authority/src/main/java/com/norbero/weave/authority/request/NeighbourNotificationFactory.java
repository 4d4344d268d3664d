/*
 * Prepares the start of a neighbour notification for a set of subject features of one entity. It
 * saves the subject ids, and the formatted account when given, in the current user's
 * medium-durability storage under the "authority" node, gets the subjects' geometry, finds
 * neighbours with a spatial neighbour operation if the caller supplied none, replaces the entity's
 * selection with those neighbours and loads the letter list using SQL held in the configuration.
 * The results are returned together as a NeighbourNotificationInitiation; each caught failure is
 * logged and yields null.
 */
package com.norbero.weave.authority.request;

import com.norbero.server.datasource.IDataSource;
import com.norbero.server.map.IEnvelope;
import com.norbero.server.progress.ProgressMeter;
import com.norbero.server.selection.ISelectionManager;
import com.norbero.server.selection.Operator;
import com.norbero.server.spatial.IEntityExtentProvider;
import com.norbero.server.spatial.IEntityGeometryProvider;
import com.norbero.server.spatial.IGeometryResult;
import com.norbero.server.spatial.ISpatialMapping;
import com.norbero.server.spatial.operator.ISpatialOperation;
import com.norbero.server.spatial.operator.ISpatialOperationFactory;
import com.norbero.server.spatial.utils.EntityIterator;
import com.norbero.server.spatial.utils.IEntityIteration;
import com.norbero.server.user.Storage;
import com.norbero.server.user.User;
import com.norbero.server.user.UserHolder;
import com.norbero.weave.authority.Activator;
import com.norbero.weave.authority.AuthorityConfiguration;
import com.vividsolutions.jts.geom.Geometry;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.geotools.data.DataStore;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NeighbourNotificationFactory
{
   private static final Logger LOG = LoggerFactory.getLogger(NeighbourNotificationFactory.class);

   /**
    * Used only to build the EntityIterator that walks the entity's data stores.
    */
   private final BundleContext context;
   private final AuthorityConfiguration configuration;
   /**
    * Supplies one connection per letter query, closed after use.
    */
   private final IDataSource dataSource;
   private final ISelectionManager selectionManager;
      
   public NeighbourNotificationFactory(BundleContext context, AuthorityConfiguration configuration, IDataSource dataSource, ISelectionManager selectionManager)
   {
      this.context = context;
      this.configuration = configuration;
      this.dataSource = dataSource;
      this.selectionManager = selectionManager;
   }
   
   /**
    * fmt_acc is optional: when present it is stored, it narrows the letter query and it sets the
    * initiation's link flag to true.
    */
   public NeighbourNotificationInitiation createNeighbourNotificationInitiation(String entity, Collection<String> subjectSelection, Collection<String> neighbourSelection, String fmt_acc)
   {
      LOG.debug("Creating neighbour notification for {}", entity);
      
      IEntityGeometryProvider entityGeometryProvider = Activator.getDefault().getEntityGeometryProvider();      
      IEntityExtentProvider entityExtentProvider = Activator.getDefault().getEntityExtentProvider();
      
      // Both providers come from the bundle's Activator; if either is missing nothing is stored
      // and null is returned.
      if (entityGeometryProvider == null || entityExtentProvider == null)
      {
         LOG.error("Unable to locate extent or geometry provider");
         return null;
      }
      else
      {
         try
         {
            // The subject list is saved and flushed before any spatial work, so it stays stored
            // even if a later step fails and null is returned.
            User user = UserHolder.getUser();
            Storage storage = user.getStorage(User.StorageDurability.Medium);
            storage = storage.node("authority");
            storage.put("subject", new ArrayList<String>(subjectSelection));
            if (fmt_acc != null)
               storage.put("fmt_acc", fmt_acc);
            storage.flush();
            
            // The ids are copied into a Collection<Object> because that is the element type the
            // geometry provider accepts.
            Collection<Object> subjectIds = new ArrayList<Object>(subjectSelection);
            IGeometryResult subjectResult = entityGeometryProvider.getGeometry(entity, subjectIds, null);
            
            // A null or empty neighbour selection means neighbours must be computed: the neighbour
            // operation is built from the subjects' geometry, fed each data store of the entity
            // through EntityIterator, and its accumulated selection then replaces the parameter.
            if (neighbourSelection == null || neighbourSelection.size() == 0)
            {
               ISpatialOperationFactory spatialOperationFactory = Activator.getDefault().getSpatialOperationFactory();
               final ISpatialOperation spatialOp = spatialOperationFactory.neighbour(subjectResult.getGeometry(), null);
               
               IEntityIteration entityIteration = new IEntityIteration()
               {
                  // Each data store and mapping the iterator visits goes to the same spatial
                  // operation, so results from all stores collect in one selection.
                  public void onEntity(String entity, ISpatialMapping mapping, DataStore dataStore, ProgressMeter meter) throws IOException
                  {
                     spatialOp.process(dataStore, mapping, meter);
                  }            
               };
               
               EntityIterator entityIterator = new EntityIterator(context);
               entityIterator.iterate(entity, entityIteration, null);
               
               neighbourSelection = spatialOp.getSelection();
            }
            
            // The entity's current selection is replaced, not extended, and the count returned
            // here becomes the size reported to the caller.
            int size = selectionManager.update(entity, Operator.REPLACE, neighbourSelection);
            
            SelectionResult selectionResult = new SelectionResult(entity, size);
            
            Collection<Object> neighbourIds = new ArrayList<Object>(neighbourSelection);
            // The extent is requested only when the selection has members; with zero members the
            // envelope is null.
            IEnvelope env = size > 0 ? entityExtentProvider.getExtent(entity, neighbourIds, null) : null;         
   
            // A SQLException from the letter query returns null even though the selection has
            // already been replaced.
            List<Letter> documents = getDocuments(fmt_acc);         
            return new NeighbourNotificationInitiation(documents, subjectResult.getGeometry(), env, selectionResult, fmt_acc != null);  
         }
         catch (Storage.BackingStoreException e)
         {
            LOG.error("Unable to store Authority subject list");
            return null;
         }
         catch (IOException e)
         {
            LOG.error("Unable to update selection");
            return null;
         }
         catch (SQLException e)
         {
            LOG.error("Unable to load Authority letter list");
            return null;
         }
      }      
   }
   
   
   /**
    * Runs the all-letters query when there is no account, otherwise the filtered query with the
    * application type bound as its only parameter; each row gives a letter type and description,
    * and the list is sorted by Letter's natural ordering before it is returned.
    */
   private List<Letter> getDocuments(String fmt_acc) throws SQLException
   {
      String applicationType = extractApplicationType(fmt_acc);
      
      String sql = applicationType == null ? configuration.getAllLettersSql() : configuration.getLettersSql();
      LOG.debug("Loading Authority Letter list with {}", sql);
      
      Connection connection = dataSource.getConnection();      
      try
      {
         List<Letter> documents = new ArrayList<Letter>();
         
         PreparedStatement ps = connection.prepareStatement(sql);
         try
         {
            if (applicationType != null)
            {
               ps.setObject(1, applicationType);
            }
            
            ResultSet rs = ps.executeQuery();
            try
            {
               while (rs.next())
               {
                  String type = rs.getString(1);
                  String description = rs.getString(2);
                  documents.add(new Letter(type, description));
               }
               
               LOG.debug("Loaded {} Authority Letters", documents.size());
            }
            finally
            {
               rs.close();
            }
         }
         finally
         {
            ps.close();
         }
         
         Collections.sort(documents);
         
         return documents;
      }
      finally
      {
         // The connection is closed whether or not preparing or running the query throws.
         connection.close();
      }
   }
   
   
   /**
    * Takes the first three characters of the account and strips leading zeros, e.g. "007123" gives
    * "007" and then "7"; "000" leaves an empty string, which still selects the filtered query. An
    * account shorter than three characters throws StringIndexOutOfBoundsException, which the
    * caller does not catch.
    */
   private String extractApplicationType(String fmt_acc)
   {
      if (fmt_acc != null)
      {
         String s = fmt_acc.substring(0, 3);
         while (s.length() > 0 && s.charAt(0) == '0')
         {
            s = s.substring(1);
         }
         
         return s;
      }
      else
      {
         return null;
      }
   }
   
   /**
    * Holds what createNeighbourNotificationInitiation produced; the envelope is null when no
    * neighbours were selected, and link is true only when an account was supplied.
    */
   public static class NeighbourNotificationInitiation
   {
      private final List<Letter> documents;
      private final Geometry geometry;
      private final IEnvelope envelope;
      private final SelectionResult selectionResult;
      private final boolean link;
      
      NeighbourNotificationInitiation(List<Letter> documents, Geometry geometry, IEnvelope envelope, SelectionResult selectionResult, boolean link) throws SQLException
      {
         this.documents = documents;
         this.geometry = geometry;
         this.envelope = envelope;
         this.selectionResult = selectionResult;
         this.link = link;
      }
      
      public List<Letter> getDocuments()
      {
         return documents;
      }
      
      public Geometry getGeometry()
      {
         return geometry;
      }
      
      public IEnvelope getEnvelope()
      {
         return envelope;
      }
      
      public SelectionResult getSelection()
      {
         return selectionResult;
      }
      
      public boolean getLink()
      {
         return link;
      }
   }
   
   /**
    * Pairs the entity name with the member count the selection manager reported after the replace.
    */
   public static class SelectionResult
   {
      private final String entity;
      private final int size;
      
      public SelectionResult(String entity, int size)
      {
         this.entity = entity;
         this.size = size;
      }
      
      public String getEntity()
      {
         return entity;
      }
      
      public int getSize()
      {
         return size;
      }
   }
}
