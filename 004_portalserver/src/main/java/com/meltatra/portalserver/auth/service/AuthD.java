/*
 * Holds the auth service's settings, read from SystemProperties with fallbacks, in one lazily
 * built instance that getAuth returns. The constructor reads ips.auth.modules as
 * whitespace-separated class names and registers each under its simple name.
 * getAuthenticatorForName then builds a new Login from that registry by reflection. Domain lookups
 * read the profile store through the daemon's own session, which getAuthSession creates once. The
 * client methods answer for html whatever the request, and the session methods pass straight to
 * InternalSession.
 */
package com.meltatra.portalserver.auth.service;

import com.meltatra.portalserver.auth.server.Login;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.profile.ProfileManager;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Locale;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * The auth daemon: its settings (keys ips.auth.* of the platform settings),
 * the registry of login modules, the one client type (html), the cookies,
 * the domains and the sessions of the login service.
 */
public class AuthD {
    public static Debug debug = Debug.getInstance("iwtAuth");
    public static Hashtable lw = new Hashtable();

    private static AuthD auth = null;
    /**
     * Changed only through setInitialized and setInitializing; nothing else in this class writes
     * them.
     */
    private static boolean initialized = false;
    private static boolean initializing = false;
    private static Session authSession = null;

    /**
     * Starts false and is never set here, so it changes only by direct assignment from outside.
     */
    public boolean clientDetectionEnabled = false;
    public ResourceBundle bundle;

    /**
     * A repeated simple name overwrites the earlier class here but is added to moduleNames again.
     */
    private Hashtable modules = new Hashtable(); // name -> class name
    /**
     * Keeps the order the modules have in ips.auth.modules, which getAuthenticators enumerates.
     */
    private Vector moduleNames = new Vector();

    private AuthD() {
	bundle = Locale.getInstallResourceBundle("iwtAuth");
	// Splits on whitespace; "a.b.LDAP Unix" registers LDAP as a.b.LDAP and Unix as Unix, since a
	// name without a dot keeps the whole token.
	StringTokenizer st = new StringTokenizer(SystemProperties.get("ips.auth.modules", ""));
	while (st.hasMoreTokens()) {
	    String cls = st.nextToken();
	    String name = cls.substring(cls.lastIndexOf('.') + 1);
	    modules.put(name, cls);
	    moduleNames.addElement(name);
	}
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized AuthD getAuth() {
	if (auth == null) {
	    auth = new AuthD();
	}
	return auth;
    }

    public static boolean isInitialized() {
	return initialized;
    }

    public static boolean isInitializing() {
	return initializing;
    }

    public static void setInitialized(boolean b) {
	initialized = b;
    }

    public static void setInitializing(boolean b) {
	initializing = b;
    }

    /** The session of the auth daemon itself, used to read the profiles. */
    public static synchronized Session getAuthSession() {
	// Built once and then cached. If Session.getSession fails, authSession stays null and the next
	// call makes another InternalSession.
	if (authSession == null) {
	    InternalSession s = InternalSession.newSession(getAuth().getDefaultDomain());
	    s.setClientID("authentication");
	    // The session does not expire and is activated before it is looked up by its ID.
	    s.setExpire(false);
	    s.activate();
	    try {
		authSession = Session.getSession(s.getID());
	    } catch (SessionException e) {
		debug.error("AuthD: no session", e);
	    }
	}
	return authSession;
    }

    /* login modules */

    public int getAuthenticatorCount() {
	return moduleNames.size();
    }

    public Enumeration getAuthenticators() {
	return moduleNames.elements();
    }

    /** A new instance of the module, initialized, or null if there is none. */
    public Login getAuthenticatorForName(String name) {
	// A null name or an unregistered name gives null, without touching reflection.
	String cls = name == null ? null : (String) modules.get(name);
	if (cls == null) {
	    return null;
	}
	try {
	    // Each call makes a fresh instance through the class's no-argument constructor, so logins
	    // share no module object.
	    Login l = (Login) Class.forName(cls).getDeclaredConstructor().newInstance();
	    l.init();
	    return l;
	} catch (Exception e) {
	    debug.error("AuthD: cannot create module " + cls, e);
	    return null;
	}
    }

    public Hashtable getLoginWorkers() {
	return new Hashtable();
    }

    public String getLoginWorkerClass() {
	return "com.meltatra.portalserver.auth.server.HTMLLoginWorker";
    }

    public void logIt(String msg) {
	String file = SystemProperties.get("ips.auth.log");
	try {
	    // With ips.auth.log unset, messages go to standard output, which is flushed but not
	    // closed. Otherwise the file is opened for appending and closed after each line.
	    PrintWriter out = file == null ? new PrintWriter(System.out)
		: new PrintWriter(new FileWriter(file, true));
	    out.println(new Date() + " " + msg);
	    out.flush();
	    if (file != null) {
		out.close();
	    }
	} catch (Exception e) {
	    debug.error("AuthD: cannot log", e);
	}
    }

    /* cookies */

    public String getCookieName() {
	return SystemProperties.get("ips.cookie.name", "iwtSession");
    }

    public String getPersistentCookieName() {
	return SystemProperties.get("ips.auth.persistentCookie.name", "iwtPCookie");
    }

    public String[] getCookieDomains() {
	// "a.com b.com" gives {"a.com", "b.com"}; an empty or unset setting gives a zero-length array.
	StringTokenizer st = new StringTokenizer(SystemProperties.get("ips.cookie.domains", ""));
	String[] d = new String[st.countTokens()];
	for (int i = 0; i < d.length; i++) {
	    d[i] = st.nextToken();
	}
	return d;
    }

    /** The load balancer cookie's name, or null for none. */
    public String getlbCookieName() {
	return SystemProperties.get("ips.auth.lbCookie.name");
    }

    public String getlbCookieValue() {
	// Falls back to ips.server.host when no value is configured.
	return SystemProperties.get("ips.auth.lbCookie.value",
				    SystemProperties.get("ips.server.host"));
    }

    /* domains */

    public String getDefaultDomain() {
	return SystemProperties.get("ips.auth.defaultDomain");
    }

    public Profile getDomainProfile(String domain) throws ProfileException {
	// Scope 8 is Profile.DOMAIN. getProfileAdmin throws ProfileException when the domain has no
	// profile.
	return ProfileManager.getProfileAdmin(getAuthSession(), "/" + domain, 8);
    }

    /**
     * The domain ("/name", as the admin path names the default domain) of a
     * URL without its scheme (host[:port][/path]): the domain whose
     * iwtAuth-domainURL is its host:port or its host, or null. A domain's own
     * name names it too.
     */
    public String getDomainNameByURL(String url) {
	if (url == null) {
	    return null;
	}
	// First tries the URL as a domain name itself, so "sales" gives "/sales" when that domain
	// profile exists.
	if (Profile.isProfileExists(getAuthSession(), "/" + url, 8)) {
	    return Profile.normalize(url);
	}
	// Keeps the text before the first '/': "myhost:8080/login" gives "myhost:8080".
	String host = url.indexOf('/') < 0 ? url : url.substring(0, url.indexOf('/'));
	try {
	    Hashtable h = ProfileManager.searchProfileNames(getAuthSession(), "/",
					"iwtAuth-domainURL", host, 8);
	    // Only when host:port matches nothing and a port is present is the bare host "myhost"
	    // tried.
	    if (h.isEmpty() && host.indexOf(':') > 0) {
		h = ProfileManager.searchProfileNames(getAuthSession(), "/",
		    "iwtAuth-domainURL", host.substring(0, host.indexOf(':')), 8);
	    }
	    if (!h.isEmpty()) {
		// With several matches, which name is returned depends on Hashtable key order.
		return (String) h.keys().nextElement();
	    }
	} catch (ProfileException e) {
	    debug.warning("AuthD: no domain for " + url, e);
	}
	return null;
    }

    public String getLoginURL() {
	return SystemProperties.get("ips.auth.loginURL", "/login");
    }

    /* the client: html only */

    public String getClientType(HttpServletRequest req) {
	// The request is ignored; every client is html.
	return getDefaultClient();
    }

    public String getDefaultClient() {
	return "html";
    }

    public String getContentType(String clientType) {
	return "text/html";
    }

    public String getFileIdentifier(String clientType) {
	return "html";
    }

    public String getFilePath(String clientType) {
	return null;
    }

    public Vector getCharSets(String clientType) {
	Vector v = new Vector();
	v.addElement(getPlatformCharset());
	return v;
    }

    public String getPlatformLocale() {
	return SystemProperties.get("ips.locale", "en_US");
    }

    public String getPlatformCharset() {
	// ResourceBundle.getString throws MissingResourceException if the bundle has no charset key.
	return Locale.getInstallResourceBundle("iwtUser").getString("charset");
    }

    public String getClientPlatformCharset(Vector charsets, String clientType) {
	return getPlatformCharset();
    }

    public boolean isClientDetectionEnabled() {
	return clientDetectionEnabled;
    }

    public Hashtable getSupportedAuthenticators() {
	return new Hashtable();
    }

    public String getIgnoreHostHeader(String clientType) {
	return "false";
    }

    /* sessions */

    public InternalSession getSession(HttpServletRequest req) {
	return InternalSession.getSession(new SessionID(req));
    }

    public InternalSession newSession(String domain) {
	return InternalSession.newSession(domain);
    }

    public void destroySession(SessionID sid) {
	// A null ID or an unknown session does nothing.
	InternalSession s = sid == null ? null : InternalSession.getSession(sid);
	if (s != null) {
	    s.destroy();
	}
    }
}
