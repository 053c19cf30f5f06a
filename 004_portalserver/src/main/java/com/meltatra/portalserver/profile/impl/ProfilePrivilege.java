package com.meltatra.portalserver.profile.impl;

import java.util.Enumeration;

/**
 * A privilege of a profile: a boolean access right (type 0) or allow and
 * deny lists (type 1).
 */
public class ProfilePrivilege extends ProfileEntry {

    public void setAllowList(Enumeration e) {
	put("allow", e);
    }

    public Enumeration getAllowList() {
	return list("allow");
    }

    public void setDenyList(Enumeration e) {
	put("deny", e);
    }

    public Enumeration getDenyList() {
	return list("deny");
    }

    public void setAccessRight(boolean right) {
	putString("access", String.valueOf(right));
    }

    public boolean getAccessRight() {
	// A missing access field, or any text but "true", reads as false.
	return Boolean.valueOf(getString("access")).booleanValue();
    }

    /** Marks the access right for removal. */
    public void setDelAccessRight() {
	// merge then drops the stored access line.
	put("access", null);
    }

    /** 0 boolean, 1 list, -1 not set. */
    public int getType() {
	String type = getString("type");
	// A type that is not a number throws NumberFormatException.
	return (type == null) ? -1 : Integer.parseInt(type);
    }

    public void setType(int type) {
	putString("type", String.valueOf(type));
    }

    /**
     * The copy is made through merge, so its lists are its own.
     */
    public Object clone() {
	ProfilePrivilege p = new ProfilePrivilege();
	p.setName(name);
	p.merge(this);
	return p;
    }
}
