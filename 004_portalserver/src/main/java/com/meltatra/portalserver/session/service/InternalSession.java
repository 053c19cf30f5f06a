/*
 * Holds one session of this server, plus the static registry that newSession fills and destroy
 * empties, where Session and SessionServlet look sessions up by id. activate moves a session to
 * state 1. It moves from 1 to 2 lazily, when getState or getInfo finds an idle or total limit
 * passed, and destroy sets 3. Each state change and each property change goes first to this JVM's
 * listeners through Session.notifyListeners, then as a form POST to each registered notification
 * URL.
 */
package com.meltatra.portalserver.session.service;

import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionEvent;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.share.SessionEncodeURL;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Password;
import com.meltatra.portalserver.util.SystemProperties;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServletResponse;

/**
 * A session kept by this portal server. States: 0 new, 1 active, 2 timed out,
 * 3 destroyed. Times are in minutes. Every session of this JVM is in a
 * registry by its id until it is destroyed.
 */
public class InternalSession {

    /**
     * Keyed by SessionID, whose equals and hashCode use the encoded string, so an id parsed from a
     * cookie or request finds the same entry.
     */
    private static Hashtable sessions = new Hashtable();
    private static SecureRandom random = new SecureRandom();
    /**
     * Built on the first https notification by notificationSockets, then reused.
     */
    private static SSLSocketFactory notificationSockets;

    private SessionID id;
    private int state = 0;
    private String clientID;
    private String clientDomain;
    private int type = 0;
    private boolean expire = true;
    /**
     * Defaults of 120 minutes in all and 30 idle; getState multiplies them by 60000 to compare
     * with milliseconds.
     */
    private int maxSessionTime = 120;
    private int maxIdleTime = 30;
    private int maxCachingTime = 0;
    private long activeSince;
    private long lastAccess;
    private Hashtable properties = new Hashtable();
    private Vector notificationURLs = new Vector();

    /** Creates a new session of this server for the domain (state 0). */
    public static InternalSession newSession(String domain) {
	InternalSession s = new InternalSession();
	// The random part is a nonnegative long in base 36; the fields follow the order random,
	// protocol, server, port, domain that the SessionID constructor splits on '@', so the new id
	// names this server as its session server.
	s.id = new SessionID(Password.encode(Long.toString(random.nextLong() & Long.MAX_VALUE, 36)
	    + "@" + SystemProperties.get("ips.server.protocol")
	    + "@" + SystemProperties.get("ips.server.host")
	    + "@" + SystemProperties.get("ips.server.port") + "@" + domain));
	s.clientDomain = domain;
	// Registered before it is returned, so getSession finds it while it is still in state 0.
	sessions.put(s.id, s);
	return s;
    }

    /** The session of this server with that id, or null. */
    public static InternalSession getSession(SessionID sid) {
	return (InternalSession) sessions.get(sid);
    }

    public SessionID getID() {
	return id;
    }

    public int getState() {
	boolean timedOut = false;
	synchronized (this) {
	    long now = System.currentTimeMillis();
	    // Only an active session that expires can time out; the long literal keeps the product in
	    // long arithmetic, e.g. 30 minutes gives 1,800,000 ms, so a session last touched 1,900,000
	    // ms ago moves to 2.
	    if (state == 1 && expire && (now - lastAccess > maxIdleTime * 60000L
					 || now - activeSince > maxSessionTime * 60000L)) {
		state = 2;
		timedOut = true;
	    }
	}
	// listeners are told outside the lock: they may read this session again
	if (timedOut) {
	    notifyChange(SessionEvent.TIMED_OUT);
	}
	// A timed out session stays in state 2 until activate, reactivate or destroy.
	return state;
    }

    public String getProperty(String name) {
	return (String) properties.get(name);
    }

    public void putProperty(String name, String value) {
	properties.put(name, value);
	// Listeners are told even when the new value equals the old one.
	notifyChange(SessionEvent.PROPERTY_CHANGED);
    }

    public String getClientID() {
	return clientID;
    }

    public void setClientID(String clientID) {
	this.clientID = clientID;
    }

    public void setClientDomain(String clientDomain) {
	this.clientDomain = clientDomain;
    }

    public void setExpire(boolean expire) {
	this.expire = expire;
    }

    public void setType(int type) {
	this.type = type;
    }

    public void setMaxSessionTime(int minutes) {
	maxSessionTime = minutes;
    }

    public void setMaxIdleTime(int minutes) {
	maxIdleTime = minutes;
    }

    public void setMaxCachingTime(int minutes) {
	maxCachingTime = minutes;
    }

    public void activate() {
	synchronized (this) {
	    // Both clocks start together, so the idle and total limits are measured from this moment.
	    activeSince = lastAccess = System.currentTimeMillis();
	    state = 1;
	}
	notifyChange(SessionEvent.ACTIVATED);
    }

    /** Makes a timed out session active again, with its times restarted. */
    public void reactivate() {
	activate();
    }

    public void destroy() {
	state = 3;
	// After this, getSession returns null for the id, so SessionServlet answers 404.
	sessions.remove(id);
	notifyChange(SessionEvent.DESTROYED);
    }

    public String encodeURL(HttpServletResponse res, String url) {
	return SessionEncodeURL.encodeURL(url, id.toString());
    }

    /**
     * The state (its idle time restarted when reset), client and properties,
     * as Session reads them; property names are prefixed with "p.".
     */
    public Properties getInfo(boolean reset) {
	Properties p = new Properties();
	// getState runs first, so an expired session is marked 2 before the reset check, and reading a
	// timed out session does not make it active again.
	p.put("state", Integer.toString(getState()));
	if (reset && state == 1) {
	    lastAccess = System.currentTimeMillis();
	}
	if (clientID != null) {
	    p.put("clientID", clientID);
	}
	p.put("domain", clientDomain);
	for (Enumeration e = properties.keys(); e.hasMoreElements();) {
	    String name = (String) e.nextElement();
	    // The prefix keeps properties apart from the state, clientID and domain keys;
	    // Session.getProperty adds it when reading.
	    p.put("p." + name, properties.get(name));
	}
	return p;
    }

    /** A listener in another JVM: changes are posted to its notification URL. */
    public void addNotificationURL(String url) {
	// Duplicates are ignored, so a JVM that adds a listener twice still gets one POST per change.
	if (!notificationURLs.contains(url)) {
	    notificationURLs.addElement(url);
	}
    }

    private void notifyChange(int eventType) {
	// Local listeners are told before any remote POST, so a slow or failing URL does not delay
	// them.
	Session.notifyListeners(id, eventType);
	for (Enumeration e = notificationURLs.elements(); e.hasMoreElements();) {
	    String url = (String) e.nextElement();
	    try {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (c instanceof HttpsURLConnection) {
		    ((HttpsURLConnection) c).setSSLSocketFactory(notificationSockets());
		}
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(("sid=" + URLEncoder.encode(id.toString(), "UTF-8")
			   + "&type=" + eventType).getBytes("UTF-8"));
		out.close();
		// Reading the response code sends the request and waits for the reply; the body is not
		// read.
		c.getResponseCode();
		c.disconnect();
	    } catch (Exception ex) {
		// A failure at one URL is logged and the loop goes on with the next; that URL stays
		// registered.
		Debug.getInstance("iwtSession").error("cannot notify " + url, ex);
	    }
	}
    }

    /**
     * Sockets for https notification URLs: they trust the certificates of the
     * key store that ips.notification.truststore names (the gateway's).
     */
    private static synchronized SSLSocketFactory notificationSockets() throws Exception {
	// Built once; the static synchronized method keeps two first callers from each loading the key
	// store.
	if (notificationSockets == null) {
	    KeyStore ks = KeyStore.getInstance("PKCS12");
	    FileInputStream in = new FileInputStream(SystemProperties.get("ips.notification.truststore"));
	    try {
		ks.load(in, SystemProperties.get("ips.notification.truststore.password").toCharArray());
	    } finally {
		in.close();
	    }
	    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    tmf.init(ks);
	    SSLContext ctx = SSLContext.getInstance("TLS");
	    // No key managers are given, so these sockets present no client certificate; they only
	    // check the server's against the loaded store.
	    ctx.init(null, tmf.getTrustManagers(), null);
	    notificationSockets = ctx.getSocketFactory();
	}
	return notificationSockets;
    }

    public String toString() {
	return "InternalSession " + id + " state=" + state + " client=" + clientID
	    + " domain=" + clientDomain + " type=" + type;
    }
}
