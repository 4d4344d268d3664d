package com.norbero.weave.authority.request.send;

import com.norbero.server.datasource.IDataSource;
import com.norbero.server.processor.json.JsonRequestProcessor;
import com.norbero.server.processor.json.JsonRequestUtils;
import com.norbero.server.selection.ISelectionManager;
import com.norbero.server.selection.transfer.KeyTranslator;
import com.norbero.weave.authority.AuthorityConfiguration;
import com.norbero.weave.authority.request.operations.impl.FilterUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the bulk updating of authority records.
 * 
 * It writes the ids of the selected authority records to a file in the configured bulk update directory.
 *
 */
public class BulkUpdateRequestProcessor extends JsonRequestProcessor
  {
  /** The class logger */
  private static final Logger LOG = LoggerFactory.getLogger(BulkUpdateRequestProcessor.class);
  
  /** The selection manager to collect client selections from */
  private final ISelectionManager                  selectionManager;
  
  /** The authority configuration */
  private final AuthorityConfiguration                           config;
  
  /** The datasource */ 
  private final IDataSource                             dataSource;
  
  /**
   * Creates the processor
   * 
   * @param context          the current request context
   * @param configuration    the authority configuration
   * @param selectionManager the selection manager to collect authority users from
   * @param dataSource the datasource to be used
   */
  public BulkUpdateRequestProcessor(final BundleContext context,
                                    final AuthorityConfiguration configuration,
                                    final ISelectionManager selectionManager,
                                    final IDataSource dataSource)
    {
    super(context);

    this.config = configuration;
    this.selectionManager = selectionManager;
    this.dataSource = dataSource;
    }
  
  /**
   * Writes the translated authority ids to a file instead of queueing commands; each failure step
   * gets its own error object.
   */
  @Override
  protected Object execute(final Context context) throws JSONException,
                                                         ServletException,
                                                         IOException
    {
    LOG.debug("Authority Bulk Request");

    // Get the JSON data associated with the request
    final JSONObject requestData = context.getRequestData();

    // Get the entity names corresponding to the selected texts
    final String[] entities = JsonRequestUtils.getEntities(this.context, requestData);
    
    // This operation must be performed on only one entity.
    if ((entities != null) && (entities.length == 1))
      {
      // As we are only target one selection at a time, an entity will always exist
      final String entity = entities[0];
      
      // Let's see if we have been asked to do something
      final Collection<String> selection = this.selectionManager.collect(entity);
      // An empty selection is reported as a client error, not a configuration error.
      if (selection.size() > 0)
        {
        // Get the module that contains details of the entity to authority mapping
        final AuthorityConfiguration.Module module = this.config.getModule("PR");
        if (module != null)
          {
          // Get the mapping of entity to authority key
          final String key = module.getKey();
          
          // If there is no key, set userIds to the selected entity values
          // Otherwise, translate them to authority user identifiers
          final Collection<String> userIds;
          if (key == null)
            {
            userIds = selection;
            }
          else
            {
            final KeyTranslator trans = new KeyTranslator(this.context);
            userIds = trans.fromSelection(entity, 
                                          selection, 
                                          key, 
                                          null); 
            }
          
          // Filter to only those users that the authority is aware of
          final Collection<String> authorityIds = FilterUtils.toAuthority(this.context, module, userIds);
          
          // No matching ids is treated as a configuration problem, since the key mapping or filter
          // removed everything.
          if (authorityIds.size() > 0)
            {
            // Reads the request data again from the context; it is used only for the optional
            // filename.
            final BulkUpdater bu = new BulkUpdater(context.getRequestData());
            
            // If the bulk update is ok, just return a null. 
            // Otherwise
            // Let the user know there was a problem.
            if (bu.write(authorityIds))
              {
              // Return a null to indicate to the requester that no response to the update is required
              return null;
              }
            else
              {
              return JsonRequestUtils.createError("Invalid server configuration. The Authority component for Weave has not been configured correctly.",
                                                  "server error");
              }
            }
          else
            {
            LOG.warn("The mapping of entity {} to {} has returned no ids", entity, key);
            
            return JsonRequestUtils.createError("Invalid server configuration. The authority component for Weave has not been configured correctly",
                                                "server error");
            }
          }
        else
          {
          LOG.warn("No Authority mapping for module '{}' to entity", 
                   "PR");
          
          return JsonRequestUtils.createError("Invalid server configuration. The authority component for Weave has not been configured correctly",
                                                                 "server error");
          }
        }
      else
        {
        return JsonRequestUtils.createError("No entities selected", "invalid request");
        }
      }
    else
      {
      return JsonRequestUtils.createError("The operation failed", "invalid request");
      }
    }
  
  /**
   * Writes authority record ids to the bulk update file
   */
  private class BulkUpdater
    {
    /** The json request data containing details of the request */
    private final JSONObject requestData;
    
    /**
     * Creates the updater
     * 
     * @param requestData the json request data containing details of the request
     */
    public BulkUpdater(final JSONObject requestData)
      {
      this.requestData = requestData;
      }

    /**
     * Writes the details of records to the bulk update file
     * 
     * @param ids the authority record ids
     * 
     * @return <code>true</code> if the update was successful.
     */
    public boolean write(final Collection<String> ids)
      {
      // We have to have a directory ...
      final String dir = getDirectory(this.requestData);
      if (dir != null)
        {
        // And a filename to write to ...
        final String file = getFilename(this.requestData);
        if (file != null)
          {
          // And write the record ...
          if (write(dir, file, ids))
            {
            // Indicate success
            return true;
            }
          }
        }
      
      // Indicate failure
      return false;
      }
    
    /**
     * Gets the directory that the bulk update file should be written to from the authority configuration
     * 
     * @param requestData the data provided by the client to manage the update
     * 
     * @return the directory to write the file to (may be null)
     */
    private String getDirectory(final JSONObject requestData) 
      {
      // The request data is not consulted here; the directory comes only from configuration and
      // the data source.
      return config.getBulkUpdateDirectory(dataSource);
      }
    
    /**
     * Get the filename to write the update authority ids to using the following lookups:
     * - Get the 'filename' parameter from the requestData
     * - Get the bulk update filename from the authority configuration
     * 
     * Only the name part of the filename is used.
     * 
     * @param requestData the data provided by the client to manage the updaters
     * 
     * @return the name of the file to write to
     */
    private String getFilename(final JSONObject requestData) 
      {
      // Check the requestData for a filename
      String filename = requestData.optString("filename", null);
      
      // A client-supplied filename takes priority over the configured one.
      if (filename == null)
        {
        filename = config.getBulkUpdateFilename();
        }
      
      if (filename != null)
        {
        final File f = new File(filename);
        // Keeping only the name part limits the file to the configured directory, so "a/b/c.txt"
        // becomes "c.txt".
        return f.getName();
        }
      
      LOG.error("Unable to determine bulk update filename");
      
      return null;
      }
    
    /**
     * Saves the authority record ids to the supplied file
     * 
     * @param dir       the name of the directory to write to (it must exist and be a directory)
     * @param file      the name of the file to write to
     * @param authorityIds the authority ids to store
     * 
     * @return <code>true</code> if the record ids have been written
     */
    private boolean write(final String dir, 
                          final String file, 
                          final Collection<String> authorityIds)
      {
      final File d = new File(dir);
      // The directory is not created; a missing directory fails with a warning.
      if (d.exists() && d.isDirectory())
        {
        try
          {
          final File f = new File(d, file);
          
          
          // FileOutputStream without append overwrites any existing file of that name.
          final PrintWriter pw = new PrintWriter(new FileOutputStream(f));
          try
            {
            final Iterator<String> iter = authorityIds.iterator();
            while (iter.hasNext())
              {
              // One id per line using the platform line separator. PrintWriter suppresses write
              // errors, so they are read back with checkError, which flushes first.
              pw.println(iter.next());
              }
            
            return !pw.checkError();
            }
          finally
            {
            // Closing in finally releases the file even if iteration throws.
            pw.close();
            }
          }
        catch (final IOException ioex)
          {
          LOG.error("Unable to create bulk update file at " + dir,
                    ioex);
          }
        }
      else
        {
        LOG.warn("Bulk update directory, {}, doesn't exist or isn't a directory",
                 dir);
        }
      
      return false;
      }
    }
  }
