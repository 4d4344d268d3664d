package com.norbero.weave.authority.request.send;

import com.norbero.server.processor.json.JsonRequestProcessor;
import com.norbero.server.processor.json.JsonRequestUtils;
import com.norbero.weave.authority.request.operations.SendOperation;
import com.norbero.weave.authority.request.operations.SendOperationFactory;

import java.io.IOException;

import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles a bulk correspondence request for the authority.  It invokes the ToAuthority mechanism,
 * which stores the commands for the authority.
 *
 */
public class BulkCorrespondenceRequestProcessor extends JsonRequestProcessor
  {
  /** The class logger */
  private final Logger LOG = LoggerFactory.getLogger(BulkCorrespondenceRequestProcessor.class);
  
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
  public BulkCorrespondenceRequestProcessor(final BundleContext context,
                                            final ToAuthority toAuthority,
                                            final SendOperationFactory operationFactory)
    {
    super(context);

    this.operationFactory = operationFactory;
    authority = toAuthority;
    }
  
  /**
   * Needs exactly one entity; zero or several give an "invalid request" error before "document" is
   * read.
   */
  @Override
  protected Object execute(final Context context) throws JSONException,
                                                         ServletException,
                                                         IOException
    {
    LOG.debug("Authority Bulk Correspondence Request");

    // Get the JSON data associated with the request
    final JSONObject requestData = context.getRequestData();

    // Get the entity names corresponding to the selected texts
    final String[] entities = JsonRequestUtils.getEntities(this.context, requestData);
    
    // This operation must be performed on only one entity.
    if ((entities != null) && (entities.length == 1))
      {
      // getString throws JSONException when "document" is missing, so the request fails instead of
      // getting an error object.
      final String document     = requestData.getString("document");
      // A missing sessionId becomes 0, which is still used to work out the client id.
      final int    sessionId    = requestData.optInt("sessionId", 0);
      
      // As we are only target one selection at a time, an entity will always exist
      final SendOperation send = operationFactory.createBulkCorrespondence(entities[0], document);
      // A false return means storing the commands failed; success returns null so no body is sent.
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
    else
      {
      return JsonRequestUtils.createError("The operation failed", "invalid request");
      }
    }
  }
