package com.meltatra.portalserver.gateway.connectionhandler;

/**
 * Retriever -- fetches a request's target from its server.
 */
public interface Retriever {

    /**
     * The server's response; null when the server cannot be reached.
     */
    Response getResponse(Request req, String host, Integer logId);

    /** As getResponse, sending postBody as the request's body. */
    Response getResponse2(Request req, String host, Integer logId,
	byte[] postBody);
}
