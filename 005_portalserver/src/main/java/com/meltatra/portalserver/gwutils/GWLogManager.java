/*
 * Writes gateway log lines and hands out log IDs. Both flags are read from system properties when
 * the class loads. createDefault picks the output, and write prints only when logging is enabled
 * and an output is open.
 */
package com.meltatra.portalserver.gwutils;

import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

/**
 * GWLogManager -- the gateway log (settings ips.gateway.logging.enabled,
 * ips.gateway.logging.hostlookup, ips.gateway.logging.file; without a file
 * the lines go to System.out). A line: date, category (EProxy, RProxy,
 * netlet), message.
 */
public class GWLogManager {

    public static boolean loggingEnabled = "true".equals(
	SystemProperties.get("ips.gateway.logging.enabled"));
    public static boolean hostLookup = "true".equals(
	SystemProperties.get("ips.gateway.logging.hostlookup"));

    private static PrintStream out = null;
    private static int logId = 0;

    public static void createDefault(SessionID sid, String name) {
	String file = SystemProperties.get("ips.gateway.logging.file", "");
	try {
	    // An empty file setting means standard output. Otherwise the file is appended to with
	    // autoflush, and if opening fails, out stays null and write prints nothing.
	    out = file.length() == 0 ? System.out :
		new PrintStream(new FileOutputStream(file, true), true);
	} catch (Exception e) {
	    GWDebug.debug.error("GWLogManager: cannot open " + file, e);
	}
    }

    public static void write(String category, String msg) {
	if (loggingEnabled && out != null) {
	    out.println(new Date() + " " + category + " " + msg);
	}
    }

    /**
     * Synchronized so that concurrent callers get distinct IDs 1, 2, 3 and so on.
     */
    public static synchronized int getLogId() {
	return ++logId;
    }
}
