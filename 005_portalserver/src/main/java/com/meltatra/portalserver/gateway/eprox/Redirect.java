package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Redirect -- the user's netlet rule for a source port: a value
 * "srcPort:dstHost:dstPort" of the user profile attribute iwtNetlet-rules.
 */
class Redirect {

    private int srcPort;
    private SessionRequest sessId;
    private String dstHost = null;
    /**
     * dstHost stays null and dstPort -1 until doRedirect returns true.
     */
    private int dstPort = -1;

    public Redirect(int srcPort, SessionRequest sessId) {
	this.srcPort = srcPort;
	this.sessId = sessId;
    }

    /** True if the user has a rule for the source port. */
    public boolean doRedirect() {
	try {
	    Session s = Session.getSession(new SessionID(sessId.getSessionID()));
	    Enumeration e = s.getUserProfile().getAttribute("iwtNetlet-rules");
	    while (e.hasMoreElements()) {
		// Rules are tried in order and the first whose source port matches wins. A value that does
		// not parse (a missing token or a non-number) ends the whole search with false, so later
		// rules are never looked at.
		StringTokenizer st = new StringTokenizer((String) e.nextElement(), ":");
		if (Integer.parseInt(st.nextToken().trim()) == srcPort) {
		    dstHost = st.nextToken().trim();
		    dstPort = Integer.parseInt(st.nextToken().trim());
		    return true;
		}
	    }
	} catch (Exception ex) {
	    GWDebug.debug.message("Redirect: no netlet rule for " + srcPort + ": " + ex);
	}
	return false;
    }

    public String getDstHost() {
	return dstHost;
    }

    public int getDstPort() {
	return dstPort;
    }
}
