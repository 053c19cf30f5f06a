/*
 * Builds an HTML error page with the given status code and text. The shorter constructors default
 * to 500 Internal Server Error, and the message is escaped before it goes into the page.
 */
package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.session.Session;

/**
 * ErrorResponse -- an error page of the gateway (default 500).
 */
public class ErrorResponse extends Response {

    public ErrorResponse(String msg, Session session) {
	this(msg, "Internal Server Error", session);
    }

    public ErrorResponse(String msg, String statusText, Session session) {
	this(msg, statusText, "500", session);
    }

    public ErrorResponse(String msg, String statusText, String code,
	Session session) {
	statusCode = code;
	this.statusText = statusText;
	setContent("text/html", "<html><head><title>" + code + " " + statusText
	    + "</title></head><body><h2>" + statusText + "</h2><p>"
	    + escape(msg) + "</p></body></html>");
    }

    /**
     * Replaces <, > and & with entities so the message shows as text; for example, a<b becomes
     * a&lt;b. Quotes are left unchanged.
     */
    private static String escape(String s) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c == '<') {
		sb.append("&lt;");
	    } else if (c == '>') {
		sb.append("&gt;");
	    } else if (c == '&') {
		sb.append("&amp;");
	    } else {
		sb.append(c);
	    }
	}
	return sb.toString();
    }
}
