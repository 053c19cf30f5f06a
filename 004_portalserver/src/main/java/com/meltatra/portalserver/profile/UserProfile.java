package com.meltatra.portalserver.profile;

import java.util.Vector;

/**
 * A user profile; its attributes are read through the user, the user's
 * role (attribute iwtUser-role) and the domain.
 */
public class UserProfile extends ProfileAdmin {

    /** Stages the user's role; store() writes it. */
    public void setRole(String role) throws ProfileException {
	Vector v = new Vector();
	v.addElement(role);
	// Op 6 replaces the values, so the user ends up with exactly this one role.
	setAttribute("iwtUser-role", v.elements(), 6);
    }
}
