package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.econnection.ESessionMsg;
import com.meltatra.portalserver.gateway.econnection.ProxyMsgConstants;
import com.meltatra.portalserver.gateway.econnection.RC5Cipher;
import com.meltatra.portalserver.gateway.econnection.SessionKey;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * RWGroupForward -- hands a netlet connection on to the netlet proxy: it
 * opens host:port, sends the preamble and the session message there, and
 * then copies the rest of the client's stream (proxy message and data
 * frames, still encrypted) both ways.
 */
class RWGroupForward extends RWGroupCrypt {

    public RWGroupForward(java.net.Socket fromSock, RC5Cipher rc5c,
	String host, int port, String sid) {
	// A null cipher: the client's frames are copied still encrypted and are not decrypted here.
	super(fromSock, null);
	if (!connect(host, port)) {
	    return;
	}
	try {
	    DataOutputStream out = new DataOutputStream(toSock.getOutputStream());
	    // The preamble ID goes first, then the session message. relay starts only after both are
	    // written, so client data never comes ahead of them.
	    new ESessionMsg(ProxyMsgConstants.EPROX_ID.getBytes()).writeMsg(out);
	    // The session message is encrypted under its own fixed key, not under the tunnel's cipher.
	    SessionRequest req = new SessionRequest(new RC5Cipher(
		"RC5", new SessionKey("SN1.0SN1.0SN1.0S".getBytes())));
	    req.sessionID = sid;
	    req.writeMsg(out);
	} catch (IOException ioe) {
	    stop();
	    return;
	}
	relay();
    }
}
