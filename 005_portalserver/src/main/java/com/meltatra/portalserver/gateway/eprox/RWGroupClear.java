package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.server.HTTPSConnectionManager;

import java.net.Socket;

/**
 * RWGroupClear -- a connection that is not netlet: its bytes, from the
 * first one on, are relayed to the gateway's own HTTPS listener
 * (HTTPSConnectionManager.rProxyPort on this host) and back.
 */
class RWGroupClear extends RWGroupCrypt {

    /**
     * No cipher, so RWGroupCrypt copies the raw bytes both ways.
     */
    public RWGroupClear(Socket fromSock, Integer logId) {
	super(fromSock, null);
	// On a failed connect the client socket is already closed.
	if (connect("127.0.0.1", HTTPSConnectionManager.rProxyPort)) {
	    relay();
	}
    }
}
