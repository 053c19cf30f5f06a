/*
 * Reads the gateway's settings from two profiles, fetched once with its application session.
 * createDefault must run first: it loads the named application profile and the iwtPlatform
 * profile. Every getter goes through getValues, which returns an empty Vector when the attribute
 * is missing or reading fails, so callers get their default instead of an error. getApp methods
 * read the application profile and getPF methods read the platform one.
 */
package com.meltatra.portalserver.gwutils;

import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileManager;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.SystemProperties;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * PropertiesProfile -- the gateway's application session (sess), its
 * application profile and the platform profile iwtPlatform. A missing
 * attribute gives the default.
 */
public class PropertiesProfile {

    public static Session sess = null;
    private static Profile app = null;
    private static Profile platform = null;

    /**
     * If a step fails, the fields not yet set stay null; getValues then catches the resulting
     * exception, so the getters return defaults.
     */
    public static void createDefault(String name, SessionID sid) {
	try {
	    sess = Session.getSession(sid);
	    app = ProfileManager.getProfileAdmin(sess, name, Profile.APPLICATION);
	    platform = ProfileManager.getProfileAdmin(
		sess, "iwtPlatform", Profile.APPLICATION);
	} catch (Exception e) {
	    GWDebug.debug.error("PropertiesProfile: cannot read " + name, e);
	}
    }

    private static Vector getValues(Profile p, String name) {
	Vector v = new Vector();
	try {
	    for (Enumeration e = p.getAttribute(name); e.hasMoreElements();) {
		v.addElement(e.nextElement());
	    }
	} catch (Exception e) {
	}
	return v;
    }

    public static String getAppString(String name, String def) {
	Vector v = getValues(app, name);
	return v.isEmpty() ? def : (String) v.elementAt(0);
    }

    public static int getAppInt(String name, int def) {
	try {
	    // A missing attribute yields an empty string, which fails to parse. For example, " 8080 "
	    // gives 8080, but a missing or "abc" value gives def.
	    return Integer.parseInt(getAppString(name, "").trim());
	} catch (NumberFormatException e) {
	    return def;
	}
    }

    public static boolean getAppBoolean(String name, boolean def) {
	String s = getAppString(name, null);
	// Any value other than true, in any letter case, gives false rather than def; def applies only
	// to a missing attribute.
	return s == null ? def : s.trim().equalsIgnoreCase("true");
    }

    /** The values of the attribute, lower case if toLower. */
    public static HashSet getAppHashSet(String name, boolean toLower) {
	HashSet set = new HashSet();
	Vector v = getValues(app, name);
	for (int i = 0; i < v.size(); i++) {
	    String s = (String) v.elementAt(i);
	    set.add(toLower ? s.toLowerCase() : s);
	}
	return set;
    }

    public static List getAppList(String name) {
	return new ArrayList(getValues(app, name));
    }

    public static String getPFString(String name, String def) {
	Vector v = getValues(platform, name);
	return v.isEmpty() ? def : (String) v.elementAt(0);
    }

    public static Vector getPFVector(String name) {
	return getValues(platform, name);
    }

    /**
     * True for a gateway; false for a proxy (netlet or HTTP) next to the
     * portal server (setting ips.gateway.isgateway=false).
     */
    public static boolean isGateway() {
	// Only the exact value false returns false; an unset setting counts as a gateway.
	return !"false".equals(SystemProperties.get("ips.gateway.isgateway"));
    }
}
