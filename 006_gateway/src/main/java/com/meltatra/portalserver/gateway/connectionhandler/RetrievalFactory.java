package com.meltatra.portalserver.gateway.connectionhandler;

/**
 * RetrievalFactory -- the Retriever of a protocol (http or https).
 */
public class RetrievalFactory {

    public static Retriever getRetriever(String protocol) {
	if ("http".equalsIgnoreCase(protocol)) {
	    return new HTTPRetriever(false);
	}
	if ("https".equalsIgnoreCase(protocol)) {
	    return new HTTPRetriever(true);
	}
	return null;
    }

    /**
     * The Retriever for the next-tier HTTP proxy: the target URL goes in
     * the object, so it is an ordinary request to the proxy.
     */
    public static Retriever getRetriever2(String protocol) {
	return getRetriever(protocol);
    }
}
