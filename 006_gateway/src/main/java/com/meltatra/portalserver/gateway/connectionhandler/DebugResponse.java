package com.meltatra.portalserver.gateway.connectionhandler;

/**
 * DebugResponse -- debug data for the debug applet (properties text).
 */
public class DebugResponse extends Response {

    public DebugResponse(String body) {
	// The whole body is sent as plain text.
	setContent("text/plain", body);
    }
}
