/*
 * Turns a resource bundle, found through the portal util Locale helper from a base name and a
 * language, into text with one key=value line for each key.
 */
package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.util.Locale;

import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 *  Dumps the contents of a resource bundle as key=value lines.
 */
public class NetFileResource {
    
    private static final String sccsID = "@(#)NetFileResource.java\t1.4 99/09/17 Sun Microsystems, Inc.";

    public String getAppletResources(String baseName, String language) {
        StringBuffer sb = new StringBuffer();
        String s, key;
        String resourceName = "";
        String oldResourceName = "";

        Locale l = new com.meltatra.portalserver.util.Locale();
        ResourceBundle in = l.getResourceBundle(baseName, language);

        // Lines come in the order of the bundle's key enumeration, and every line ends with \n,
        // the last one included.
        for (Enumeration e = in.getKeys(); e.hasMoreElements() ;) {
            key = (String)e.nextElement();
            s = in.getString(key);

            sb.append( key + "=" + s);
            sb.append( '\n');
        }
        return sb.toString();
    }

    public static void main(String argv[]) {
        new NetFileResource();
    }
}
