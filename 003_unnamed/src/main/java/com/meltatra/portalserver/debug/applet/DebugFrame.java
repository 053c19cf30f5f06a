package com.meltatra.portalserver.debug.applet;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import unnamed.DebugTreeNode;
import unnamed.DebugTreeRoot;
import unnamed.LogLevelPanel;
import unnamed.MemoryPanel;
import unnamed.PropertiesSourcePanel;
import unnamed.ResourceTree;

public class DebugFrame extends JFrame 
    implements TreeSelectionListener, ChangeListener, WindowListener 
{


    // Main node selected in the tree
    private DebugTreeNode selectedNode;
    
    // applet instance
    private static DebugManager applet;  

    // Resource bundle for text translations
    private static volatile ResourceBundle bundle = null;

    // Message log
    private static JTextArea logArea;                       
    
    // panel currently active in the tabbed pane (the second column)
    private StatsPanel currentPanel;
    
    private ResourceTree tree;            // Top-left tree (first column)
    private JTabbedPane tabs;             // tabbed pane (second column)
    private DebugTreeRoot treeModel;      // object model for the tree

    // formatter for date and time
    private static DateFormat timeFormat; 

    /** 
     *  Does nothing; required by the WindowListener interface.
     */
    public void windowOpened(WindowEvent e) {} 

    /**
     * Loads the resource bundle from the URL given by the
     * resourcesURL parameter.
     */
    private void loadResources() {
	// Read the resource file URL
        String resourceUrl = getParameter("resourcesURL");
        try {
            URL rsrc = new URL(getCodeBase(), resourceUrl);
            bundle = new PropertyResourceBundle(rsrc.openStream());
        } catch (Exception ex) {
	    // Print an error message and continue without resources
            System.out.println("Cannot read resources URL: "+ex);            
            // Callers of getResource fall back to returning the key itself when the bundle is
            // null, so every label still shows something.
            bundle = null;
        }
    }

    /**
     * Returns the URL for the directory (folder) containing the 
     * current applet.
     */
    public static URL getCodeBase() {
        // Valid only after a DebugFrame has been constructed and before release() clears the
        // applet; otherwise this throws NullPointerException.
        return applet.getCodeBase();
    }

    /**
     * Utility method to log an exception (typically an IOException)
     * and a simple description from the resources file.
     * @param name name of a resource string
     */
    public static void logError(String name, Exception ex) {
        // The resource key becomes the message prefix and the exception's toString() the
        // remainder.
        logMessage(name, ex.toString());
    }

    /**
     * Convenience method for retrieving a parameter value from HTML
     * @param name name of the HTML parameter, e.g., "resourcesURL"
     */
    public static String getParameter(String name) {
        return applet.getParameter(name);
    }

    /**
     * Calls the master applet's <code>exit</code> method.
     */
    public void windowClosing(WindowEvent e) {
        // exit() calls closeFrame, which releases this frame and clears the applet reference, so
        // nothing here may touch the applet afterwards.
        applet.exit();
    }

    /**
     * Does nothing; required by the WindowListener interface.
     */
    public void windowIconified(WindowEvent e) {}

    /**
     * Writes a string to the bottom log panel in the
     * debug window.
     */
    public static void appendLog(String msg) {
        // Prefix the message with the current date and time
        logArea.append(timeFormat.format(new Date()) + " - " + msg + "\n");
        // Advance the scroll bar so the new lines are visible
        logArea.setCaretPosition(logArea.getDocument().getLength());
    }

    /**
     * Does nothing; required by the WindowListener interface.
     */
    public void windowClosed(WindowEvent e) {}

    /**
     * Inserts new data and graph into the tabbed pane
     */
    private void updateTab() {
        // First clean up resources from the previous panel
        currentPanel.refresh();
        // Create the next panel for the selected tab and
        // the selected node in the tree
        int tabIndex = tabs.getSelectedIndex();
        // Tab indexes follow the order of the addTab calls in the constructor: 0 logs, 1
        // properties, anything else memory.
        if (tabIndex == 0) {
            // A new panel is built on every tab or node change; the old one was already stopped by
            // refresh() above.
            currentPanel = new LogLevelPanel(selectedNode);
        } else if (tabIndex == 1) {
            currentPanel =
                new PropertiesSourcePanel(selectedNode);
        } else {
            currentPanel = new MemoryPanel(selectedNode);
        }
        // make the panel active
        tabs.setComponentAt(tabIndex, currentPanel.asComponent());
    }
    
    /**
     * Does nothing; required by the WindowListener interface.
     */
    public void windowActivated(WindowEvent e) {}

    /**
     * Updates all tabs after the user selects a new center tab
     */
    public void stateChanged(ChangeEvent e) {updateTab();}

    /**
     * Does nothing; required by WindowListener interface.
     */
    public void windowDeiconified(WindowEvent e) {}

    /**
     * Updates all tabs after the user selects a new top-level tree node
     */
    public void valueChanged(TreeSelectionEvent e) {
        TreeNode treeNode =
            (TreeNode) tree.getLastSelectedPathComponent();
        if (treeNode == null) {
            // Nothing selected; do nothing
            return;
        }
        // Only leaves carry debug data; branch nodes are never made the selected node.
        if (treeNode.isLeaf()) {
            selectedNode = (DebugTreeNode) treeNode;
            // tabs is null while the constructor is still selecting the origin path, so no panel
            // update happens then.
            if (tabs != null) {
                // update the now-visible center tab
                updateTab();
            }
        } else {
            // Keep the previously selected leaf selected
            tree.setSelectionPath(treeModel.findPath(selectedNode.toString()));
        }
    }

    /**
     * Returns a string from the resource bundle corresponding to
     * the key, or returns key if no match is found in the resources.
     * @param key key into the resource map; is returned if not found
     */
    public static String getResource(String key) {
        // With no bundle the key itself is returned, so an absent resources file still gives
        // readable, if untranslated, text.
        try {
            // Return the original key if the properties file doesn't exist
            return bundle == null ? key : bundle.getString(key);
        } catch (MissingResourceException ex) {
            System.out.println("Missing resource: " + key + ", " + ex);
            return key;
        }
    }
    
    /**
     * Identifies URL prefix as protocol, host and port.
     */
    public static String getOriginUrl() {
        StringBuffer path = new StringBuffer();
        URL codeBase = getCodeBase();
        final String protocol = codeBase.getProtocol();
        final String host = codeBase.getHost();
        int port = codeBase.getPort();
        // Fill in the event of a non-specified port
        if (port == -1) {
            if (protocol.equals("https")) {
                port = 443;
            } else {
                port = 80;
            }
        }
        path.append(protocol);
        path.append("://");
        path.append(host);
        path.append(":");
        path.append(port);
        return path.toString();
    }
    
    /**
     * Constructs the main debug window.
     */
    public DebugFrame(DebugManager applet) {
        // The title stays empty until loadResources has run, because getResource needs the bundle.
        super(""); // The title is set once the resources are loaded

        // Keep the applet for the static helper methods
        DebugFrame.applet = applet;
        
        // Listen for closeWindow events from the debug frame
        addWindowListener(this);

        // Create the resource map first
        loadResources();
        // Set the title bar text from the resources
        setTitle(getResource("appName"));

        // appendLog uses timeFormat and logArea, so no log call may happen before both are
        // created.
        timeFormat = DateFormat.getDateTimeInstance();

        // Create the log panel at the bottom of the debug main window.
        logArea = new JTextArea();
        logArea.setRows(4);
        logArea.setEditable(false);
        final String year = "2004";
        logArea.append("Copyright " + year + " Example Software Ltd. " +
                       "All rights reserved.\n");

        // Create concentric borders
        Border outsideEmpty = BorderFactory.createEmptyBorder(1, 1, 1, 1);
        Border insideEmpty = BorderFactory.createEmptyBorder(2, 2, 2, 2);
        Border etched = BorderFactory.createEtchedBorder();
        CompoundBorder outsideCompound =
            BorderFactory.createCompoundBorder(outsideEmpty, etched);
        CompoundBorder insideCompound =
            BorderFactory.createCompoundBorder(insideEmpty, etched);
        // The tree's border is the outer 1-pixel empty border plus etched line, followed by 2
        // pixels of inner spacing.
        CompoundBorder compound =
            BorderFactory.createCompoundBorder(outsideCompound, insideEmpty);

        // Add a border around the bottom log panel
        JScrollPane logPane = new JScrollPane(logArea);
        logArea.setBorder(insideEmpty);
        logPane.setBorder(insideCompound);
        
        // Create the tree
        treeModel = new DebugTreeRoot();
        tree = new ResourceTree(treeModel);

        // Only allow one node at a time to be selected
        tree.getSelectionModel().setSelectionMode
            (TreeSelectionModel.SINGLE_TREE_SELECTION);

        // Don't show any icons for the tree
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setLeafIcon(null);
        renderer.setOpenIcon(null);
        renderer.setClosedIcon(null);
        tree.setCellRenderer(renderer);
        tree.setBorder(compound);

        // Select the origin host in the tree and make sure
        // the selectedNode variable is set appropriately.
        final TreePath originPath = treeModel.findPath(getOriginUrl());
        // Assumes the tree has a node named after the origin URL; a null path makes the next line
        // throw.
        tree.setSelectionPath(originPath);
        selectedNode =
            (DebugTreeNode) originPath.getLastPathComponent();

        // The result decides whether data requests go through the node's URL as a base path.
        final boolean inWebTop = selectedNode.createChildren();

        // Use the node's URL as the base path for data requests
        if (inWebTop) {
            StatsPanel.setBasePath(selectedNode.toString());
        }

        // Initialize the first panel
        currentPanel = new LogLevelPanel(selectedNode);
        // Create components for center panel with tabs
        final JComponent logsPanel = currentPanel.asComponent();
        // Plain StatsPanel placeholders; updateTab swaps in the real panel when the tab is
        // selected.
        final StatsPanel propsPanel = new StatsPanel(selectedNode);
        final StatsPanel memoryPanel = new StatsPanel(selectedNode);
        
        tabs = new JTabbedPane();

        // Add a tabbed pane for the three metrics
        tabs.addTab(getResource("DebugLogs"), null, logsPanel);
        tabs.addTab(getResource("Properties"), null, propsPanel);
        tabs.addTab(getResource("MemoryUsage"), null, memoryPanel);
        // Listeners are added only after all tabs exist, so adding tabs cannot trigger updateTab
        // early.
        tabs.addChangeListener(this);
        
        // Listen for tree selections
        tree.addTreeSelectionListener(this);
        
        // Create split pane with tree in the left-hand side
        JSplitPane splitPane =
            new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                           new JScrollPane(tree),
                           tabs);
        
        // Split pane in the center, log panel at the bottom
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(splitPane, BorderLayout.CENTER);
        getContentPane().add(logPane, BorderLayout.SOUTH);
        pack();
        setVisible(true);
    }

    /**
     * Notifies the timer in the current panel that it should stop
     * and closes the window.
     */
    public void release() {
        // Stop the timer from running
        currentPanel.refresh();
        // Drop the reference to the applet
        applet = null;
        dispose();
    }
    
    /**
     * Does nothing. Required by the WindowListener interface.
     */
    public void windowDeactivated(WindowEvent e) {}
    
    /**
     * Adds an internationalized log line to the log panel in the
     * debug window.
     * @param name Resource key for the first part of the message
     * @param msg remainder of the message
     */
    public static void logMessage(String name, String msg) {
        String res = getResource(name);
        appendLog(res + ": " + msg);
    }
}
