package com.meltatra.portalserver.profile.impl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One attribute or privilege of a profile: named fields, each a list of
 * strings. A staged entry holds only the fields that were set; a field set
 * to null is marked for removal, which merge() then carries out.
 */
public abstract class ProfileEntry {

    /**
     * A private marker that is never a Vector, so a staged removal cannot be mistaken for values.
     */
    private static final Object REMOVED = new Object();

    protected String name;
    protected int op;
    protected Hashtable fields = new Hashtable();

    public void setName(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    /** Tags the change that the next setter makes. */
    public void setOp(int op) {
	this.op = op;
    }

    /** Sets a field; null marks it for removal. */
    public void put(String field, Enumeration e) {
	// null marks removal. An empty enumeration instead sets an empty list, which still counts as
	// set.
	if (e == null) {
	    fields.put(field, REMOVED);
	} else {
	    Vector v = new Vector();
	    while (e.hasMoreElements()) {
		v.addElement(e.nextElement());
	    }
	    fields.put(field, v);
	}
    }

    public void add(String field, String value) {
	Object v = fields.get(field);
	// A removal marker or a missing field is replaced by a new list. The file reader relies on
	// this to collect repeated lines.
	if (!(v instanceof Vector)) {
	    v = new Vector();
	    fields.put(field, v);
	}
	((Vector) v).addElement(value);
    }

    /** The values of a field, or null if it has none. */
    public Enumeration list(String field) {
	Object v = fields.get(field);
	// A field marked for removal reads as null, the same as a missing one.
	return (v instanceof Vector) ? ((Vector) v).elements() : null;
    }

    protected String getString(String field) {
	Object v = fields.get(field);
	// Only the first value counts; an empty list gives null.
	return (v instanceof Vector && ((Vector) v).size() > 0)
	    ? (String) ((Vector) v).elementAt(0) : null;
    }

    protected void putString(String field, String value) {
	Vector v = new Vector();
	v.addElement(value);
	put(field, v.elements());
    }

    /** The names of the fields that hold values. */
    public Enumeration fieldNames() {
	Vector names = new Vector();
	for (Enumeration e = fields.keys(); e.hasMoreElements();) {
	    Object k = e.nextElement();
	    // Removal markers are left out, so write() never puts them in a file.
	    if (fields.get(k) instanceof Vector) {
		names.addElement(k);
	    }
	}
	return names.elements();
    }

    /** Applies the fields of a staged entry to this one. */
    public void merge(ProfileEntry staged) {
	for (Enumeration e = staged.fields.keys(); e.hasMoreElements();) {
	    Object k = e.nextElement();
	    Object v = staged.fields.get(k);
	    // A removal drops the field. Fields the staged entry does not hold are left as they are.
	    if (v == REMOVED) {
		fields.remove(k);
	    } else {
		// The list is cloned so that later edits of the staged entry do not reach this one.
		fields.put(k, ((Vector) v).clone());
	    }
	}
    }

    public void setReadPermission(Enumeration e) {
	put("readPermission", e);
    }

    public Enumeration getReadPermission() {
	return list("readPermission");
    }

    public void setWritePermission(Enumeration e) {
	put("writePermission", e);
    }

    public Enumeration getWritePermission() {
	return list("writePermission");
    }

    public String getCatalogID() {
	return getString("catalogID");
    }

    public boolean getInheritFlag() {
	return Boolean.valueOf(getString("inherit")).booleanValue();
    }

    public String getDescription() {
	return getString("description");
    }
}
