package com.norbero.weave.authority.request.send;

import com.norbero.server.processor.json.JsonRequestProcessor;
import com.norbero.server.processor.json.JsonRequestUtils;
import com.norbero.server.selection.ISelectionManager;
import com.norbero.weave.authority.request.NeighbourNotificationFactory;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;

import org.json.JSONException;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class starts a neighbour notification for the selected authority users and returns
 * the initiation response created by the neighbour notification factory.
 * 
 */
public class StartNeighbourNotificationRequestProcessor extends JsonRequestProcessor
  {
  /** The class logger */
  private final Logger                                   LOG = LoggerFactory.getLogger(StartNeighbourNotificationRequestProcessor.class);
  
  /** The selection manager to collect client selections from */
  private final ISelectionManager                  selectionManager;
  
  /** The factory for creating neighbour notification responses */
  private final NeighbourNotificationFactory             factory;
  
  /**
   * Creates the processor
   * 
   * @param context          the current request context
   * @param selectionManager the selection manager to collect authority users from
   * @param neighbourNotificationFactory the factory for creating notification dialogs
   */
  public StartNeighbourNotificationRequestProcessor(final BundleContext context,
                                               final ISelectionManager selectionManager,
                                               final NeighbourNotificationFactory neighbourNotificationFactory)
    {
    super(context);

    this.selectionManager = selectionManager;
    this.factory          = neighbourNotificationFactory;
    }
  
  /**
   * Only returns the start response; it queues no authority commands.
   */
  @Override
  protected Object execute(final Context context) throws JSONException,
                                                         ServletException,
                                                         IOException
    {
    LOG.debug("Authority Start Neighbour Notification Request");
    
    // We need a known entity
    final String[] entities = JsonRequestUtils.getEntities(this.context, context.getRequestData());
    // Requires exactly one entity so that the selection comes from a single entity.
    if ((entities != null) && (entities.length == 1))
      {
      // As we are only target one selection at a time, an entity will always exist
      final String entity = entities[0];
      
      // Collect what has been selected that requires a neighbour notification dialog
      final Collection<String> selection = this.selectionManager.collect(entity);
      
      // If we have some candidates, present a neighbour notification dialog
      if (selection.size() > 0)
        {
        // Start the notification
        return this.factory.createNeighbourNotificationInitiation(entity, 
                                                                  selection, 
                                                                  null,
                                                                  null);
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
  }
