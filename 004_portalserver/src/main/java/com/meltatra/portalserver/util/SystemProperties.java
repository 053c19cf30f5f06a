package com.meltatra.portalserver.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The platform settings: one properties file, its path given by the Java
 * system property <code>ips.config</code> (default
 * <code>data/platform.properties</code>). A Java system property of the same
 * name wins over a line of the file.
 */
public class SystemProperties {

    private static Properties props = null;

    private static synchronized Properties load() {
	if (props == null) {
	    Properties p = new Properties();
	    // ips.config comes only from Java system properties, never from the file.
	    String file = System.getProperty("ips.config", "data/platform.properties");
	    try {
		InputStream in = new FileInputStream(file);
		try {
		    p.load(in);
		} finally {
		    in.close();
		}
	    } catch (IOException e) {
		// An unreadable file leaves an empty set, which is kept and not read again.
		System.err.println("SystemProperties: cannot read " + file + ": " + e);
	    }
	    props = p;
	}
	return props;
    }

    /** The names of the settings of the file. */
    public static Enumeration getNames() {
	// Lists only the file's settings, not names set only as system properties.
	return load().propertyNames();
    }

    public static String get(String key) {
	return get(key, null);
    }

    public static String get(String key, String def) {
	// Checked on every call, so a system property set after loading still wins.
	String value = System.getProperty(key);
	if (value == null) {
	    value = load().getProperty(key, def);
	}
	return value;
    }
}
