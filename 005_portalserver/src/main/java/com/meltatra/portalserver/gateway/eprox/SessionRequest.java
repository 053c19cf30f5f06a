/*
 * Reads and writes the netlet session message. readMsg checks the header, reads the encrypted body
 * and decrypts it into sessionID. writeMsg encrypts sessionID and sends the header and body
 * together, so RWGroupForward sets sessionID before it calls writeMsg.
 */
package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.econnection.CipherMsg;
import com.meltatra.portalserver.gateway.econnection.KeyConstants;
import com.meltatra.portalserver.gateway.econnection.RC5Cipher;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * SessionRequest -- the netlet session message (opCode SESSION_MSG): the
 * encrypted body is the user's session ID.
 */
class SessionRequest extends CipherMsg implements KeyConstants {

    protected String sessionID = null;

    public SessionRequest(RC5Cipher rc5c) {
	super(VERSION, SESSION_MSG, rc5c);
    }

    public String getSessionID() {
	return sessionID;
    }

    public int readMsg(DataInputStream in) {
	// The body must be 1 to SESSION_ID_SIZE + 8 bytes, which is the same 8 spare bytes that
	// writeMsg gives the encrypt output.
	if (readHeader(in) != 0 || opCode != SESSION_MSG ||
	    msgLen <= 0 || msgLen > SESSION_ID_SIZE + 8) {
	    return -1;
	}
	byte body[] = new byte[msgLen];
	try {
	    in.readFully(body, 0, msgLen);
	} catch (IOException ioe) {
	    return -1;
	}
	// Decryption works in place on body. A negative length means failure; otherwise only the first
	// len bytes are the ID.
	int len = rc5c.decrypt(body, msgLen);
	if (len < 0) {
	    return -1;
	}
	sessionID = new String(body, 0, len);
	return 0;
    }

    /** Writes the session message for sessionID (used to forward it). */
    public int writeMsg(DataOutputStream out) {
	// The eight spare bytes let encrypt grow the body, and its result becomes msgLen. The header
	// is written only after this, so it carries that length.
	byte body[] = new byte[sessionID.length() + 8];
	System.arraycopy(sessionID.getBytes(), 0, body, 0, sessionID.length());
	msgLen = rc5c.encrypt(body, sessionID.length());
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	writeHeaderToByteArray(bos);
	bos.write(body, 0, msgLen);
	try {
	    bos.writeTo(out);
	    out.flush();
	} catch (IOException ioe) {
	    return -1;
	}
	return 0;
    }
}
