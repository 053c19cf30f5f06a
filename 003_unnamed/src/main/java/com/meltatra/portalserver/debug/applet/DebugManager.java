package com.meltatra.portalserver.debug.applet;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Applet that opens the debug window.
 */
public class DebugManager extends Applet {

    /**
     * Static, so every applet instance in the same JVM shares at most one debug window.
     */
    private static DebugFrame frame = null;
    
    /**
     * Shows a warning dialog if the JVM is not supported,
     * otherwise opens the debug window.
     */
    public void init() {
        if (!isJvmSupported()) {
            final ErrorDialog dlog =
                new ErrorDialog(getParameter("jvmWarning"));
            // The dialog is modal, so init returns only after the user dismisses it, and no frame
            // is opened.
            return;
        }
        if (frame == null) {
            frame = new DebugFrame(this);
        }
    }
    
    /**
     * Closes the debug window and jumps to the page given by the
     * exitURL parameter.
     */
    public void exit() {
        // Release first so the panel timer stops before the browser leaves the page.
        closeFrame();
        
        String url = getParameter("exitURL");
        try {
            URL exitUrl = new URL(getDocumentBase(), url);
            getAppletContext().showDocument(exitUrl);
        } catch (MalformedURLException ex) {
            System.out.println(url + ":" + ex);
        }
    }

    private void closeFrame() {
        if (frame != null) {
            frame.release();
            frame = null;
        }
    }

    /**
     * Releases resources before the applet is stopped.
     */
    public void stop() {
        closeFrame();
    }
    
    /**
     * Returns false if the minor version digit of the JVM is 0 or 1,
     * or if the version cannot be read, and true otherwise.
     */
    private boolean isJvmSupported() {
        try {
            String version = System.getProperty("java.vm.version");
            // The minor release numbers are at position 2 in a "1.x" version string;
            // later version strings do not use that form and are supported.
            if (!version.startsWith("1.")) {
                return true;
            }
            char minor = version.charAt(2);
            // Reads the third character of java.vm.version, e.g. "1.4.2" gives '4', which is
            // supported, while "1.1.8" gives '1', which is rejected.
            boolean supported = minor != '0' && minor != '1';
            return supported;
        } catch (Exception ex) {
            // Also covers a missing property or a version string shorter than three characters.
            return false;
        }
    }
}
