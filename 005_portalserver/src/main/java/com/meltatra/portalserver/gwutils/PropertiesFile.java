package com.meltatra.portalserver.gwutils;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * PropertiesFile -- a properties file read from a URL; a file that cannot
 * be read has no entries.
 */
public class PropertiesFile {

    private Properties props = new Properties();

    /**
     * Any failure (a bad URL or an unreadable stream) leaves props empty, so every getString
     * returns its default.
     */
    public PropertiesFile(String url) {
	try {
	    InputStream in = new URL(url).openStream();
	    props.load(in);
	    in.close();
	} catch (Exception e) {
	}
    }

    public String getString(String key, String def) {
	return props.getProperty(key, def);
    }
}
