package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;

/**
 * SessionAuthenticator -- checks the session of a netlet connection with
 * the session server that its SessionID names.
 */
class SessionAuthenticator {

    public SessionAuthenticator() {
    }

    /** 0 if the session is valid (state 1), else -1. */
    public int authenticate(SessionRequest req) {
	try {
	    Session s = Session.getSession(new SessionID(req.getSessionID()));
	    // Any state other than 1 gives -1, and so does any failure to build the SessionID or look
	    // up the session.
	    if (s.getState(true) == 1) {
		return 0;
	    }
	} catch (Exception e) {
	    GWDebug.debug.message("SessionAuthenticator: " + e);
	}
	return -1;
    }
}
