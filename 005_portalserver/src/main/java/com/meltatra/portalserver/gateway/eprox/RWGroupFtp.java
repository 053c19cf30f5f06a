package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.econnection.ProxyCipherMsg;
import com.meltatra.portalserver.gateway.econnection.RC5Cipher;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * RWGroupFtp -- a netlet FTP data connection: the client names the data
 * peer in a second proxy message, then the tunnel works as RWGroupCrypt.
 */
class RWGroupFtp extends RWGroupCrypt {

    public RWGroupFtp(Socket fromSock, RC5Cipher rc5c,
	SessionAuthenticator auth, SessionRequest sessId) {
	super(fromSock, rc5c);
	// Read with the tunnel's cipher before any relay starts. This message names the data peer.
	ProxyCipherMsg peer = new ProxyCipherMsg(rc5c);
	try {
	    // A non-zero result or an I/O error closes the client socket without connecting anywhere.
	    if (peer.readMsg(new DataInputStream(fromSock.getInputStream())) != 0) {
		stop();
		return;
	    }
	} catch (IOException ioe) {
	    stop();
	    return;
	}
	if (connect(peer.getHostName(), peer.getDstPort())) {
	    relay();
	}
    }
}
