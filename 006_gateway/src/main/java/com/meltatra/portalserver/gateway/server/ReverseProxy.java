package com.meltatra.portalserver.gateway.server;

/**
 * ReverseProxy -- starts the gateway's HTTPS listener on its own thread.
 */
public class ReverseProxy {

    public ReverseProxy() {
	final HTTPSConnectionManager m = new HTTPSConnectionManager();
	m.setName("RProxy");
	new Thread(new Runnable() {
	    public void run() {
		m.listen();
	    }
	}, "RProxy").start();
    }
}
