package com.meltatra.portalserver.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A named debug channel. Levels, by name: off, error, warning, message, on.
 * A new channel starts at the level of the setting <code>ips.debug.level</code>
 * (default error). Output goes to the file named by <code>ips.debug.file</code>
 * (appended), or to System.err. Every channel is kept in a registry by name, so
 * its level can be read and changed later (getNames, getInstance, getLevel,
 * setDebug(String)).
 */
public class Debug {

    public static final int OFF = 0;
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int MESSAGE = 3;
    public static final int ON = 4;
    /**
     * The index equals the level constant, e.g. LEVELS[ERROR] is "error".
     */
    public static final String[] LEVELS = { "off", "error", "warning", "message", "on" };

    private static Hashtable channels = new Hashtable();
    private static PrintStream out = null;

    private String name;
    private int level;

    public Debug(String name) {
	this.name = name;
	level = toLevel(SystemProperties.get("ips.debug.level", "error"));
	// An unknown level name in the setting falls back to ERROR.
	if (level < 0) {
	    level = ERROR;
	}
	// Every new Debug registers itself, so a second Debug with a name already in use replaces the
	// first in the registry.
	channels.put(name, this);
    }

    /**
     * Synchronized so that two threads asking for the same new name get one channel.
     */
    public static synchronized Debug getInstance(String name) {
	Debug d = (Debug) channels.get(name);
	if (d == null) {
	    d = new Debug(name);
	}
	return d;
    }

    /** The names of all channels. */
    public static Enumeration getNames() {
	return channels.keys();
    }

    private static int toLevel(String s) {
	for (int i = 0; i < LEVELS.length; i++) {
	    if (LEVELS[i].equalsIgnoreCase(s)) {
		return i;
	    }
	}
	return -1;
    }

    public String getName() {
	return name;
    }

    /** The level name of this channel. */
    public String getLevel() {
	return LEVELS[level];
    }

    public void setDebug() {
	level = ON;
    }

    public void setDebug(int level) {
	// Must be 0 to 4, because getLevel indexes LEVELS with it.
	this.level = level;
    }

    /** Sets the level by name; false if the name is no level. */
    public boolean setDebug(String levelName) {
	int l = toLevel(levelName);
	if (l < 0) {
	    return false;
	}
	level = l;
	return true;
    }

    public boolean messageEnabled() {
	return level >= MESSAGE;
    }

    public boolean debugEnabled() {
	// Uses the same threshold as messageEnabled.
	return level >= MESSAGE;
    }

    public void message(String msg) {
	message(msg, null);
    }

    public void message(String msg, Throwable t) {
	if (level >= MESSAGE) {
	    write("message", msg, t);
	}
    }

    public void warning(String msg) {
	warning(msg, null);
    }

    public void warning(String msg, Throwable t) {
	if (level >= WARNING) {
	    write("WARNING", msg, t);
	}
    }

    public void error(String msg) {
	error(msg, null);
    }

    public void error(String msg, Throwable t) {
	if (level >= ERROR) {
	    write("ERROR", msg, t);
	}
    }

    private static synchronized PrintStream getOut() {
	if (out == null) {
	    String file = SystemProperties.get("ips.debug.file");
	    // The stream is chosen once per JVM, and stays System.err when the file cannot be opened.
	    out = System.err;
	    if (file != null && file.length() > 0) {
		try {
		    out = new PrintStream(new FileOutputStream(file, true), true);
		} catch (IOException e) {
		    System.err.println("Debug: cannot open " + file + ": " + e);
		}
	    }
	}
	return out;
    }

    private void write(String kind, String msg, Throwable t) {
	PrintStream p = getOut();
	// Locking the stream keeps one line and its stack trace together when several channels write.
	synchronized (p) {
	    p.println(new Date() + " " + name + " " + kind + ": " + msg);
	    if (t != null) {
		t.printStackTrace(p);
	    }
	}
    }
}
