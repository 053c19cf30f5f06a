package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.SystemProperties;
import com.netscape.jss.ssl.SSLSocket;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * HTTPRetriever -- sends a request to its server over http or https
 * (HTTP/1.0, one request per connection) and reads the response. The
 * browser's header lines go with it, except those of the connection and
 * Accept-Encoding (the content must stay readable for translation), and the
 * portal's session cookie, which only the server of the session (and the
 * next-tier proxy in front of it) gets.
 */
public class HTTPRetriever implements Retriever {

    /** Bytes read from servers (see CSBufferedInputStream). */
    public static int numBytesRead = 0;

    private boolean secure;

    HTTPRetriever(boolean secure) {
	this.secure = secure;
    }

    public Response getResponse(Request req, String host, Integer logId) {
	byte[] body = (req instanceof HTTPRequest) ?
	    ((HTTPRequest) req).getBody() : new byte[0];
	return getResponse2(req, host, logId, body);
    }

    public Response getResponse2(Request req, String host, Integer logId,
	byte[] postBody) {
	Socket s = null;
	try {
	    int port = Integer.parseInt(req.getPort());
	    s = secure ? new SSLSocket(req.getHost(), port) :
		new Socket(req.getHost(), port);
	    OutputStream out = new BufferedOutputStream(s.getOutputStream());
	    out.write(requestHeader(req, postBody).getBytes("ISO-8859-1"));
	    out.write(postBody);
	    out.flush();
	    return new HTTPResponse(new CSBufferedInputStream(s));
	} catch (UnknownHostException e) {
	    close(s);
	    return new ErrorResponse("Unknown host " + req.getHost(),
		"Unknown Host", "502", null);
	} catch (IOException e) {
	    GWDebug.debug.message("HTTPRetriever: " + logId + " cannot reach "
		+ req.getHost() + ":" + req.getPort(), e);
	    close(s);
	    return null;
	}
    }

    private String requestHeader(Request req, byte[] postBody) {
	String method = "GET";
	Vector lines = new Vector();
	if (req instanceof HTTPRequest) {
	    method = ((HTTPRequest) req).getMethod();
	    lines = ((HTTPRequest) req).getHeaderLines();
	}
	String object = req.getObject().length() == 0 ? "/" : req.getObject();
	StringBuffer sb = new StringBuffer();
	sb.append(method).append(' ').append(object).append(" HTTP/1.0\r\n");
	for (int i = 0; i < lines.size(); i++) {
	    String line = (String) lines.elementAt(i);
	    String name = line.substring(0, Math.max(line.indexOf(':'), 0)).trim();
	    if (!name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Connection")
		&& !name.equalsIgnoreCase("Keep-Alive")
		&& !name.equalsIgnoreCase("Proxy-Connection")
		&& !name.equalsIgnoreCase("Accept-Encoding")
		&& !name.equalsIgnoreCase("Content-Length")) {
		if (name.equalsIgnoreCase("Cookie") && !Session._useHTTPProxy
		    && !isSessionServer(req)) {
		    line = withoutSessionCookie(line);
		}
		if (line != null) {
		    sb.append(line).append("\r\n");
		}
	    }
	}
	String port = req.getPort();
	sb.append("Host: ").append(req.getHost());
	if (!port.equals(secure ? "443" : "80")) {
	    sb.append(':').append(port);
	}
	sb.append("\r\n");
	if (postBody.length > 0 || method.equalsIgnoreCase("POST")) {
	    sb.append("Content-Length: ").append(postBody.length).append("\r\n");
	}
	return sb.append("Connection: close\r\n\r\n").toString();
    }

    /** Whether the request goes to the server of its session (the portal). */
    private static boolean isSessionServer(Request req) {
	SessionID sid = new SessionID(req.getSessionID());
	return req.getHost().equals(sid.getSessionServer())
	    && req.getPort().equals(sid.getSessionServerPort());
    }

    /** The Cookie line without the session cookie; null if none is left. */
    private static String withoutSessionCookie(String line) {
	String cookie = SystemProperties.get("ips.cookie.name", "iwtSession");
	StringBuffer sb = new StringBuffer();
	StringTokenizer st = new StringTokenizer(line.substring(line.indexOf(':') + 1), ";");
	while (st.hasMoreTokens()) {
	    String c = st.nextToken().trim();
	    if (!c.startsWith(cookie + "=")) {
		sb.append(sb.length() == 0 ? "Cookie: " : "; ").append(c);
	    }
	}
	return sb.length() == 0 ? null : sb.toString();
    }

    private static void close(Socket s) {
	try {
	    if (s != null) {
		s.close();
	    }
	} catch (IOException e) {
	}
    }
}
