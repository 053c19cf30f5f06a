package com.meltatra.portalserver.gwutils;

import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.SystemProperties;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Login2 -- the gateway's application login at the portal:
 * GET &lt;protocol&gt;://host:port/login/Application?gw=..&amp;app=..; the
 * session is the cookie (ips.cookie.name) of the reply, which redirects
 * when the login succeeds. Without an
 * application name the gateway logs in as iwtGateway. A gateway that
 * cannot log in stops.
 */
public class Login2 {

    public static SessionID login(String gwHost, String host, String port,
	String protocol, String appName) {
	// The prefix of the wanted cookie, e.g. "iwtSession=".
	String cookie = SystemProperties.get("ips.cookie.name", "iwtSession") + "=";
	try {
	    // appName must not be null; an empty name logs in as iwtGateway.
	    URL url = new URL(protocol + "://" + host + ":" + port +
		"/login/Application?gw=" + URLEncoder.encode(gwHost, "UTF-8") +
		"&app=" + URLEncoder.encode(
		    appName.length() > 0 ? appName : "iwtGateway", "UTF-8"));
	    HttpURLConnection c = (HttpURLConnection) url.openConnection();
	    // Redirects are not followed because the session cookie comes on the 3xx reply itself.
	    c.setInstanceFollowRedirects(false);
	    // a login that succeeds redirects
	    List cookies = c.getResponseCode() / 100 != 3 ? null :
		(List) c.getHeaderFields().get("Set-Cookie");
	    for (int i = 0; cookies != null && i < cookies.size(); i++) {
		String s = (String) cookies.get(i);
		if (s.startsWith(cookie)) {
		    int end = s.indexOf(';');
		    // The value runs up to the first ';': "iwtSession=abc; Path=/" gives "abc".
		    return new SessionID(s.substring(cookie.length(),
			end < 0 ? s.length() : end));
		}
	    }
	    GWDebug.debug.error("Login2: no session from " + url + ": " +
		c.getResponseCode());
	} catch (Exception e) {
	    GWDebug.debug.error("Login2: application login failed", e);
	}
	// Every path that gets no session ends the process with status 1; System.exit does not return.
	System.exit(1);
	return null;
    }
}
