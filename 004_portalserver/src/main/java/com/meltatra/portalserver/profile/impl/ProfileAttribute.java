/*
 * Typed access to an attribute's fields, which ProfileEntry holds as lists of strings, with a
 * default for each field that is absent.
 */
package com.meltatra.portalserver.profile.impl;

import java.util.Enumeration;

/**
 * An attribute of a profile: its values (field "value") and its
 * metadata (type, choices, permissions, flags).
 */
public class ProfileAttribute extends ProfileEntry {

    public Enumeration getValues() {
	return list("value");
    }

    public void setValues(Enumeration e) {
	put("value", e);
    }

    public Enumeration getChoices() {
	return list("choices");
    }

    public String getType() {
	String type = getString("type");
	// With no type field the attribute is treated as a string.
	return (type == null) ? "string" : type;
    }

    public boolean getOverrideFlag() {
	// An absent field, or any value but "true" in any case, gives false, because Boolean.valueOf
	// treats null that way.
	return Boolean.valueOf(getString("override")).booleanValue();
    }

    public void setOverrideFlag(boolean flag) {
	putString("override", String.valueOf(flag));
    }

    public boolean getRemoteFlag() {
	return Boolean.valueOf(getString("remote")).booleanValue();
    }

    public void setRemoteFlag(boolean flag) {
	putString("remote", String.valueOf(flag));
    }

    public Object clone() {
	ProfileAttribute a = new ProfileAttribute();
	a.setName(name);
	// merge copies each field's list, so the copy can change without touching this one; fields
	// marked for removal are not carried over.
	a.merge(this);
	return a;
    }
}
