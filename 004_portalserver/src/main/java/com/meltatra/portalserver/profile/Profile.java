package com.meltatra.portalserver.profile;

import com.meltatra.portalserver.profile.impl.ProfileAttribute;
import com.meltatra.portalserver.profile.impl.ProfileEntry;
import com.meltatra.portalserver.profile.impl.ProfileInstance;
import com.meltatra.portalserver.profile.impl.ProfilePrivilege;
import com.meltatra.portalserver.session.Session;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * A profile of the file store (see ProfileInstance for the files). Reads
 * go through the chain user, role (attribute iwtUser-role), domain (first
 * part of the name); edits are staged in modAttHash/modPrivHash and written
 * to the profile's own file by store().
 */
public class Profile {
    /**
     * The scopes must stay 7 to 10 in this order, because ProfileInstance indexes its folder names
     * by scope - 7.
     */
    public static final int APPLICATION = 7;
    public static final int DOMAIN = 8;
    public static final int USER = 9;
    public static final int ROLE = 10;

    protected String name;
    protected int scope;
    protected Vector chain;
    protected Hashtable modAttHash = new Hashtable();
    protected Hashtable modPrivHash = new Hashtable();

    /** One leading "/", repeated "/" collapsed, no trailing "/". */
    public static String normalize(String name) {
	// normalize("dom//user/") gives "/dom/user"; "/" stays "/", since the trailing slash is cut
	// only when more than one character remains.
	String n = ("/" + name).replaceAll("/+", "/");
	return (n.length() > 1 && n.endsWith("/")) ? n.substring(0, n.length() - 1) : n;
    }

    /**
     * The order of the chain decides reads: own profile, then role, then domain, and the first hit
     * wins.
     */
    void init(String name, int scope) throws ProfileException {
	this.name = normalize(name);
	this.scope = scope;
	chain = new Vector();
	ProfileInstance own = new ProfileInstance(this.name, scope);
	chain.addElement(own);
	if (scope == USER) {
	    ProfileAttribute role = (ProfileAttribute) own.attributes.get("iwtUser-role");
	    // Only the first role value is followed. A user without a role reads its own profile, then
	    // the domain.
	    if (role != null && role.getValues() != null && role.getValues().hasMoreElements()) {
		chain.addElement(new ProfileInstance(
		    normalize((String) role.getValues().nextElement()), ROLE));
	    }
	}
	if (scope == USER || scope == ROLE) {
	    // The domain is the first part of the name: "/dom/ann" gives "/dom". A one-part name such
	    // as "/dom" has no domain link.
	    int slash = this.name.indexOf('/', 1);
	    if (slash > 0) {
		chain.addElement(new ProfileInstance(this.name.substring(0, slash), DOMAIN));
	    }
	}
    }

    public String getName() {
	return name;
    }

    /**
     * The session is not used; existence is only whether the file exists. A bad name or scope
     * counts as absent.
     */
    public static boolean isProfileExists(Session sess, String name, int scope) {
	try {
	    return ProfileInstance.getFile(normalize(name), scope).exists();
	} catch (ProfileException e) {
	    return false;
	}
    }

    private ProfileEntry find(String name, boolean attribute) {
	for (int i = 0; i < chain.size(); i++) {
	    ProfileInstance p = (ProfileInstance) chain.elementAt(i);
	    // Attributes and privileges live in separate tables, so the same name may be both.
	    Object entry = (attribute ? p.attributes : p.privileges).get(name);
	    if (entry != null) {
		return (ProfileEntry) entry;
	    }
	}
	return null;
    }

    /** The values of an attribute, from the first profile of the chain that has it. */
    public Enumeration getAttribute(String name) throws ProfileException {
	// Unlike find, this skips an entry that has fields but no values, so a later profile's values
	// can show through. It throws if no profile in the chain has values.
	for (int i = 0; i < chain.size(); i++) {
	    ProfileAttribute a = (ProfileAttribute)
		((ProfileInstance) chain.elementAt(i)).attributes.get(name);
	    if (a != null && a.getValues() != null) {
		return a.getValues();
	    }
	}
	throw new ProfileException("no attribute " + name + " in " + this.name);
    }

    public String getAttributeString(String name) throws ProfileException {
	Enumeration e = getAttribute(name);
	if (!e.hasMoreElements()) {
	    throw new ProfileException("no value of " + name + " in " + this.name);
	}
	return (String) e.nextElement();
    }

    /** The attributes whose names match the pattern (* any text), name to values. */
    public Hashtable getAttributes(String pattern) {
	Hashtable result = new Hashtable();
	// The walk goes from domain to own profile, so nearer profiles overwrite: for a name on
	// several levels, the own profile's values win.
	for (int i = chain.size() - 1; i >= 0; i--) {
	    Hashtable attrs = ((ProfileInstance) chain.elementAt(i)).attributes;
	    for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
		String n = (String) e.nextElement();
		Enumeration v = ((ProfileAttribute) attrs.get(n)).getValues();
		// Names match with case: "iwt*" matches "iwtUser-role" but not "IWTUser-role".
		if (v != null && matches(pattern, n, false)) {
		    result.put(n, v);
		}
	    }
	}
	return result;
    }

    /** The file store reads every attribute at once, so there is nothing to load. */
    public void loadAttributes(Set names) {
    }

    protected ProfileAttribute getAttributePrivate(String name) throws ProfileException {
	ProfileEntry a = find(name, true);
	if (a == null) {
	    throw new ProfileException("no attribute " + name + " in " + this.name);
	}
	// A copy is returned, with its own value lists, so edits by the caller do not reach the loaded
	// chain.
	return (ProfileAttribute) ((ProfileAttribute) a).clone();
    }

    protected ProfilePrivilege getPrivilegePrivate(String name) throws ProfileException {
	ProfileEntry p = find(name, false);
	if (p == null) {
	    throw new ProfileException("no privilege " + name + " in " + this.name);
	}
	return (ProfilePrivilege) ((ProfilePrivilege) p).clone();
    }

    /** The access right of a boolean privilege; false where none is set. */
    protected boolean isAllowed(String name) throws ProfileException {
	ProfileEntry p = find(name, false);
	// A missing access field, or any text but "true" (case ignored), reads as false.
	return p != null && ((ProfilePrivilege) p).getAccessRight();
    }

    /**
     * Whether a list privilege lets the value through, ignoring case:
     * with type 2 (allow) the value matches an entry of the allow list and
     * none of the deny list; with type 3 (deny) it matches the deny list.
     * Entries may hold * for any text.
     */
    public boolean isAllowedIgnoreCase(String name, String value, int type) {
	ProfilePrivilege p = (ProfilePrivilege) find(name, false);
	if (p == null) {
	    return false;
	}
	// With allow "a*" and deny "ab*": under type 2, "ac" passes and "abc" does not; under type 3,
	// "abc" counts as denied. Any other type gives false.
	boolean denied = matchesAny(p.getDenyList(), value);
	return (type == 2) ? (matchesAny(p.getAllowList(), value) && !denied)
	    : (type == 3 && denied);
    }

    private static boolean matchesAny(Enumeration patterns, String value) {
	// A missing list matches nothing.
	while (patterns != null && patterns.hasMoreElements()) {
	    if (matches((String) patterns.nextElement(), value, true)) {
		return true;
	    }
	}
	return false;
    }

    static boolean matches(String pattern, String s, boolean ignoreCase) {
	// \Q...\E quotes the pattern so that only * is special: "a*b" becomes \Qa\E.*\Qb\E, and the
	// whole string must match.
	String regex = ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q");
	return Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0)
	    .matcher(s).matches();
    }

    /**
     * Stages a change of an attribute's values: op 4 deletes the given
     * values, 5 appends them, any other op replaces the values.
     */
    public void setAttribute(String name, Enumeration values, int op)
	throws ProfileException {
	// Calls before store() build on the staged entry, so two appends add up.
	ProfileAttribute attr = (ProfileAttribute) modAttHash.get(name);
	if (attr == null) {
	    attr = new ProfileAttribute();
	    attr.setName(name);
	}
	Vector v = new Vector();
	if (op == 4 || op == 5) {
	    // Staged values come first. Only when nothing is staged does this take the value found in
	    // the chain, which may be the role's or the domain's, and copy it into the own profile.
	    Enumeration old = attr.getValues();
	    if (old == null) {
		ProfileEntry stored = find(name, true);
		old = (stored == null) ? null : ((ProfileAttribute) stored).getValues();
	    }
	    while (old != null && old.hasMoreElements()) {
		v.addElement(old.nextElement());
	    }
	}
	// Delete removes one occurrence for each given value; append and replace add a value only if
	// it is not already there. Replacing with no values leaves an empty list, which is written as
	// no value lines.
	while (values.hasMoreElements()) {
	    Object value = values.nextElement();
	    if (op == 4) {
		v.removeElement(value);
	    } else if (!v.contains(value)) {
		v.addElement(value);
	    }
	}
	attr.setValues(v.elements());
	modAttHash.put(name, attr);
    }

    /**
     * Writes the staged edits into the profile's own file, read afresh,
     * then reads the profile again. The flag is not used by the file store.
     */
    public void store(boolean flag) throws ProfileException {
	// The file is read afresh rather than taken from the chain, so changes that other JVMs made
	// since init are kept; only the staged fields overwrite.
	ProfileInstance own = new ProfileInstance(name, scope);
	apply(modAttHash, own.attributes, true);
	apply(modPrivHash, own.privileges, false);
	own.save();
	// Edits are cleared only after save succeeds, so after a failure they stay staged.
	modAttHash.clear();
	modPrivHash.clear();
	// The profile is read again so the chain, including a changed role, matches the file.
	init(name, scope);
    }

    private static void apply(Hashtable staged, Hashtable stored, boolean attributes) {
	for (Enumeration e = staged.elements(); e.hasMoreElements();) {
	    ProfileEntry change = (ProfileEntry) e.nextElement();
	    ProfileEntry entry = (ProfileEntry) stored.get(change.getName());
	    if (entry == null) {
		entry = attributes ? (ProfileEntry) new ProfileAttribute() : new ProfilePrivilege();
		entry.setName(change.getName());
		stored.put(change.getName(), entry);
	    }
	    // merge replaces whole fields; fields the change does not hold keep their stored values.
	    entry.merge(change);
	}
    }
}
