package com.meltatra.portalserver.gateway.connectionhandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * CSBufferedInputStream -- the reply stream of a connection to a server,
 * with its socket, so that the connection can be closed; the bytes read
 * are counted in HTTPRetriever.numBytesRead.
 */
public class CSBufferedInputStream extends BufferedInputStream {

    private Socket socket;

    public CSBufferedInputStream(Socket s) throws IOException {
	super(s.getInputStream());
	socket = s;
    }

    public Socket getSocket() {
	return socket;
    }

    public synchronized int read() throws IOException {
	int c = super.read();
	if (c >= 0) {
	    // Only bytes actually read are counted; the end of the stream (-1) is not.
	    HTTPRetriever.numBytesRead++;
	}
	return c;
    }

    public synchronized int read(byte[] b, int off, int len)
	throws IOException {
	int n = super.read(b, off, len);
	// n is -1 at the end of the stream and may be 0; neither is counted.
	if (n > 0) {
	    HTTPRetriever.numBytesRead += n;
	}
	return n;
    }
}
