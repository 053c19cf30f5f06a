/*
 * createDefault must run before either lookup, because it loads the message bundle. getPFString
 * returns a message by key, and the second form fills the message with arguments through
 * MessageFormat.
 */
package com.meltatra.portalserver.gwutils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * GWLocale -- the gateway's messages (bundle GWLocale.properties).
 */
public class GWLocale {

    private static ResourceBundle bundle = null;

    public static void createDefault() {
	bundle = ResourceBundle.getBundle(
	    "com.meltatra.portalserver.gwutils.GWLocale");
    }

    public static String getPFString(String key) {
	return bundle.getString(key);
    }

    public static String getPFString(String key, Object args[]) {
	return MessageFormat.format(bundle.getString(key), args);
    }
}
