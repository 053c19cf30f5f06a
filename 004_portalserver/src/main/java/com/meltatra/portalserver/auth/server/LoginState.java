package com.meltatra.portalserver.auth.server;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The state of one login in progress: the current screen (0 for the first),
 * START or REPLY, the time the screen was sent, and the values the user gave
 * on each screen, kept under the property names of the screen (TOKENj or
 * PASSWORDj).
 */
public class LoginState {
    private ModuleProperties modProps;
    /**
     * Counted from 0, while the module file counts screens from 1.
     */
    private int screen = 0;
    private String state = "START";
    private long time = 0;
    private String sessionId = null;
    /**
     * A screen's entry is made at its first read or write.
     */
    private Hashtable values = new Hashtable();   // screen -> Properties
    private Hashtable replaceText = new Hashtable(); // "screen.idx" -> text

    public LoginState(ModuleProperties modProps) {
	this.modProps = modProps;
    }

    public int getScreen() {
	return screen;
    }

    public void setScreen(int screen) {
	this.screen = screen;
    }

    public int getNumberOfScreens() {
	return modProps.getNumberOfScreens();
    }

    /** Moves to the next screen and returns it, or -1 after the last one. */
    public int getNextScreen() {
	// The count moves even past the end: with 2 screens, screen 1 becomes 2 and -1 is returned.
	screen++;
	if (screen >= getNumberOfScreens()) {
	    return -1;
	}
	return screen;
    }

    public Properties getScreenProperties(int screen) {
	return modProps.getScreenProperties(screen);
    }

    public String getState() {
	return state;
    }

    public void setState(String state) {
	this.state = state;
    }

    public void setTime() {
	time = new Date().getTime();
    }

    public long getTime() {
	return time;
    }

    public String getSessionId() {
	return sessionId;
    }

    public void setSessionId(String sessionId) {
	this.sessionId = sessionId;
    }

    private Properties values(int screen) {
	// Integer keys compare by value, so each screen finds the same Properties.
	Properties p = (Properties) values.get(new Integer(screen));
	if (p == null) {
	    p = new Properties();
	    values.put(new Integer(screen), p);
	}
	return p;
    }

    public void setTokenValue(int screen, String key, String val) {
	values(screen).put(key, val);
    }

    /** The value of field idx (0 for the first) of the screen. */
    public String getTokenValue(int screen, int idx) {
	Properties p = values(screen);
	// A field is either TOKENidx or PASSWORDidx; the token wins if both are set.
	String v = p.getProperty("TOKEN" + idx);
	return v != null ? v : p.getProperty("PASSWORD" + idx);
    }

    public String getTokenValue(int screen, String name) {
	return values(screen).getProperty(name);
    }

    /** The field names of the screen, each with its label. */
    public Properties getAllTokenNames(int screen) {
	Properties names = new Properties();
	Properties sp = getScreenProperties(screen);
	for (Enumeration e = sp.propertyNames(); e.hasMoreElements();) {
	    String key = (String) e.nextElement();
	    if (key.startsWith("TOKEN") || key.startsWith("PASSWORD")) {
		names.put(key, sp.getProperty(key));
	    }
	}
	return names;
    }

    public String[] getAllTokenValues(int screen) {
	// Fields are numbered across both kinds, e.g. TOKEN0 then PASSWORD1.
	int n = modProps.getNumberOfTokens(screen) + modProps.getNumberOfPasswords(screen);
	String[] v = new String[n];
	for (int i = 0; i < n; i++) {
	    v[i] = getTokenValue(screen, i);
	}
	return v;
    }

    public void setReplaceText(int screen, int idx, String text) {
	// Key as "screen.idx", e.g. "1.0".
	replaceText.put(screen + "." + idx, text);
    }

    /** The text for the &lt;REPLACE&gt; tag of field idx of the screen being sent. */
    public String getReplaceText(int idx) {
	// Uses the current screen; a missing text gives "", so the tag is replaced by nothing.
	String t = (String) replaceText.get(screen + "." + idx);
	return t == null ? "" : t;
    }
}
