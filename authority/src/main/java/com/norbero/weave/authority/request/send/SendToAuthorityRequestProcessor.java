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
 * Processes a send to authority request
 * 
 */
public class SendToAuthorityRequestProcessor extends JsonRequestProcessor
  {
  /** The class logger */
  private final Logger LOG = LoggerFactory.getLogger(SendToAuthorityRequestProcessor.class);
  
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
  public SendToAuthorityRequestProcessor(final BundleContext context,
                                         final ToAuthority toAuthority,
                                         final SendOperationFactory operationFactory)
    {
    super(context);

    this.operationFactory = operationFactory;
    authority = toAuthority;
    }
  
  @Override
  protected Object execute(final Context context) throws JSONException,
                                                         ServletException,
                                                         IOException
    {
    LOG.debug("Authority Send To Authority Request");

    // Get the entity names corresponding to the selected texts
    final String[] entities = JsonRequestUtils.getEntities(this.context, context.getRequestData());
    
    // This operation must be performed on only one entity.
    if ((entities != null) && (entities.length == 1))
      {
      // A missing sessionId becomes 0, which still feeds the client id.
      final int    sessionId = context.getRequestData().optInt("sessionId", 0);
      
      // As we are only target one selection at a time, an entity will always exist
      final SendOperation send = this.operationFactory.createSendToAuthority(entities[0]);
      // Success returns null; a failure only says "unknown" because details are only logged.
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
