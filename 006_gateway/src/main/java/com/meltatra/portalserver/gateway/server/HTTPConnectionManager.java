package com.meltatra.portalserver.gateway.server;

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
     * Serves the connection on this thread. The request handler
     * (connectionhandler.Session) is not in yet: the connection is closed.
     */
    public void acceptConnection(Socket s, Integer logId, String clientIP) {
	try {
	    s.close();
	} catch (Exception e) {
	}
    }
}
