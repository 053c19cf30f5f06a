package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.econnection.DataCipherMsg;
import com.meltatra.portalserver.gateway.econnection.RC5Cipher;
import com.meltatra.portalserver.gwutils.GWDebug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * RWGroupCrypt -- a netlet tunnel: DataCipherMsg frames from the client
 * become plain bytes to the target host:port, and the target's bytes go
 * back as DataCipherMsg frames. Without a cipher the bytes are copied as
 * they are. One thread per direction; when either side ends, both sockets
 * are closed.
 */
class RWGroupCrypt {

    protected Socket fromSock;
    protected Socket toSock;
    protected RC5Cipher rc5c;
    /**
     * Volatile because the relay threads set it while the manager reads it under a different lock.
     */
    protected volatile boolean done = false;

    /**
     * Does not connect. Subclasses may read or send extra messages before calling connect and
     * relay.
     */
    protected RWGroupCrypt(Socket fromSock, RC5Cipher rc5c) {
	this.fromSock = fromSock;
	this.rc5c = rc5c;
    }

    public RWGroupCrypt(Socket fromSock, RC5Cipher rc5c, int srcPort,
	int dstPort, String host, SessionAuthenticator auth,
	SessionRequest sessId) {
	this(fromSock, rc5c);
	if (connect(host, dstPort)) {
	    relay();
	}
    }

    protected boolean connect(String host, int port) {
	try {
	    toSock = new Socket(host, port);
	    // Small interactive frames go out at once instead of being delayed.
	    toSock.setTcpNoDelay(true);
	    return true;
	} catch (IOException ioe) {
	    GWDebug.debug.message(
		"RWGroupCrypt cannot connect to " + host + ":" + port, ioe);
	    // A failed connect also closes the client socket.
	    stop();
	    return false;
	}
    }

    /** Starts one thread per direction. */
    protected void relay() {
	// Each thread calls stop when its direction ends. Closing both sockets unblocks the other
	// thread's read.
	new Thread(new Runnable() {
	    public void run() { fromClient(); stop(); }
	}, "netlet-in " + toSock).start();
	new Thread(new Runnable() {
	    public void run() { toClient(); stop(); }
	}, "netlet-out " + toSock).start();
    }

    /** Client frames to the target (without a cipher: raw bytes). */
    protected void fromClient() {
	try {
	    if (rc5c == null) {
		copy(fromSock.getInputStream(), toSock.getOutputStream());
		return;
	    }
	    DataInputStream in = new DataInputStream(fromSock.getInputStream());
	    OutputStream out = toSock.getOutputStream();
	    DataCipherMsg msg = new DataCipherMsg(rc5c);
	    // A result of 0 means one good frame. Any other result ends the tunnel.
	    while (msg.readMsg(in) == 0) {
		out.write(msg.getDataByRef(), 0, msg.getMsgLen());
		out.flush();
	    }
	} catch (IOException ioe) {
	}
    }

    /** Target bytes to the client as frames (without a cipher: raw). */
    protected void toClient() {
	try {
	    if (rc5c == null) {
		copy(toSock.getInputStream(), fromSock.getOutputStream());
		return;
	    }
	    InputStream in = toSock.getInputStream();
	    DataOutputStream out = new DataOutputStream(fromSock.getOutputStream());
	    DataCipherMsg msg = new DataCipherMsg(rc5c);
	    // At most 8191 bytes are read into an 8200-byte buffer, leaving room past the data, as
	    // RC5Cipher.encrypt needs len + 8 bytes.
	    byte buf[] = new byte[8192 + 8];
	    int n;
	    // A read of 0 or -1 ends the loop.
	    while ((n = in.read(buf, 0, 8191)) > 0) {
		msg.setDataByRef(buf, n);
		if (msg.writeMsg(out) != 0) {
		    break;
		}
	    }
	} catch (IOException ioe) {
	}
    }

    /** Copies raw bytes until either side ends. */
    protected static void copy(InputStream in, OutputStream out)
	throws IOException {
	byte buf[] = new byte[8192];
	int n;
	while ((n = in.read(buf)) > 0) {
	    out.write(buf, 0, n);
	    // Flushed per chunk so interactive traffic isn't held back.
	    out.flush();
	}
    }

    /**
     * Can run more than once (from both threads and the manager). Close errors are ignored, so
     * repeat calls do nothing. toSock is null when connect failed.
     */
    public void stop() {
	done = true;
	try {
	    fromSock.close();
	} catch (Exception e) {
	}
	try {
	    if (toSock != null) {
		toSock.close();
	    }
	} catch (Exception e) {
	}
    }

    public boolean isDone() {
	return done;
    }
}
