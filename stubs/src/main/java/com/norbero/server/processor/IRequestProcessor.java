// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.processor;

import java.io.IOException;

import javax.servlet.ServletException;

import org.json.JSONObject;

/**
 * A client request handler, registered with the properties request.format and request.id. The
 * host hands it the request data and sends its result back as JSON.
 */
public interface IRequestProcessor
{
    Object process(JSONObject requestData) throws ServletException, IOException;
}
