/*
 * Splits a session id string into its random, protocol, server, port and domain parts after
 * Password.decode. It keeps the undecoded string for toString, equals and hashCode, so two ids
 * match only when their encoded forms are equal.
 */
package com.meltatra.portalserver.session;

import com.meltatra.portalserver.session.share.SessionEncodeURL;
import com.meltatra.portalserver.util.Password;
import com.meltatra.portalserver.util.SystemProperties;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * A session identifier: Password.encode("random@protocol@server@port@domain").
 * The session server is the one named by protocol, server and port.
 */
public class SessionID {

    /**
     * Stays "@" for a null or empty id; the parts then keep their defaults, and getSessionServer
     * gives null.
     */
    private String encoded = "@";
    private String random = "";
    private String protocol;
    private String server;
    private String port;
    private String domain;

    public SessionID(String sid) {
	if (sid != null && sid.length() > 0) {
	    encoded = sid;
	    String s = Password.decode(sid);
	    // the domain is last and may hold '@' itself
	    String[] f = new String[5];
	    int i;
	    // Takes the first four '@'-separated fields; the rest is the domain, e.g.
	    // "abc@https@host@443@a@b" gives port 443 and domain "a@b".
	    for (i = 0; i < 4; i++) {
		int at = s.indexOf('@');
		// With fewer than four '@' the constructor stops early, leaving random empty and the other
		// parts null, which Session.call rejects.
		if (at < 0) {
		    return;
		}
		f[i] = s.substring(0, at);
		s = s.substring(at + 1);
	    }
	    random = f[0];
	    protocol = f[1];
	    server = f[2];
	    port = f[3];
	    domain = s;
	}
    }

    /** The session cookie of the request, or the id added to its URL. */
    public SessionID(HttpServletRequest req) {
	this(getFromRequest(req));
    }

    private static String getFromRequest(HttpServletRequest req) {
	String name = SystemProperties.get("ips.cookie.name", "iwtSession");
	Cookie[] c = req.getCookies();
	// A cookie with the configured name, by default iwtSession, is used before the URL.
	for (int i = 0; c != null && i < c.length; i++) {
	    if (c[i].getName().equals(name)) {
		return c[i].getValue();
	    }
	}
	return SessionEncodeURL.getSidFromURL("?" + req.getQueryString());
    }

    public String getRandomString() {
	return random;
    }

    public String getSessionServerProtocol() {
	return protocol;
    }

    public String getSessionServer() {
	return server;
    }

    public String getSessionServerPort() {
	return port;
    }

    public String getSessionDomain() {
	return domain;
    }

    public String toString() {
	return encoded;
    }

    public boolean equals(Object o) {
	return (o instanceof SessionID) && encoded.equals(o.toString());
    }

    public int hashCode() {
	return encoded.hashCode();
    }
}
