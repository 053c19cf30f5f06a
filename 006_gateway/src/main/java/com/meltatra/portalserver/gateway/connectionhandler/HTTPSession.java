package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;

import java.net.Socket;

/**
 * HTTPSession -- the Session of one HTTP connection: it reads the one
 * request of the connection.
 */
public class HTTPSession extends Session {

    public HTTPSession(Socket s, Integer n, String clientIP) {
	super(s, n, clientIP);
    }

    public Request getRequest() {
	try {
	    HTTPRequest req = new HTTPRequest();
	    if (req.read(_theSocket.getInputStream())) {
		_numBytesRead += req.getSize();
		return req;
	    }
	} catch (Exception e) {
	    GWDebug.debug.message("HTTPSession: cannot read the request", e);
	}
	return null;
    }
}
