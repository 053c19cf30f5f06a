package com.meltatra.portalserver.auth.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The login screens of a module, read from its <code>&lt;Module&gt;.properties</code>.
 * Every key is <code>&lt;n&gt;.&lt;KEY&gt;</code>, n being the screen (1 for the
 * first); KEY is one of #TOKENS, #PASSWORDS, #ATTRIBUTES, TEXT, IMAGE, MODULE,
 * TIMEOUT (seconds), TOKENj, PASSWORDj, or the upper-case file identifier
 * (e.g. HTML) naming a template of its own. A file without screens describes
 * a module that asks nothing.
 */
public class ModuleProperties {
    private Vector screens = new Vector();

    public ModuleProperties(String module, String file, String fileId)
	throws LoginException {
	Properties all = new Properties();
	try {
	    InputStream in = new FileInputStream(file);
	    try {
		all.load(in);
	    } finally {
		in.close();
	    }
	} catch (IOException e) {
	    // Any read failure is reported with the file and the module.
	    throw new LoginException("Cannot read " + file + " of " + module);
	}
	for (Enumeration e = all.propertyNames(); e.hasMoreElements();) {
	    String key = (String) e.nextElement();
	    int dot = key.indexOf('.');
	    // Every key must start with a screen number and a dot; the first dot splits it, so "1.a.b"
	    // gives key "a.b".
	    int n = Integer.parseInt(key.substring(0, dot));
	    // Gaps are filled with empty screens: a file with only "3.TEXT" has 3 screens, the first
	    // two empty.
	    while (screens.size() < n) {
		screens.addElement(new Properties());
	    }
	    ((Properties) screens.elementAt(n - 1)).put(key.substring(dot + 1),
							all.getProperty(key));
	}
    }

    public int getNumberOfScreens() {
	return screens.size();
    }

    /** The screen's properties; empty ones for a screen that does not exist. */
    public Properties getScreenProperties(int screen) {
	if (screen < 0 || screen >= screens.size()) {
	    return new Properties();
	}
	return (Properties) screens.elementAt(screen);
    }

    private int count(int screen, String key) {
	// A missing count is 0; a value that is not a number throws NumberFormatException.
	return Integer.parseInt(getScreenProperties(screen).getProperty(key, "0"));
    }

    public int getNumberOfTokens(int screen) {
	return count(screen, "#TOKENS");
    }

    public int getNumberOfPasswords(int screen) {
	return count(screen, "#PASSWORDS");
    }

    public int getNumberOfAttributes(int screen) {
	return count(screen, "#ATTRIBUTES");
    }

    /** Seconds allowed for the reply to the screen (60 if not set). */
    public long getTimeout(int screen) {
	return Long.parseLong(getScreenProperties(screen).getProperty("TIMEOUT", "60"));
    }
}
