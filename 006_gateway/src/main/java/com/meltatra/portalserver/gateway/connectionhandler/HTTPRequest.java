/*
 * Parses a browser's request read from a stream. read passes each line to addHeaderLine until a
 * blank line: the first sets method, URI and version, and later ones are kept and scanned for
 * Host, Content-Length and the session cookie. Then exactly Content-Length body bytes are read.
 * setURI splits the path into a gateway scheme segment and an embedded http or https target URL
 * with host, port and object. size tallies line and body bytes, and servlet calls not overridden
 * here go to the delegate.
 */
package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.util.SystemProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * HTTPRequest -- a browser's HTTP request to the gateway: request line,
 * header lines and body. For the notification path it is also the
 * HttpServletRequest of PLLNotificationServlet (path, content length and
 * body; the other servlet calls are not supported).
 */
public class HTTPRequest extends HttpServletRequestWrapper implements Request {

    /**
     * Stays null until a request line arrives; read takes null to mean the browser sent nothing.
     */
    private String method;
    private String uri = "/";
    private String httpVersion = "HTTP/1.0";
    private Vector headers = new Vector();
    private byte[] body = new byte[0];
    private int contentLength = 0;
    /**
     * Line lengths plus two for each line ending, plus the body.
     */
    private int size = 0;

    /**
     * scheme, url and object stay empty, and protocol, host and port null, when the path holds no
     * target URL.
     */
    private String scheme = "";
    private String url = "";
    private String protocol;
    private String host;
    private String port;
    private String object = "";

    /**
     * Starts from the setting and is replaced by the Host header's host.
     */
    private String gatewayHost = SystemProperties.get("ips.gateway.host");
    private String sessionID;

    public HTTPRequest() {
	// The wrapper needs a delegate for servlet calls this class does not override.
	super((HttpServletRequest) GatewayServletResponse.unsupported(
	    HttpServletRequest.class));
    }

    /** A request for the login of the domain (path /&lt;domain&gt;). */
    public HTTPRequest(String domain) {
	this();
	// Set directly, bypassing setURI, so no target URL is parsed and method stays null.
	uri = "/" + domain;
    }

    /**
     * Reads the request from the browser; false if the browser sent none.
     */
    public boolean read(InputStream in) throws IOException {
	String line;
	while ((line = HTTPResponse.readLine(in)) != null && line.length() > 0) {
	    addHeaderLine(line);
	}
	if (method == null) {
	    return false;
	}
	// Content-Length 0, or no header, gives an empty body.
	body = new byte[contentLength];
	int n = 0;
	while (n < contentLength) {
	    // A read may return fewer bytes than asked, so the loop fills the rest.
	    int r = in.read(body, n, contentLength - n);
	    if (r < 0) {
		throw new IOException("request body ends early");
	    }
	    n += r;
	}
	size += contentLength;
	return true;
    }

    /** The request line first, then one header line. */
    public void addHeaderLine(String line) {
	// Counted before trimming; the 2 stands for the line ending.
	size += line.length() + 2;
	line = line.trim();
	if (line.length() == 0) {
	    return;
	}
	if (method == null) {
	    StringTokenizer st = new StringTokenizer(line, " ");
	    method = st.nextToken();
	    if (st.hasMoreTokens()) {
		setURI(st.nextToken());
	    }
	    if (st.hasMoreTokens()) {
		httpVersion = st.nextToken();
	    }
	    return;
	}
	headers.addElement(line);
	int colon = line.indexOf(':');
	// A line with no colon is taken whole as the name, with an empty value.
	String name = colon < 0 ? line : line.substring(0, colon).trim();
	String value = colon < 0 ? "" : line.substring(colon + 1).trim();
	if (name.equalsIgnoreCase("Host")) {
	    int c = value.lastIndexOf(':');
	    // Drops a port only when the last colon follows any ']': gw:8443 gives gw, [::1] stays
	    // whole, [::1]:443 gives [::1].
	    gatewayHost = (c > 0 && value.indexOf(']') < c) ?
		value.substring(0, c) : value;
	} else if (name.equalsIgnoreCase("Content-Length")) {
	    contentLength = Integer.parseInt(value);
	} else if (name.equalsIgnoreCase("Cookie")) {
	    String cookie = SystemProperties.get("ips.cookie.name", "iwtSession");
	    StringTokenizer st = new StringTokenizer(value, ";");
	    while (st.hasMoreTokens()) {
		String c = st.nextToken().trim();
		// If the cookie appears more than once, the last one wins.
		if (c.startsWith(cookie + "=")) {
		    sessionID = c.substring(cookie.length() + 1);
		}
	    }
	}
    }

    /** Splits the path into gateway scheme and embedded target URL. */
    private void setURI(String u) {
	uri = u;
	String rest = u;
	if (!isURL(rest)) {
	    int slash = rest.indexOf('/', 1);
	    scheme = rest.substring(rest.startsWith("/") ? 1 : 0,
		slash < 0 ? rest.length() : slash);
	    rest = slash < 0 ? "" : rest.substring(slash);
	    if (!isURL(rest)) {
		return;
	    }
	}
	url = rest.substring(1);
	int sep = url.indexOf("://");
	// Lower-cased so the https default-port check below matches HTTPS too.
	protocol = url.substring(0, sep).toLowerCase();
	String hostPort = url.substring(sep + 3);
	int end = hostPort.length();
	for (int i = 0; i < hostPort.length(); i++) {
	    char c = hostPort.charAt(i);
	    // The first / or ? ends host and port; the object is empty if neither occurs.
	    if (c == '/' || c == '?') {
		end = i;
		break;
	    }
	}
	object = hostPort.substring(end);
	hostPort = hostPort.substring(0, end);
	int colon = hostPort.lastIndexOf(':');
	if (colon > 0 && hostPort.indexOf(']') < colon) {
	    host = hostPort.substring(0, colon);
	    port = hostPort.substring(colon + 1);
	} else {
	    host = hostPort;
	    // With no explicit port, https gets 443 and anything else 80.
	    port = protocol.equals("https") ? "443" : "80";
	}
    }

    private static boolean isURL(String s) {
	String l = s.toLowerCase();
	// The check needs the leading slash and ignores case.
	return (l.startsWith("/http://") || l.startsWith("/https://"));
    }

    public String getHTTPVersion() {
	return httpVersion;
    }

    public String getMethod() {
	return method;
    }

    /** The header lines of the browser, without the request line. */
    public Vector getHeaderLines() {
	// The vector itself is returned, so changes to it alter this request.
	return headers;
    }

    public byte[] getBody() {
	return body;
    }

    public void setGatewayHost(String gatewayHost) {
	this.gatewayHost = gatewayHost;
    }

    public String getURI() { return uri; }
    public String getURL() { return url; }
    public String getGatewayScheme() { return scheme; }
    public String getGatewayHost() { return gatewayHost; }
    public String getProtocol() { return protocol; }
    public String getHost() { return host; }
    public String getPort() { return port; }
    public String getObject() { return object; }
    public String getSessionID() { return sessionID; }
    public int getSize() { return size; }

    /** No web proxy is configured: the gateway reaches servers itself. */
    public boolean getUseProxy() { return false; }
    public String getProxyHost() { return null; }
    public String getProxyPort() { return null; }

    public void setHost(String host) { this.host = host; }
    public void setPort(String port) { this.port = port; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public void setObject(String object) { this.object = object; }

    public String getRequestHeader(String name) {
	for (int i = 0; i < headers.size(); i++) {
	    String line = (String) headers.elementAt(i);
	    int colon = line.indexOf(':');
	    // Returns the whole first matching line, name included, not only its value.
	    if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
		return line;
	    }
	}
	return null;
    }

    /* the servlet's view: the path and the body of the request */

    public String getRequestURI() {
	return uri;
    }

    public int getContentLength() {
	// The body read, not the header value; 0 before read.
	return body.length;
    }

    public ServletInputStream getInputStream() {
	// Each call starts a new stream at the body's first byte.
	final ByteArrayInputStream in = new ByteArrayInputStream(body);
	return new ServletInputStream() {
	    public int read() { return in.read(); }
	    public boolean isFinished() { return in.available() == 0; }
	    public boolean isReady() { return true; }
	    public void setReadListener(ReadListener l) { }
	};
    }

    public String toString() {
	// Rebuilds the request line and headers with CRLF endings, without the closing blank line or
	// the body.
	StringBuffer sb = new StringBuffer();
	sb.append(method).append(' ').append(uri).append(' ')
	    .append(httpVersion).append("\r\n");
	for (int i = 0; i < headers.size(); i++) {
	    sb.append(headers.elementAt(i)).append("\r\n");
	}
	return sb.toString();
    }
}
