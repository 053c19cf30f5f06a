package com.meltatra.portalserver.gateway.server;

import com.meltatra.portalserver.gateway.connectionhandler.HTTPSession;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWThreadPool;

import java.net.Socket;

/**
 * HTTPConnectionManager -- the web side of the gateway for one connection.
 * processConnection hands the connection to a worker thread, which serves
 * it with acceptConnection.
 */
public class HTTPConnectionManager {

    private String name = "HTTPConnectionManager";

    public HTTPConnectionManager() {
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public void processConnection(final Socket s, final Integer logId,
	final String clientIP) {
	try {
	    GWThreadPool.run(new Runnable() {
		public void run() {
		    acceptConnection(s, logId, clientIP);
		}
	    });
	} catch (InterruptedException ie) {
	    GWDebug.debug.error(getName() + ": cannot serve " + s, ie);
	}
    }

    /**
     * Serves the connection on this thread: its one request is answered
     * (connectionhandler.HTTPSession), then the connection is closed.
     */
    public void acceptConnection(Socket s, Integer logId, String clientIP) {
	HTTPSession session = new HTTPSession(s, logId, clientIP);
	try {
	    session.processNextRequest();
	} catch (RuntimeException e) {
	    GWDebug.debug.error(getName() + ": request failed", e);
	} finally {
	    session.close();
	}
    }
}
