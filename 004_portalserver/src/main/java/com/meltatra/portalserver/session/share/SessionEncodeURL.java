package com.meltatra.portalserver.session.share;

import com.meltatra.portalserver.util.SystemProperties;

/** The session id carried in a URL, for clients without cookies. */
public class SessionEncodeURL {

    public static String encodeURL(String url, String sid) {
	// e.g. "/a" gives "/a?iwtSession=X" and "/a?b=1" gives "/a?b=1&iwtSession=X" (with the default
	// name).
	return url + (url.indexOf('?') < 0 ? "?" : "&") + getName() + "=" + sid;
    }

    /** The id that encodeURL added to the URL, or null. */
    public static String getSidFromURL(String url) {
	String key = getName() + "=";
	// A '?' or '&' must come before the name, so a parameter that merely ends with the name does
	// not match.
	int i = url.indexOf("?" + key);
	if (i < 0) {
	    i = url.indexOf("&" + key);
	}
	if (i < 0) {
	    return null;
	}
	String sid = url.substring(i + 1 + key.length());
	int end = sid.indexOf('&');
	return end < 0 ? sid : sid.substring(0, end);
    }

    private static String getName() {
	return SystemProperties.get("ips.cookie.name", "iwtSession");
    }
}
