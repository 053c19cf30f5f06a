package com.meltatra.portalserver.session;

import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.profile.ProfileManager;
import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.util.SystemProperties;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * A session as any JVM sees it. A session of this JVM's own server is read
 * from InternalSession; any other goes over HTTP to the session server that
 * its SessionID names (path /session/, see SessionServlet).
 */
public class Session {

    /* this JVM's listeners: SessionID -> Vector of SessionListener */
    private static Hashtable listeners = new Hashtable();

    /** The last path segment of the notification URL given to session servers. */
    public static final String NOTICE_KEY =
	Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);

    private SessionID sid;
    private Properties info = new Properties();

    private Session(SessionID sid) {
	this.sid = sid;
    }

    public static Session getSession(SessionID sid) throws SessionException {
	Session s = new Session(sid);
	s.refresh(false);
	return s;
    }

    /** Reads the session again; reset restarts its idle time. */
    public void refresh(boolean reset) throws SessionException {
	InternalSession is = InternalSession.getSession(sid);
	if (is != null) {
	    info = is.getInfo(reset);
	} else {
	    info = call("get", "&reset=" + reset);
	}
    }

    public int getState(boolean reset) throws SessionException {
	refresh(reset);
	return Integer.parseInt(info.getProperty("state"));
    }

    public String getProperty(String name) {
	return info.getProperty("p." + name);
    }

    public void setProperty(String name, String value) throws SessionException {
	InternalSession is = InternalSession.getSession(sid);
	if (is != null) {
	    is.putProperty(name, value);
	} else {
	    call("set", "&name=" + encode(name) + "&value=" + encode(value));
	}
	info.put("p." + name, value);
    }

    public String getClientID() {
	return info.getProperty("clientID");
    }

    /** The profile of the session's user, "/domain/clientID". */
    public Profile getUserProfile() throws ProfileException {
	return ProfileManager.getProfileAdmin(this, info.getProperty("domain") + "/" + getClientID(),
					      Profile.USER);
    }

    /** The user's attributes of the application: the user profile holds them. */
    public Profile getAppProfile(String application) throws ProfileException {
	return getUserProfile();
    }

    public void destroy() throws SessionException {
	InternalSession is = InternalSession.getSession(sid);
	if (is != null) {
	    is.destroy();
	} else {
	    call("destroy", "");
	}
    }

    /**
     * The listener is told of every change of this session. A session of
     * another server posts them to this JVM's notification URL (setting
     * ips.notification.url, and NOTICE_KEY as a last path segment), served by
     * PLLNotificationServlet.
     */
    public void addSessionListener(SessionListener l) throws SessionException {
	if (InternalSession.getSession(sid) == null) {
	    String url = SystemProperties.get("ips.notification.url");
	    if (url == null) {
		throw new SessionException("ips.notification.url is not set");
	    }
	    call("addListener", "&url=" + encode(url + "/" + NOTICE_KEY));
	}
	synchronized (listeners) {
	    Vector v = (Vector) listeners.get(sid);
	    if (v == null) {
		v = new Vector();
		listeners.put(sid, v);
	    }
	    v.addElement(l);
	}
    }

    /** Tells this JVM's listeners of the session of a change. */
    public static void notifyListeners(SessionID sid, int type) {
	Vector v = (Vector) listeners.get(sid);
	if (v == null) {
	    return;
	}
	if (type == SessionEvent.DESTROYED) {
	    listeners.remove(sid);
	}
	SessionEvent e = new SessionEvent(new Session(sid), type);
	for (Enumeration en = ((Vector) v.clone()).elements(); en.hasMoreElements();) {
	    ((SessionListener) en.nextElement()).sessionChanged(e);
	}
    }

    private Properties call(String op, String args) throws SessionException {
	if (sid.getSessionServer() == null) {
	    throw new SessionException("Invalid session ID " + sid);
	}
	try {
	    URL url = new URL(sid.getSessionServerProtocol() + "://" + sid.getSessionServer()
			      + ":" + sid.getSessionServerPort() + "/session/" + op
			      + "?sid=" + encode(sid.toString()) + args);
	    HttpURLConnection c = (HttpURLConnection) url.openConnection();
	    int code = c.getResponseCode();
	    if (code != 200) {
		throw new SessionException("Session server: " + code + " " + c.getResponseMessage());
	    }
	    Properties p = new Properties();
	    InputStream in = c.getInputStream();
	    p.load(in);
	    in.close();
	    return p;
	} catch (java.io.IOException e) {
	    throw new SessionException("Session server: " + e);
	}
    }

    private static String encode(String s) throws SessionException {
	try {
	    return URLEncoder.encode(s, "UTF-8");
	} catch (java.io.UnsupportedEncodingException e) {
	    throw new SessionException(e.toString());
	}
    }
}
