package com.meltatra.portalserver.debug.applet;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.PropertyResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;

import unnamed.DebugTreeNode;

/**
 * Base panel for one tab; subclasses fetch key=value text data from the node's host and fill
 * values.
 */
public class StatsPanel extends JPanel {
    protected static Dimension defaultSize =
        new Dimension(640, 480);
    protected HashMap values = null;
    protected DebugTreeNode node;
    private static String basePath = null;

    /**
     * Opens a stream corresponding to the path, using the top-level
     * URL if defined, the hostname in the node, and finally, the
     * relative portion of the URL.
     */
    public InputStream openDataStream(String relUrl) throws Exception {
        StringBuffer url = new StringBuffer();
        // The base path is prefixed only when basePath is set and the node reports no children.
        if (basePath != null && !node.createChildren()) {
            url.append(basePath);
            url.append("/");
        }
        // The URL is base path, node name, node path and relUrl joined with no separator added
        // between the last three.
        url.append(getNodeName());
        url.append(node.getPath());
        url.append(relUrl);
        
        DebugFrame.logMessage("ContactingHost", getNodeName());
        URL rellUrl = new URL(url.toString());
        URLConnection conn = rellUrl.openConnection();
        // Anything other than plain text is reported as a missing session
        if (!conn.getContentType().startsWith("text/plain")) {
            throw new IOException(DebugFrame.getResource("noSession"));
        }
        return conn.getInputStream();
    }

    public JComponent asComponent() {
        setPreferredSize(defaultSize);
        return (JComponent) this;
    }

    /**
     * Closes the input stream without throwing an IOException
     */
    public void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {stream.close();} catch (IOException ex) {}
        }
    }

    /**
     * Copies the properties of the bundle into the values map.
     */
    private void loadValues(PropertyResourceBundle bundle) {
        // A fresh map per load, so keys from an earlier response never survive.
        values = new HashMap();
        Enumeration keys = bundle.getKeys();
        int propertyCount = 0;
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = bundle.getString(key);
            values.put(key, value);
            propertyCount++;
        }
    }


    /**
     * Creates a panel for the given tree node.
     */
    public StatsPanel(DebugTreeNode node) {
        this.node = node;
    }

    /**
     * Default implementation does nothing
     */
    public void refresh() {}

    /**
     * Retrieves the node name.
     */
    public String getNodeName() {
        return node.toString();
    }
    
    /**
     * Sets the URL prefix for the root of the web host.
     */
    public static void setBasePath(String url) {
        basePath = url;
    }

    /**
     * Loads the values from the given relative URL; if they are
     * not available, the error is written to the log panel.
     */
    protected void loadData(String relUrl) {
        // After a failed load, values keeps whatever the previous successful load left, or null if
        // none succeeded.
        InputStream dataStream = null;
        try {
            dataStream = openDataStream(relUrl);
            loadValues(new PropertyResourceBundle(dataStream));
        } catch (Exception ex) {
            DebugFrame.logError("NoData", ex);
        }
        // Runs on both success and failure, because the catch above does not rethrow.
        closeQuietly(dataStream);
    }

    /**
     * Returns the values accumulated from the last load
     */
    public HashMap getValues() {
        return values;
    }
}
