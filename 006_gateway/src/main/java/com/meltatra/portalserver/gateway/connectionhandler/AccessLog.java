/*
 * Writes one access-log line per request on a connection. The output is one static stream, opened
 * on first use under the class lock, so all connections share it and concurrent lines do not
 * interleave.
 */
package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * AccessLog -- one line per request in the common log format, to the file
 * of the setting ips.gateway.logging.access.file (default: standard
 * output): client, date, request line, status, content length.
 */
public class AccessLog {

    private static PrintStream out = null;

    private Socket socket;

    public AccessLog(Socket s) {
	socket = s;
    }

    public void logEntry(HTTPRequest req, Response resp) {
	String length = resp.getResponseHeader("Content-Length:");
	// Keeps the text after the header line's colon, so "Content-Length: 512" gives 512; without
	// the header the log shows -.
	length = length == null ? "-" : length.substring(length.indexOf(':') + 1).trim();
	String line = socket.getInetAddress().getHostAddress() + " - - ["
	    + new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US).format(new Date())
	    + "] \"" + req.getMethod() + " " + req.getURI() + " " + req.getHTTPVersion()
	    + "\" " + resp.getStatusCode() + " " + length;
	synchronized (AccessLog.class) {
	    if (out == null) {
		String file = SystemProperties.get("ips.gateway.logging.access.file", "");
		try {
		    out = file.length() == 0 ? System.out :
			new PrintStream(new FileOutputStream(file, true), true);
		} catch (Exception e) {
		    GWDebug.debug.error("AccessLog: cannot open " + file, e);
		    // If the file cannot be opened, out stays null, this entry is dropped, and the next
		    // request tries again.
		    return;
		}
	    }
	    out.println(line);
	}
    }
}
