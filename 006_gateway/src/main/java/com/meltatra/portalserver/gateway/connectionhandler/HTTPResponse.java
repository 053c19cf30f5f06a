package com.meltatra.portalserver.gateway.connectionhandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * HTTPResponse -- the response of a web server: status line and header
 * lines read from the server's stream, the rest of which is the content.
 */
public class HTTPResponse extends Response {

    public HTTPResponse(CSBufferedInputStream in) throws IOException {
	String line = readLine(in);
	if (line == null) {
	    throw new IOException("no response");
	}
	StringTokenizer st = new StringTokenizer(line, " ");
	httpVersion = st.nextToken();
	// A status line without a code is taken as 200.
	statusCode = st.hasMoreTokens() ? st.nextToken() : "200";
	// nextToken("") returns the rest of the line, so "404 Not Found" gives "Not Found".
	statusText = st.hasMoreTokens() ? st.nextToken("").trim() : "";
	while ((line = readLine(in)) != null && line.length() > 0) {
	    headers.addElement(line);
	}
	// content continues right after the blank line. That is why readLine reads byte by byte and
	// never buffers past the headers.
	content = in;
    }

    public void setContentLocation(String url) {
	setHeader("Content-Location", url);
    }

    /** A line without its CR LF, or null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
	StringBuffer sb = new StringBuffer();
	int c;
	// Each byte becomes one char. A CR is dropped anywhere in the line, and a bare LF also ends a
	// line.
	while ((c = in.read()) != -1 && c != '\n') {
	    if (c != '\r') {
		sb.append((char) c);
	    }
	}
	// Returns null only at the end of the stream with nothing read; a last line without LF is
	// still returned.
	return (c == -1 && sb.length() == 0) ? null : sb.toString();
    }
}
