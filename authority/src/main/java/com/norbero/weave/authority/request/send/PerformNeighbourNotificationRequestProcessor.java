package com.norbero.weave.authority.request.send;

import com.norbero.server.processor.json.JsonRequestProcessor;
import com.norbero.server.processor.json.JsonRequestUtils;
import com.norbero.weave.authority.request.operations.SendOperation;
import com.norbero.weave.authority.request.operations.SendOperationFactory;

import java.io.IOException;

import javax.servlet.ServletException;

import org.json.JSONException;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles a perform neighbour notification request.  It invokes the ToAuthority mechanism,
 * which stores the commands for the authority.
 *
 */
public class PerformNeighbourNotificationRequestProcessor extends JsonRequestProcessor
  {
  /** The class logger */
  private final Logger LOG = LoggerFactory.getLogger(PerformNeighbourNotificationRequestProcessor.class);
  
  /** The operation factory */
  private final SendOperationFactory operationFactory;
  
  /** The toAuthority send coordinator */
  private final ToAuthority authority;
  
  /**
   * Creates the processor
   * 
   * @param context         the current request context
   * @param toAuthority     component allowing operations to be sent to the authority
   * @param operationFactory the operation factory
   */
  public PerformNeighbourNotificationRequestProcessor(final BundleContext context,
                                                      final ToAuthority toAuthority,
                                                      final SendOperationFactory operationFactory)
    {
    super(context);

    this.operationFactory = operationFactory;
    authority = toAuthority;
    }
  
  /**
   * Optional fields default to null for subject and neighbour, false for link and 0 for sessionId;
   * the operation decides what to emit.
   */
  @Override
  protected Object execute(final Context context) throws JSONException,
                                                         ServletException,
                                                         IOException
    {
    LOG.debug("Authority Perform Neighbour Notification Request");

    // Get the entity names corresponding to the selected texts
    final String[] entities = JsonRequestUtils.getEntities(this.context, context.getRequestData());
    
    // This operation must be performed on only one entity.
    if ((entities != null) && (entities.length == 1))
      {
      // As we are only target one selection at a time, an entity will always exist
      final String entity = entities[0];
      final int    sessionId = context.getRequestData().optInt("sessionId", 0);
      final String subject   = context.getRequestData().optString("subject", null);
      final String neighbour = context.getRequestData().optString("neighbour", null);
      final boolean link      = context.getRequestData().optBoolean("link", false);
      
      // The subject and fmt_acc values used by the operation come from storage set at start, not
      // from this request.
      final SendOperation send = this.operationFactory.createPerformNeighbourNotification(entity,
                                                                                        subject, 
                                                                                        neighbour,
                                                                                        link);
      
      // False means storing the commands failed; success returns null so no body is sent.
      if (this.authority.process(sessionId, send))
        {
        // Return a null to indicate to the requester that no response to the update is required
        return null;
        }
      else
        {
        return JsonRequestUtils.createError("The operation failed", "unknown");
        }
      }
    
    return JsonRequestUtils.createError("The operation failed", "invalid request");
    }
  }
