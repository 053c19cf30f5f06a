package com.meltatra.portalserver.debug.service;

import java.util.Enumeration;

import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.Debug;

/**
 * Tells whether a session belongs to a super administrator: a valid session
 * whose user's role is one of the iwtPlatform-adminRoles of the user's domain.
 */
public class AdminCheck {

    private Debug debug;

    public AdminCheck(Debug debug) {
	this.debug = debug;
    }

    public boolean isSuperAdmin(Session session) {
	try {
	    // Only state 1 counts as valid; any other state, or a failed read of the session, gives
	    // false.
	    if (session.getState(false) != 1) {
		return false;
	    }
	    Profile user = session.getUserProfile();
	    // Both sides are normalised, so "dom//admin/" and "/dom/admin" compare equal.
	    String role = Profile.normalize(user.getAttributeString("iwtUser-role"));
	    for (Enumeration e = user.getAttribute("iwtPlatform-adminRoles"); e.hasMoreElements(); ) {
		if (role.equals(Profile.normalize((String) e.nextElement()))) {
		    return true;
		}
	    }
	} catch (Exception e) {
	    // A user without a role, or a chain without admin roles, throws here and so is not an
	    // admin.
	    debug.message("AdminCheck: " + session.getClientID(), e);
	}
	return false;
    }
}
