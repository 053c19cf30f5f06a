package com.meltatra.portalserver.debug.applet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Static helpers of the debug applet: resource strings, log lines and the host lists.
 */
public class DebugUtil {

    /**
     * Returns the resource string for the key, or the key itself.
     */
    public static String getString(String key) {
        return DebugFrame.getResource(key);
    }

    /**
     * Writes a resource string and a message to the log panel.
     */
    public static void showMessage(String key, String msg) {
        DebugFrame.logMessage(key, msg);
    }

    /**
     * Writes a resource string and an exception to the log panel.
     */
    public static void showError(String key, Exception ex) {
        DebugFrame.logError(key, ex);
    }

    /**
     * Asks the origin host's debug servlet for a comma-separated list
     * ("gateways" or "servers"); returns "" if it cannot be read.
     */
    public static String callServlet(String method) {
        BufferedReader reader = null;
        try {
            URL url = new URL(DebugFrame.getOriginUrl() + "/DebugServlet/" + method);
            URLConnection conn = url.openConnection();
            // Any other content type is treated as a missing session. A null content type throws
            // in startsWith and ends in the same catch, so the result is "".
            if (!conn.getContentType().startsWith("text/plain")) {
                throw new IOException(getString("noSession"));
            }
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = reader.readLine();
            // Only the first line is read; an empty body gives "".
            return line == null ? "" : line.trim();
        } catch (Exception ex) {
            // Every failure is logged and reported as an empty list, so callers never see an
            // exception.
            showError("NoData", ex);
            return "";
        } finally {
            if (reader != null) {
                // A failed close is ignored because the result is already decided.
                try {reader.close();} catch (IOException ex) {}
            }
        }
    }
}
