package com.meltatra.portalserver.profile;

import com.meltatra.portalserver.profile.impl.ProfileAttribute;
import com.meltatra.portalserver.profile.impl.ProfileInstance;
import com.meltatra.portalserver.session.Session;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Loads, creates and searches the profiles of the file store. Scopes:
 * 7 application (also the platform profile "iwtPlatform"), 8 domain,
 * 9 user, 10 role. Names are normalised ("/domain/user").
 */
public class ProfileManager {

    /**
     * Any scope other than 7, 8 or 9 makes a RoleProfile; a scope outside 7 to 10 then fails in
     * init.
     */
    private static Profile newProfile(String name, int scope) throws ProfileException {
	Profile p;
	if (scope == Profile.APPLICATION) {
	    p = new ApplicationProfile();
	} else if (scope == Profile.DOMAIN) {
	    p = new DomainProfile();
	} else if (scope == Profile.USER) {
	    p = new UserProfile();
	} else {
	    p = new RoleProfile();
	}
	p.init(name, scope);
	return p;
    }

    public static Profile getProfileAdmin(Session sess, String name, int scope)
	throws ProfileException {
	// The check is needed because reading an absent file gives an empty profile, not an error.
	if (!Profile.isProfileExists(sess, name, scope)) {
	    throw new ProfileException("no profile " + name + " of scope " + scope);
	}
	return newProfile(name, scope);
    }

    /** A new, empty profile; store() writes it. */
    public static Profile createProfile(Session sess, String name, int scope)
	throws ProfileException {
	// Nothing is written here; the file appears only when store() is called.
	if (Profile.isProfileExists(sess, name, scope)) {
	    throw new ProfileException("profile " + name + " exists");
	}
	return newProfile(name, scope);
    }

    /**
     * The names of the profiles of a scope under the domain whose own
     * attribute attr has the value; names are the keys and the values.
     */
    public static Hashtable searchProfileNames(Session sess, String domain,
	String attr, String value, int scope) throws ProfileException {
	Hashtable result = new Hashtable();
	String dir = Profile.normalize(domain);
	// list() gives null for a missing folder, which gives an empty result. With domain "dom" and
	// scope 9, "ann.properties" in user/dom gives "/dom/ann".
	String[] files = ProfileInstance.getFolder(dir, scope).list();
	for (int i = 0; files != null && i < files.length; i++) {
	    if (!files[i].endsWith(".properties")) {
		continue;
	    }
	    String name = Profile.normalize(dir + "/"
		+ files[i].substring(0, files[i].length() - ".properties".length()));
	    ProfileInstance p = new ProfileInstance(name, scope);
	    // Only the profile's own file is read, not its role or domain, so inherited values never
	    // match. The comparison is exact and case-sensitive.
	    ProfileAttribute a = (ProfileAttribute) p.attributes.get(attr);
	    Enumeration v = (a == null) ? null : a.getValues();
	    while (v != null && v.hasMoreElements()) {
		if (value.equals(v.nextElement())) {
		    // A profile that holds the value twice is listed once.
		    result.put(name, name);
		}
	    }
	}
	return result;
    }
}
