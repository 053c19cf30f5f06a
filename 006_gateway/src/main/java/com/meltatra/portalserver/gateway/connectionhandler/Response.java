package com.meltatra.portalserver.gateway.connectionhandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Response -- an HTTP response to the browser: status, header lines
 * ("Name: value") and the content stream.
 */
public class Response {

    protected String httpVersion = "HTTP/1.0";
    protected String statusCode = "200";
    protected String statusText = "OK";
    protected Vector headers = new Vector();
    protected BufferedInputStream content =
	new BufferedInputStream(new ByteArrayInputStream(new byte[0]));

    /** A response of the gateway itself with the given content. */
    protected void setContent(String contentType, String body) {
	byte[] b = body.getBytes();
	setHeader("Content-Type", contentType);
	setContentLength(b.length);
	content = new BufferedInputStream(new ByteArrayInputStream(b));
    }

    public String getStatusCode() {
	return statusCode;
    }

    public String getStatusText() {
	return statusText;
    }

    public void setStatusText(String text) {
	statusText = text;
    }

    public String getContentType() {
	String line = getResponseHeader("Content-Type:");
	return line == null ? null : line.substring(line.indexOf(':') + 1).trim();
    }

    /** The first header line starting with name (any case), or null. */
    public String getResponseHeader(String name) {
	for (int i = 0; i < headers.size(); i++) {
	    String line = (String) headers.elementAt(i);
	    if (line.regionMatches(true, 0, name, 0, name.length())) {
		return line;
	    }
	}
	return null;
    }

    /** Replaces the header's lines by one with the value (none if null). */
    protected void setHeader(String name, String value) {
	String prefix = name + ":";
	for (int i = headers.size() - 1; i >= 0; i--) {
	    if (((String) headers.elementAt(i)).regionMatches(true, 0, prefix,
		    0, prefix.length())) {
		headers.removeElementAt(i);
	    }
	}
	if (value != null) {
	    headers.addElement(name + ": " + value);
	}
    }

    public BufferedInputStream getContentStream() {
	return content;
    }

    public void setContentLength(int length) {
	setHeader("Content-Length", Integer.toString(length));
    }

    public void setConnectionClose() {
	setHeader("Keep-Alive", null);
	setHeader("Proxy-Connection", null);
	setHeader("Connection", "close");
    }

    /**
     * The browser may cache the content as the server's own caching
     * headers say: they are passed on unchanged.
     */
    public void setClientCaching() {
    }

    public void setLocation(String url) {
	setHeader("Location", url);
    }

    public byte[] getHeaderBytes() {
	try {
	    return toString().getBytes("ISO-8859-1");
	} catch (java.io.UnsupportedEncodingException e) {
	    return toString().getBytes();
	}
    }

    /** Closes the connection to the server the content comes from. */
    public void closeSocket() {
	try {
	    if (content instanceof CSBufferedInputStream) {
		((CSBufferedInputStream) content).getSocket().close();
	    }
	} catch (IOException e) {
	}
    }

    public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append(httpVersion).append(' ').append(statusCode).append(' ')
	    .append(statusText).append("\r\n");
	for (int i = 0; i < headers.size(); i++) {
	    sb.append(headers.elementAt(i)).append("\r\n");
	}
	return sb.append("\r\n").toString();
    }
}
