/*
 * Turns one debug request URI into its reply. The constructor keeps the last path segment as the
 * request name and the query string, and rejects any name outside a fixed set of eight. getMessage
 * fills a Properties and returns it in Properties.store text, except for gateways and servers,
 * which return a raw setting, and setDebugLogLevels, which returns a status line.
 */
package com.meltatra.portalserver.debug.service;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.SystemProperties;

/**
 * The reply to one request of the debug applet, in the text/plain properties format
 * it reads. The last part of the URI names the request, e.g.
 * /DebugServlet/getMemoryUsage or /debug/setDebugLogLevels?auth=message.
 */
public class DebugDataSet {

    private String method;
    private String query;

    public DebugDataSet(String uri) throws MalformedURLException {
	// Resolving against a base URL lets a bare path such as "/debug/getMemoryUsage?x=1" parse; the
	// host is never used.
	URL url = new URL(new URL("http://localhost/"), uri);
	String path = url.getPath();
	// "/DebugServlet/getMemoryUsage" gives "getMemoryUsage"; a trailing slash gives "", which is
	// rejected below.
	method = path.substring(path.lastIndexOf('/') + 1);
	query = url.getQuery();
	if (!method.equals("gateways") && !method.equals("servers")
		&& !method.equals("getDebugLogLevels") && !method.equals("setDebugLogLevels")
		&& !method.equals("getSystemProperties") && !method.equals("getPlatformProperties")
		&& !method.equals("getLdapProperties") && !method.equals("getMemoryUsage")) {
	    // Because of this check, getMessage's final branch is reached only by
	    // getPlatformProperties and getLdapProperties.
	    throw new MalformedURLException("no such debug request: " + uri);
	}
    }

    public String getMessage() {
	Properties p = new Properties();
	if (method.equals("gateways") || method.equals("servers")) {
	    // one line: the comma-separated origins proto://host:port
	    return SystemProperties.get("ips.debug." + method, "");
	} else if (method.equals("getDebugLogLevels")) {
	    for (Enumeration e = Debug.getNames(); e.hasMoreElements(); ) {
		String name = (String) e.nextElement();
		p.put(name, Debug.getInstance(name).getLevel());
	    }
	} else if (method.equals("setDebugLogLevels")) {
	    // Echoes the raw query: "auth=message" gives "OK auth=message", and a missing query gives
	    // "FAILED null".
	    return setLevel() + " " + query + "\n";
	} else if (method.equals("getSystemProperties")) {
	    p.putAll(System.getProperties());
	} else if (method.equals("getMemoryUsage")) {
	    Runtime rt = Runtime.getRuntime();
	    long total = rt.totalMemory();
	    long free = rt.freeMemory();
	    // Sizes are in bytes: a total of 64 MB with 16 MB free reports 48 MB used.
	    p.put("used", Long.toString(total - free));
	    p.put("free", Long.toString(free));
	    p.put("total", Long.toString(total));
	} else {
	    // platform: every setting; Ldap: those of the profile store (the directory)
	    for (Enumeration e = SystemProperties.getNames(); e.hasMoreElements(); ) {
		String name = (String) e.nextElement();
		if (method.equals("getPlatformProperties") || name.startsWith("ips.profile.")) {
		    p.put(name, SystemProperties.get(name));
		}
	    }
	}
	StringWriter w = new StringWriter();
	try {
	    // store also writes a date comment line first; a StringWriter does not raise the
	    // IOException that is ignored here.
	    p.store(w, null);
	} catch (IOException e) {
	}
	return w.toString();
    }

    /** Sets the level of an existing channel: category=level. */
    private String setLevel() {
	int eq = query == null ? -1 : query.indexOf('=');
	// '=' must come after at least one character, so "=message" or a query without '=' fails.
	if (eq > 0) {
	    String name = query.substring(0, eq);
	    for (Enumeration e = Debug.getNames(); e.hasMoreElements(); ) {
		// The name must be one Debug.getNames lists. If setDebug returns false, the search goes on
		// and ends in FAILED.
		if (name.equals(e.nextElement())
			&& Debug.getInstance(name).setDebug(query.substring(eq + 1))) {
		    return "OK";
		}
	    }
	}
	return "FAILED";
    }
}
