import com.meltatra.portalserver.util.AppHelp;

import java.awt.Button;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.URL;
import java.util.Hashtable;

/**
 * Class FileManagerFrame is the main frame of the application.
 */
public class FileManagerFrame extends Frame implements ActionListener, FocusListener {

  // Parent webtop
  rp applet; // Webtop

  // Frame components
  ShareBrowserPanel treePanel; // Tree View

  Panel listPanel; // Tool and file list view

  Label dirLabel; // Current view
  Hashtable entries; // Current entries in file list

  // Buttons
  Button openButton,
         mailButton,
         compressButton,
         deleteButton,
         downloadButton;

  // Frame menu items
  MenuItem newFolderItem,
           refreshItem,
           ntappsItem,
           remoteConsoleItem,
           xwinItem,
           telnetItem,
           hostDataItem,
           addMachineItem,
           removeMachineItem,
           addShareItem,
           removeShareItem,
           closeItem,
           helpItem,
           aboutItem;

  // Multiple selected file list
  List fileList;

  // Current Frame View State
  int state;

  // Current Frame View State constants
  final public int STATE_ONE = 1;
  final public int STATE_TWO = 2;
  final public int STATE_THREE = 3;

  // Dialogs
  InfoDialog aboutDialog;
  CompressDialog compressDialog;

  // Frame file list enlarged
  boolean enlarged;

  // Frame resize step
  int resizeStep;

  // Alert dialogs
  WarningDialog warningDialog;
  MachineConfirmDialog alertDialog;

  // Dialogs
  SearchDialog searchDialog;
  TransferProgressDialog openDialog;
  DataEntryDialog transferDialog;
  UploadDialog attributesDialog;
  MailDialog mailDialog;
  DeleteDialog deleteDialog;
  NewFolderDialog newFolderDialog;
  HostSettingsDialog hostDataDialog;

  /**
   * Create file manager frame
   *
   * @param p Parent webtop
   * @param title Frame title
   * @param name Frame name
   */
  FileManagerFrame(rp p, String title, String name) {

    // The frame starts hidden and is shown only at the end of the constructor, after layout,
    // sizing and listeners are in place.
    super(title);

    // Ten visible rows, and multiple selection is on; the compress, mail, delete and download
    // actions rely on it to act on several files at once.
    fileList = new List(10, true);

    state = 0;
    enlarged = false;
    resizeStep = 2;

    setVisible(false);

    // The parent must be set before buildMenu, which reads applet.menusEnabled.
    applet = p; // Set parent webtop
    buildToolPanel(); // Toolbar and file list view
    buildMenu(); // Pull down menu

    // Saved size and location are stored as "a|b" pairs
    if (NetFileUtil.windowSize.length() == 0 || NetFileUtil.windowSize.equals("") ||
        NetFileUtil.windowSize == null) {
      // Saved geometry is "width|height"; this default gives a 700 x 400 preferred size.
      NetFileUtil.windowSize = "700|400";
    }

    // Splits "a|b" at the first '|': "700|400" gives 700 here and 400 below. The string must
    // contain a '|' and two integers, or this parse throws and the frame is never built.
    NetFileUtil.retryCount = Integer.parseInt(NetFileUtil.windowSize.substring(0,
        NetFileUtil.windowSize.indexOf("|")));
    // Together with retryCount, this becomes the width and height that getPreferredSize returns,
    // so pack() below sizes the frame from it.
    NetFileUtil.maxRetries = Integer.parseInt(NetFileUtil.windowSize.substring(
        NetFileUtil.windowSize.indexOf("|") + 1, NetFileUtil.windowSize.length()));

    if (NetFileUtil.windowLocation.length() == 0 || NetFileUtil.windowLocation == null ||
        NetFileUtil.windowLocation.equals("")) {
      // Saved location uses the same "left|top" form; this default puts the frame at 100, 50.
      NetFileUtil.windowLocation = "100|50";
    }

    // Same split as the size: "100|50" gives left 100 and top 50.
    NetFileUtil.windowLeft = Integer.parseInt(NetFileUtil.windowLocation.substring(0,
        NetFileUtil.windowLocation.indexOf("|")));
    NetFileUtil.windowTop = Integer.parseInt(NetFileUtil.windowLocation.substring(
        NetFileUtil.windowLocation.indexOf("|") + 1, NetFileUtil.windowLocation.length()));

    // These setSize calls are replaced by pack() below, which takes the size from
    // getPreferredSize, that is, from the saved window size.
    setSize(400, 400);

    Dimension frameSize = getSize();
    setSize(frameSize.width, frameSize.height + 20);

    // The location set here is kept, because pack() changes only the size.
    setLocation(NetFileUtil.windowLeft, NetFileUtil.windowTop);

    pack();

    // The window listener gets both the frame and the webtop.
    addWindowListener(new WindowCloseAdapter(this, p));
    addFocusListener(this);

    repaint();
    setVisible(true);

  }

  /**
   * Pass a node to the tree view
   *
   * @param node Tree node
   */
  void selectTreeNode(Object node) {
    treePanel.clearChildren(node);
  }

  /**
   * Enable all file toolbar buttons
   */
  public void enableAllFileButtons() {

    mailButton.setEnabled(true);
    compressButton.setEnabled(true);
    deleteButton.setEnabled(true);
    openButton.setEnabled(true);
    downloadButton.setEnabled(true);

  }

  /**
   * Show help dialog
   */
  void showHelp() {

    String surl = "user_help/netfile/netfileTOC.html";

    try {
      // Apple runtimes open the help page as a URL in a new browser window; all others go through
      // AppHelp.
      if (System.getProperty("java.vendor").toUpperCase().startsWith("APPLE")) {
        String codebase = applet.getCodeBase().toString();
        int loc = codebase.lastIndexOf("/", codebase.length() - 2);
        String base = codebase.substring(0, loc);
        String hurl = base + "/docs/" + NetFileUtil.locale + "/online_help/" + surl;
        URL url = new URL(hurl);
        applet.getAppletContext().showDocument(url, "_blank");
      } else
        new AppHelp(NetFileUtil.locale).appletOpenHelpWin(applet, surl);
    } catch (Exception ex) {
      // Any failure, including a malformed URL, is shown as a warning rather than thrown.
      showWarning( ex.toString() );
    }

  }

  /**
   * Turn off the optional remote access menu items
   */
  public void disableOptionalItems() {

    // Only items flagged as unavailable on the webtop are turned off; the rest keep their current
    // state.
    if( applet.noRemoteConsole && remoteConsoleItem != null )
      remoteConsoleItem.setEnabled( false );

    if( applet.noTelnet && telnetItem != null )
      telnetItem.setEnabled( false );

    if( applet.noXwin && xwinItem != null )
      xwinItem.setEnabled( false );

    if( applet.noNtapps && ntappsItem != null )
      ntappsItem.setEnabled( false );

  }

  /**
   * Turn on the optional remote access menu items
   */
  public void enableOptionalItems() {

    // Mirrors disableOptionalItems: it re-enables exactly the items that method may have turned
    // off.
    if( applet.noRemoteConsole && remoteConsoleItem != null )
      remoteConsoleItem.setEnabled( true );

    if( applet.noTelnet && telnetItem != null )
      telnetItem.setEnabled( true );

    if( applet.noXwin && xwinItem != null )
      xwinItem.setEnabled( true );

    if( applet.noNtapps && ntappsItem != null )
      ntappsItem.setEnabled( true );

  }

  /**
   * Show file deletion dialog
   *
   * @param entry File entry
   */
  void showDeleteDialog(RemoteFile entry) {

    // Any earlier delete dialog is disposed first, so at most one exists. The same
    // dispose-then-create rule applies to every dialog field in this class.
    disposeDeleteDialog();
    deleteDialog = new DeleteDialog(this, entry);

  }

  /**
   * Show create folder dialog
   */
  public void showNewFolder() {

    RemoteRegistrar node = treePanel.getSelectedObject();
    VmsSession currentShare = treePanel.getCurrentShare();

    // A new folder may be created only under a directory or share that belongs to the tree's
    // current share. Each rejected case shows its own warning and returns.
    if (node == null) {
      showWarning((String) NetFileUtil.messages.get("warning3"));
      System.gc();
      return;
    } else if (!(node instanceof RemoteDirectory) &&
         !(node instanceof VmsSession)) {
      showWarning((String) NetFileUtil.messages.get("warning4"));
      System.gc();
      return;
    } else if (node instanceof VmsSession &&
               currentShare != (VmsSession) node) {
      showWarning((String) NetFileUtil.messages.get("warning5"));
      System.gc();
      return;
    } else if (node instanceof RemoteDirectory &&
               currentShare != ( (RemoteDirectory) node).getVms()) {
      showWarning((String) NetFileUtil.messages.get("warning5"));
      System.gc();
      return;
    }

    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    // The wait cursor covers only the dialog's construction; the folder is created later, from the
    // dialog.
    showNewFolderDialog(node);

    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    System.gc();

  }

  /**
   * Override get preferred size method to return maximum frame size
   *
   * @return Maximum frame size
   */
  public Dimension getPreferredSize() {
    // This is the size pack() uses, taken from the parsed saved window size, for example 700 x
    // 400.
    return new Dimension(NetFileUtil.retryCount, NetFileUtil.maxRetries);
  }

  /**
   * Update machine entry into machine database
   *
   * @param remoteSystem Machine to update
   */
  void updateMachine(NetworkMachine remoteSystem) {
    treePanel.addHostNode(remoteSystem);
  }

  /**
   * Show file transfer dialog
   *
   * @param entry File entry
   * @param dialogLabel Dialog button text
   */
  void showOpenDialog(RemoteFile entry, String dialogLabel) {
    disposeOpenDialog();
    openDialog = new TransferProgressDialog(this, entry, dialogLabel);
  }

  /**
   * Load an image from webtop
   *
   * @param url Image path URL
   * @param imageResource Image name
   * @return Image
   */
  Image loadImage(URL url, String imageResource) {
    return applet.getImage(url, imageResource);
  }

  /**
   * Get the file entry associated to the string name
   *
   * @param name File name
   * @return File Entry
   */
  public RemoteFile getEntry(String name) {
    // Keys are the exact padded row strings built in addListEntry, not bare file names. This
    // returns null for a name with no row, and fails if resetListing has never run.
    return (RemoteFile) entries.get(name);
  }

  /**
   * Return the active Netlet session
   *
   * @return Netlet session
   */
  LocationManager getHostSession() {
    return applet.getSession();
  }

  /**
   * Show directory, file or open transfers dialog
   *
   * @param title Dialog title
   * @param notice1 Notice for field 1
   * @param tip1 Tooltip over field 1
   * @param nf1 Allow file 1 browse button
   * @param nd1 Allow directory 1 browse button
   * @param notice2 Notice for field 2
   * @param nf2 Allow file 2 browse button
   * @param notice3 Notice for field 3
   * @param tip3 Tooltip over field 3
   * @param nf3 Allow file 3 browse button
   * @param nd3 Allow directory 3 browse button
   * @param node Parent folder
   * @param parent Parent component
   */
  void showTransferFull(String title, String notice1, String tip1, boolean nf1,
                      boolean nd1, String notice2, boolean nf2, String notice3,
                      String tip3, boolean nf3, boolean nd3, RemoteRegistrar node,
                      DirectoryView parent) {

    // An empty tag is passed to the replace method, which disposes any previous transfer dialog.
    replaceTransferFull(title, notice1, tip1, nf1, nd1, notice2, nf2,
                    notice3, tip3, nf3, nd3, node, parent, "");

  }

  /**
   * Dispose compress dialog
   */
  void disposeCompressDialog() {

    if (compressDialog != null) {
      compressDialog.dispose();
      compressDialog = null;
      System.gc();
    }

  }

  /**
   * Update the tree progress indicator
   *
   * @param active Start or stop
   */
  void setTreeActive(boolean active) {
    treePanel.finishLoading(active);
  }

  /**
   * Enable file toolbar
   */
  public void enableFileButtons() {

    mailButton.setEnabled(true);
    compressButton.setEnabled(true);
    deleteButton.setEnabled(true);
    downloadButton.setEnabled(true);

  }

  /**
   * Dispose search dialog
   */
  void disposeSearchDialog() {

    if (searchDialog != null) {
      searchDialog.dispose();
      searchDialog = null;
      System.gc();
    }

  }

  /**
   * Focus leaves a frame component
   *
   * @param e Info about focus event
   */
  public void focusLost(FocusEvent e) {
    // The source is read but nothing is done with it; focus loss has no effect.
    e.getSource();
  }

  /**
   * Update the current directory name
   *
   * @param name Directory name
   */
  void setDirectory(DirectoryView name) {
    treePanel.collapseNode(name);
  }

  /**
   * Show the file list and toggle frame resize
   */
  void showFileList() {

    fileList.setVisible(true);
    // Each call flips the frame size by resizeStep, so alternate calls undo each other.
    toggleSize();

  }

  /**
   * Dispose file transfer dialog
   */
  void disposeOpenDialog() {

    if (openDialog != null) {
      openDialog.dispose();
      openDialog = null;
      System.gc();
    }

  }

  /**
   * Set up the file transfer dialog
   *
   * @param title Dialog title
   * @param notice1 Notice for field 1
   * @param notice2 Notice for field 2
   * @param nf Allow file browse button
   * @param nd Allow directory browse button
   * @param node Parent folder
   * @param parent Parent component
   * @param tag Menu item text
   */
  void replaceTransfer(String title, String notice1, String notice2,
                       boolean nf, boolean nd, RemoteRegistrar node,
                       DirectoryView parent, String tag) {

    // Only one transfer dialog exists at a time; every replaceTransfer variant shares this field.
    if (transferDialog != null) {
      transferDialog.dispose();
      transferDialog = null;
      System.gc();
    }

    transferDialog = new DataEntryDialog(this, title, notice1, notice2, nf, nd,
                                         node, parent, tag);

  }

  /**
   * Show the file transfer dialog
   *
   * @param title Dialog title
   * @param notice1 Notice for field 1
   * @param tip1 Tooltip over field 1
   * @param nf1 Allow file 1 browse button
   * @param nf2 Allow file 2 browse button
   * @param notice3 Notice for field 3
   * @param nd3 Allow directory 3 browse button
   * @param node Parent folder
   * @param parent Parent component
   */
  void showTransferShort(String title, String notice1, String tip1,
                     boolean nf1, boolean nf2, String notice3, boolean nd3,
                     RemoteRegistrar node, DirectoryView parent) {

    replaceTransferShort(title, notice1, tip1, nf1, nf2, notice3, nd3,
                         node, parent, "");

  }

  /**
   * Build and initialize the toolbar and file list view
   */
  private void buildToolPanel() {

    Panel toolPanel = new Panel();

    // A missing or unparsable colour entry falls back to white.
    toolPanel.setBackground(NetFileUtil.parseColor((String) NetFileUtil.messages.
                                         get("toolPanelbg"), Color.white));
    toolPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

    openButton = new Button((String) NetFileUtil.messages.get("open"));
    openButton.setActionCommand("open");
    openButton.addActionListener(this);
    openButton.addFocusListener(this);

    downloadButton = new Button((String) NetFileUtil.messages.get("download"));
    downloadButton.setActionCommand("download");
    downloadButton.addActionListener(this);
    downloadButton.addFocusListener(this);

    compressButton = new Button((String) NetFileUtil.messages.get("compress"));
    compressButton.setActionCommand("compress");
    compressButton.addActionListener(this);
    compressButton.addFocusListener(this);

    mailButton = new Button((String) NetFileUtil.messages.get("mail"));
    mailButton.setActionCommand("mail");
    mailButton.addActionListener(this);
    mailButton.addFocusListener(this);

    deleteButton = new Button((String) NetFileUtil.messages.get("delete"));
    deleteButton.setActionCommand("delete");
    deleteButton.addActionListener(this);
    deleteButton.addFocusListener(this);

    toolPanel.add(openButton);
    toolPanel.add(downloadButton);
    toolPanel.add(compressButton);
    toolPanel.add(mailButton);
    // The delete button is always created but added to the toolbar only when logged in. Enable and
    // disable calls on it therefore never hit a null field.
    if( NetFileUtil.allowDelete ) {
      toolPanel.add(deleteButton);
    }

    // Disable the buttons.
    disableFileButtons();

    listPanel = new Panel();

    listPanel.setBackground(NetFileUtil.parseColor((String) NetFileUtil.messages.get("listPanelbg"), Color.white));
    listPanel.setLayout(new GridBagLayout());

    fileList.setBackground(NetFileUtil.parseColor((String) NetFileUtil.messages.get("fileListbg"), Color.white));
    fileList.setFont(NetFileUtil.dialogFont);
    fileList.addFocusListener(this);
    fileList.addMouseListener( new FileListMouseListener( this ) );

    Label listHead = new Label((String) NetFileUtil.messages.get("lheadLabel"));
    listHead.setFont(NetFileUtil.dialogFont);

    NetFileUtil.addGridComponent(listPanel, toolPanel, 0, 0, 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST, 1.0, 0.0);

    dirLabel = new Label( ( String ) NetFileUtil.messages.get( "ldirLabel" ) );

    NetFileUtil.addGridComponent(listPanel, dirLabel, 0, 1, 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST, 1.0, 0.0);
    NetFileUtil.addGridComponent(listPanel, listHead, 0, 2, 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST, 1.0, 0.0);
    // The list spans two rows and is the only component in the panel with vertical weight, so it
    // takes all extra height.
    NetFileUtil.addGridComponent(listPanel, fileList, 0, 3, 1, 2,
                                 GridBagConstraints.BOTH,
                                 GridBagConstraints.WEST, 1.0, 1.0);

    fileList.addActionListener(this);

    setLayout(new GridBagLayout());

    treePanel = new ShareBrowserPanel(this);

    // The tree takes column 0 with full weight. The list panel follows at RELATIVE across three
    // columns with no horizontal weight, so extra width goes to the tree.
    NetFileUtil.addGridComponent(this, treePanel, 0, 0, 1, 1,
                                 GridBagConstraints.BOTH,
                                 GridBagConstraints.CENTER, 1.0, 1.0);
    NetFileUtil.addGridComponent(this, listPanel, GridBagConstraints.RELATIVE, 0, 3,
                                 1, GridBagConstraints.BOTH,
                                 GridBagConstraints.WEST, 0.0, 1.0);

  }

  /**
   * Show search dialog
   *
   * @param node Parent folder
   */
  void showSearchDialog(RemoteRegistrar node) {

    disposeSearchDialog();
    searchDialog = new SearchDialog(this, node);

  }

  /**
   * Show upload dialog
   *
   * @param node Upload folder
   */
  void showAttributesDialog(RemoteRegistrar node) {

    disposeAttributesDialog();
    attributesDialog = new UploadDialog(this, node);

  }

  /**
   * Set up the file transfer dialog
   *
   * @param title Dialog title
   * @param notice1 Notice for field 1
   * @param tip1 Tooltip for field 1
   * @param nf1 Allow file 1 browse button
   * @param nd1 Allow directory 1 browse button
   * @param notice2 Notice for field 2
   * @param nf2 Allow file 2 browse button
   * @param notice3 Notice for field 3
   * @param tip3 Tooltip for field 3
   * @param nf3 Allow file 3 browse button
   * @param nd3 Allow directory 3 browse button
   * @param node Parent folder
   * @param parent Parent component
   * @param tag Menu item text
   */
  void replaceTransferFull(String title, String notice1, String tip1,
                           boolean nf1, boolean nd1, String notice2,
                           boolean nf2, String notice3, String tip3,
                           boolean nf3, boolean nd3, RemoteRegistrar node,
                           DirectoryView parent, String tag) {

    if (transferDialog != null) {
      transferDialog.dispose();
      transferDialog = null;
      System.gc();
    }

    transferDialog = new DataEntryDialog(this, title, notice1, tip1, nf1, nd1,
                                         notice2, "", nf2, notice3, tip3,
                                         nf3,
                                         nd3, node, parent, tag);

  }

  /**
   * Dispose upload file dialog
   */
  void disposeAttributesDialog() {

    if (attributesDialog != null) {
      attributesDialog.dispose();
      attributesDialog = null;
      System.gc();
    }

  }

  /**
   * Return focus to toolbar view or file list
   *
   * @param e Info about focus event
   */
  public void focusGained(FocusEvent e) {

    Object source = e.getSource();

    // Each listed component that gains focus asks for focus again. The download button is not in
    // this list.
    if (source == openButton) {
      openButton.requestFocus();
    }

    if (source == mailButton) {
      mailButton.requestFocus();
    }

    if (source == compressButton) {
      compressButton.requestFocus();
    }

    if (source == fileList) {
      fileList.requestFocus();
    }

    if (source == deleteButton) {
      deleteButton.requestFocus();
    }

  }

  /**
   * Update tree view
   *
   * @param child Share name
   * @param parent Parent node
   */
  void notifyNode(VmsSession child, Object parent) {
    treePanel.addShareNode(child, parent);
  }

  /**
   * Show file download dialog
   *
   * @param entry File entry
   * @param dialogLabel Dialog button text
   * @param query Query result
   */
  void showDownloadDialog(RemoteFile entry, String dialogLabel, String query) {
    disposeOpenDialog();
    openDialog = new TransferProgressDialog(this, entry, dialogLabel, query);
  }

  /**
   * Set up the file transfer dialog
   *
   * @param title Dialog title
   * @param notice1 Notice for field 1
   * @param tip1 Tooltip over field 1
   * @param nf1 Allow file 1 browse button
   * @param nf2 Allow file 2 browse button
   * @param notice2 Notice for field 2
   * @param notice3 Notice for field 3
   * @param tip3 Option for field 3
   * @param nf3 Allow file 3 browse button
   * @param node Parent folder node
   * @param parent Parent component
   * @param tag Menu item text
   */
  void replaceTransferWithOptions(String title, String notice1, String tip1,
                                  boolean nf1, boolean nf2, String notice2,
                                  String notice3, boolean tip3, boolean nf3,
                                  RemoteRegistrar node, DirectoryView parent,
                                  String tag) {

    if (transferDialog != null) {
      transferDialog.dispose();
      transferDialog = null;
      System.gc();
    }

    transferDialog = new DataEntryDialog(this, title, notice1, tip1,
                                         nf1,
                                         nf2, notice2, notice3, tip3, nf3,
                                         node, parent, tag);

  }

  /**
   * Populate directory list view
   *
   * @param view Folder name
   * @param parent Parent node
   */
  void resetListing(String view, RemoteRegistrar parent) {

    // The list and the lookup table are cleared together, so every displayed row keeps a matching
    // key in entries.
    fileList.removeAll();
    // entries is created only here, so resetListing must run before addListEntry or getEntry.
    entries = new Hashtable();

    // An empty view name shows the label alone, without quotes.
    if (view.length() > 0)
      dirLabel.setText( ( String ) NetFileUtil.messages.get( "ldirLabel" ) +
                        "'" + view + "'");
    else
      dirLabel.setText( ( String ) NetFileUtil.messages.get( "ldirLabel" ) );

  }

  /**
   * Add a new file entry to directory list view
   *
   * @param entry Entry to add
   */
  void addListEntry(RemoteFile entry) {

    // Row layout: name at 1, directory text ending at 40, display name at 43, and the row cut to
    // 69 characters.
    final int listItemLength = 60;
    final int dataStart = 1;
    final int nameStart = 1;
    final int dateStart = 43;
    final int dirStart = 40;

    StringBuffer entryItem = new StringBuffer(listItemLength * 2);

    // Builds a base of 60 spaces: the buffer starts empty and gains one space per pass for i =
    // 1..60.
    for (int i = dataStart; i <= listItemLength; i++) {
      if (entryItem.length() <= i) {
        entryItem.append(" ");
      } else {
        entryItem.setCharAt(i, ' ');
      }
    }

    String mFileName = entry.getFileName();
    String mName = mFileName;

    // The name field shrinks as the directory text grows. Example: directory text of length 5
    // gives nameEnd 35.
    int nameEnd = dirStart - entry.getDirectory().length();

    // A name that does not fit is cut to nameEnd - 4 characters plus "...". With nameEnd 35, a
    // 40-character name becomes 31 characters plus "...", 34 in all.
    if (mFileName.length() >= nameEnd)
      mName = mFileName.substring( 0, ( nameEnd - 4 ) ) + "...";

    // insert() shifts the padding right instead of overwriting it; the setLength below trims the
    // result back to 69 characters.
    entryItem.insert(nameStart, mName);
    entryItem.insert(nameEnd, entry.getDirectory());
    entryItem.insert(dateStart, entry.getDisplayName());
    entryItem.setLength(dateStart + 26);

    fileList.add(entryItem.toString());

    // The displayed text is the key, so two entries that render to the same row share one key, and
    // the later one replaces the earlier.
    entries.put(entryItem.toString(), entry);

  }

  /**
   * Add or remove file list view and resize the frame
   */
  void toggleSize() {

    Dimension frameSize = getSize();

    // Alternates between growing and shrinking by resizeStep (2) in each dimension, so the net
    // change after two calls is zero.
    if (enlarged) {
      setSize(frameSize.width - resizeStep, frameSize.height - resizeStep);
      enlarged = false;
    } else {
      setSize(frameSize.width + resizeStep, frameSize.height + resizeStep);
      enlarged = true;
    }

  }

  /**
   * Focus a dialog field in view
   */
  public void focusDialogField() {

    // States 1, 2 and 3 choose the from, to or reply-to field. The state is reset to 0, so a later
    // call does nothing until a new state is set.
    if (getActiveState() == STATE_ONE) {
      if (mailDialog != null) {
        setViewState(0);
        mailDialog.toFront();
        mailDialog.fromField.requestFocus();
      }
    } else if (getActiveState() == STATE_TWO) {
      if (mailDialog != null) {
        setViewState(0);
        mailDialog.toFront();
        mailDialog.toField.requestFocus();
      }
    } else if (getActiveState() == STATE_THREE) {
      if (mailDialog != null) {
        setViewState(0);
        mailDialog.toFront();
        mailDialog.replyToField.requestFocus();
      }
    }

  }

  /**
   * Disable open button
   */
  public void disableOpenButton() {
    openButton.setEnabled(false);
  }

  /**
   * Update a remote file entry
   *
   * @param entry File entry
   * @param o Parent node
   */
  void updateFileEntry(RemoteDirectory entry, Object o) {
    treePanel.addFolderNode(entry, o);
  }

  /**
   * Set up Frame pull down menu
   */
  private void buildMenu() {

    MenuBar mainMenuBar = new MenuBar();
    setMenuBar(mainMenuBar);

    Menu fileMenu = new Menu((String) NetFileUtil.messages.get("mfile"));
    newFolderItem = fileMenu.add(new MenuItem((String) NetFileUtil.
                                              messages.get("newfolder")));
    newFolderItem.setActionCommand("newfolder");
    newFolderItem.addActionListener(this);
    // Tree-dependent items start disabled and are turned on by enableTreeMenuItems.
    newFolderItem.setEnabled(false);

    // A MenuItem labelled "-" is drawn as a separator.
    fileMenu.add(new MenuItem("-"));

    addMachineItem = fileMenu.add(new MenuItem((String) NetFileUtil.
                                               messages.get("addmachine")));
    addMachineItem.setActionCommand("addmachine");
    addMachineItem.addActionListener(this);

    removeMachineItem = fileMenu.add(new MenuItem((String) NetFileUtil.
        messages.get("remmachine")));
    removeMachineItem.setActionCommand("remmachine");
    removeMachineItem.addActionListener(this);
    removeMachineItem.setEnabled(false);

    fileMenu.add(new MenuItem("-"));

    addShareItem = fileMenu.add(new MenuItem((String) NetFileUtil.messages.
                                             get("addshare")));
    addShareItem.setActionCommand("addshare");
    addShareItem.addActionListener(this);
    addShareItem.setEnabled(false);

    removeShareItem = fileMenu.add(new MenuItem((String) NetFileUtil.
        messages.get("remshare")));
    removeShareItem.setActionCommand("remshare");
    removeShareItem.addActionListener(this);
    removeShareItem.setEnabled(false);

    fileMenu.add(new MenuItem("-"));

    closeItem = fileMenu.add(new MenuItem((String) NetFileUtil.messages.
                                          get("close")));
    closeItem.setActionCommand("close");
    closeItem.addActionListener(this);

    mainMenuBar.add(fileMenu);

    Menu editMenu = new Menu((String) NetFileUtil.messages.get("edit"));
    hostDataItem = editMenu.add(new MenuItem( ( String ) NetFileUtil.
                                             messages.get("hostdata")));
    hostDataItem.setActionCommand("hostdata");
    hostDataItem.addActionListener(this);
    hostDataItem.setEnabled(false);

    mainMenuBar.add(editMenu);

    Menu viewMenu = new Menu((String) NetFileUtil.messages.get("mview"));

    refreshItem = viewMenu.add(new MenuItem((String) NetFileUtil.messages.
                                            get("refresh")));
    refreshItem.setActionCommand("refresh");
    refreshItem.addActionListener(this);
    refreshItem.setEnabled(false);

    mainMenuBar.add(viewMenu);

    Menu helpMenu = new Menu((String) NetFileUtil.messages.get("mhelp"));

    helpItem = helpMenu.add(new MenuItem((String) NetFileUtil.messages.get(
        "helptopic")));
    helpItem.setActionCommand("helptopic");
    helpItem.addActionListener(this);

    aboutItem = helpMenu.add(new MenuItem( ( String ) NetFileUtil.
                                          messages.get("aboutapp") +
                                          NetFileUtil.productName));
    aboutItem.setActionCommand("aboutapp");
    aboutItem.addActionListener(this);

    mainMenuBar.add(helpMenu);
    // Marks this menu as the menu bar's help menu, which some platforms place at the far right.
    mainMenuBar.setHelpMenu(helpMenu);

    // Runs after every menu item exists, because disableAllMenuItems touches them all.
    if (!applet.menusEnabled)
      disableAllMenuItems();

  }

  /**
   * Handle frame, toolbar, pull down menu and dialog events
   *
   * @param e Info about the event
   */
  public void actionPerformed(ActionEvent e) {

    // Close frame
    if (e.getActionCommand().equals("close")) {

      // Save size and positions
      NetFileUtil.saveWindowGeometry(this);

      // The frame closes only when the current path, properties, size and location all match their
      // saved copies. Otherwise the user is alerted and the frame stays open.
      if (NetFileUtil.savedCurrentPath.equals(NetFileUtil.joinFolders()) &&
          NetFileUtil.savedDir.equals(NetFileUtil.serializeProperties()) &&
          NetFileUtil.savedWindowSize.equals(NetFileUtil.windowSize) &&
          NetFileUtil.savedWindowLocation.equals(NetFileUtil.windowLocation)) {

        // The frame is hidden, then its dialogs are disposed, then the frame itself; only after
        // that is the webtop told to exit.
        setVisible(false);

        disposeAllDialogs();

        dispose();

        applet.closeApplet();
      } else {
        // Don't close frame if settings not saved
        showAlert( ( String ) NetFileUtil.messages.get( "warning41" ) );
      }

    }
    // Create new folder
    else if (e.getActionCommand().equals("newfolder")) {
      showNewFolder();
    }
    // Add machine to tree
    else if (e.getActionCommand().equals("addmachine")) {

      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      treePanel.addMachine();

      // The size toggle follows adding a machine; together with the one after removing a machine,
      // it flips the frame size again.
      toggleSize();

      treePanel.refreshTree();

      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      System.gc();

    }
    // Remove selected machine from tree
    else if (e.getActionCommand().equals("remmachine")) {

      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      treePanel.removeHost();

      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

      toggleSize();

      System.gc();

    }
    // Add share to tree
    else if (e.getActionCommand().equals("addshare")) {

      RemoteRegistrar remoteSystem = treePanel.getSelectedObject();

      if (!(remoteSystem instanceof NetworkMachine)) {
        showWarning((String) NetFileUtil.messages.get("warning6"));
        System.gc();
        return;
      } else {

        String os = ( (NetworkMachine) remoteSystem).getMachineType();

        try {
          // Add Windows share
          if (os.equals("WIN") || os.equals("NT"))
            treePanel.addShare();
          else
            treePanel.connectNode(null, remoteSystem, "addshare");
        } catch (NullPointerException ex) {
          showWarning( ( String ) NetFileUtil.messages.get("warning7"));
        }

        // The tree is refreshed even when adding the share failed.
        treePanel.refreshTree();

        System.gc();

      }

    }
    // Delete selected share from tree
    else if (e.getActionCommand().equals("remshare")) {

      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      treePanel.removeShare();

      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      System.gc();

    }
    // Reload current view
    else if (e.getActionCommand().equals("refresh")) {
      refreshView();
      System.gc();
    }
    // Run remote console command
    else if (e.getActionCommand().equals("remcon")) {
      runRemoteCommand("remcon");
      System.gc();
    }
    // Run telnet command
    else if (e.getActionCommand().equals("telnet")) {
      runRemoteCommand("telnet");
      System.gc();
    }
    // Run xwin command
    else if (e.getActionCommand().equals("xwin")) {
      runRemoteCommand("xwin");
      System.gc();
    }
    // Run ntapp command
    else if (e.getActionCommand().equals("ntapps")) {
      runRemoteCommand("ntapps");
      System.gc();
    }
    // Show help
    else if (e.getActionCommand().equals("helptopic")) {
      showHelp();
      System.gc();
    }
    // Show about
    else if (e.getActionCommand().equals("aboutapp")) {
      showAbout(NetFileUtil.productName + " " +
                (String) NetFileUtil.messages.get("version") + " " +
                NetFileUtil.appVersion + "\n\n" +
                (String) NetFileUtil.messages.get("copyright") + " " +
                NetFileUtil.buildYear + " " + NetFileUtil.companyName);
      System.gc();
    }
    // Open selected file
    else if (e.getActionCommand().equals("open")) {

      String name = fileList.getSelectedItem();

      // Both a missing selection and a row with no entry give the same warning.
      if (name == null) {
        showWarning((String) NetFileUtil.messages.get("warning8"));
        System.gc();
        return;
      }

      RemoteFile entry = (RemoteFile) entries.get(name);

      if (entry == null) {
        showWarning((String) NetFileUtil.messages.get("warning8"));
        System.gc();
        return;
      }

      showOpenDialog(entry, "open");

      System.gc();

    }
    // Compress file or files
    else if (e.getActionCommand().equals("compress")) {

      String name = fileList.getSelectedItem();
      String allitems[] = fileList.getSelectedItems();

      // With more than one row selected, file names are joined with "*,", for example
      // "a.txt*,b.txt". The dialog opens on the last pass, with the last entry.
      if (allitems.length > 1) {

        StringBuffer fileListStr = new StringBuffer();

        for (int i = 0; i < allitems.length; i++) {

          RemoteFile entry = (RemoteFile) entries.get(allitems[i]);

          // Rows with an empty file name are logged and left out of the joined list, but the loop
          // still reaches the final dialog.
          if (entry.fileName.length() == 0)
            System.out.println("no entry in fileTable for " + allitems[i]);
          else {
            if (i == 0) {
              fileListStr.append(entry.getFileName());
            } else {
              fileListStr.append(entry.getFileName());
            }

            if (i < allitems.length - 1) {
              fileListStr.append("*,");
            }
          }

          if (i == allitems.length - 1) {
            showCompressDialog(entry, fileListStr.toString());
          }

        }

      } else {

        // A single selection opens the dialog for one file; an empty file name is only logged.
        if (name == null) {
          showWarning((String) NetFileUtil.messages.get("warning9"));
          return;
        }

        RemoteFile entry = (RemoteFile) entries.get(name);

        if (entry.fileName.length() == 0)
          System.out.println("no entry in fileTable for " + name);
        else
          showSingleCompressDialog(entry);

      }

      System.gc();

    }
    // Mail file or files
    else if (e.getActionCommand().equals("mail")) {

      String name = fileList.getSelectedItem();
      String[] multiItems = fileList.getSelectedItems();

      // Same joining rule as compress: names are joined with "*," and the mail dialog opens with
      // the last selected entry.
      if (multiItems.length > 1) {

        StringBuffer fileListStr = new StringBuffer();

        for (int i = 0; i < multiItems.length; i++) {

          RemoteFile entry = (RemoteFile) entries.get(multiItems[i]);

          if (entry.fileName.length() == 0) {
            System.out.println("no entry in fileTable for " + multiItems[i]);
          } else {
            fileListStr.append(entry.getFileName());
            if (i < multiItems.length - 1)
              fileListStr.append("*,");
          }

          if (i == multiItems.length - 1) {
            showMailDialog(entry, fileListStr.toString());
          }

        }

      } else {

        if (name == null) {
          System.out.println("Nothing selected yet");
          showWarning((String) NetFileUtil.messages.get("warning8"));
          return;
        }

        RemoteFile entry = (RemoteFile) entries.get(name);

        // An empty file name is rejected with warning10 followed by the row text.
        if (entry.fileName.length() == 0) {
          System.out.println("no entry in fileTable for " + entry.fileName);
          showWarning((String) NetFileUtil.messages.get("warning10") +
                      name);
          System.gc();
          return;
        }

        StringBuffer fileListStr = new StringBuffer();

        fileListStr.append(entry.getFileName());

        showMailDialog(entry, fileListStr.toString());

        System.gc();

      }

    }
    // Delete file or files
    if (e.getActionCommand().equals("delete")) {

      String name = fileList.getSelectedItem();
      String[] multiItems = fileList.getSelectedItems();

      // Same joining rule: names are joined with "*," and the multi-delete dialog gets the joined
      // list.
      if (multiItems.length > 1) {

        StringBuffer fileListStr = new StringBuffer();

        for (int i = 0; i < multiItems.length; i++) {

          RemoteFile entry = (RemoteFile) entries.get(multiItems[i]);

          if (entry.fileName.length() == 0)
            System.out.println("no entry in fileTable for " + multiItems[i]);
          else {
            fileListStr.append(entry.getFileName());
            if (i < multiItems.length - 1)
              fileListStr.append("*,");
          }

          if (i == multiItems.length - 1) {
            showMultiDeleteDialog(entry, fileListStr.toString());
          }

        }

      } else {

        if (name == null) {
          System.out.println("Nothing Selected yet");
          showWarning((String) NetFileUtil.messages.get("warning8"));
          return;
        }

        RemoteFile entry = (RemoteFile) entries.get(name);

        if (entry.fileName.length() == 0) {
          System.out.println("no entry in fileTable for " + entry.fileName);
          showWarning((String) NetFileUtil.messages.get("warning10") +
                      name);
          System.gc();
          return;
        }

        showDeleteDialog(entry);

        System.gc();

      }

    }
    // Download file
    if (e.getActionCommand().equals("download")) {

      String name = fileList.getSelectedItem();
      String allitems[] = fileList.getSelectedItems();

      // For several rows, the joined names are passed as the dialog label and "download" as the
      // query.
      if (allitems.length > 1) {

        StringBuffer fileListStr = new StringBuffer();

        for (int i = 0; i < allitems.length; i++) {

          RemoteFile entry = (RemoteFile) entries.get(allitems[i]);

          if (entry.fileName.length() == 0)
            System.out.println("no entry in fileTable for " + allitems[i]);
          else {
            if (i == 0) {
              fileListStr.append(entry.getFileName());
            } else {
              fileListStr.append(entry.getFileName());
            }

            if (i < allitems.length - 1) {
              fileListStr.append("*,");
            }
          }

          if (i == allitems.length - 1) {
            showDownloadDialog(entry, fileListStr.toString(), "download");
          }

        }

      } else {

        if (name == null) {
          showWarning((String) NetFileUtil.messages.get("warning8"));
          System.gc();
          return;
        }

        RemoteFile entry = (RemoteFile) entries.get(name);

        if (entry == null) {
          showWarning((String) NetFileUtil.messages.get("warning8"));
          System.gc();
          return;
        }

        // A single file reuses the open-style transfer dialog with the label "download".
        showOpenDialog(entry, "download");

        System.gc();

      }

    }
    // Update machine settings
    if (e.getActionCommand().equals("hostdata")) {

      RemoteRegistrar remoteSystem = treePanel.getSelectedObject();

      if (!(remoteSystem instanceof NetworkMachine)) {
        showWarning((String) NetFileUtil.messages.get("warning6"));
        System.gc();
        return;
      } else {

        NetworkMachine remoteMachine = (NetworkMachine) remoteSystem;

        String systemName = remoteMachine.getMachine();
        String systemDomain = remoteMachine.getDomain();
        String systemType = remoteMachine.getMachineType();
        String systemEnc = remoteMachine.getMachineEncoding();

        NetFileUtil.setServerTypeLabel(remoteMachine, systemType);

        String systemDesc = remoteMachine.getDescription();
        String systemUsername = remoteMachine.getUsername();
        String systemPassword = remoteMachine.getPassword();

        boolean onlyNetbiosEnabled = true;
        String type = remoteMachine.getMachineType();
        boolean setHost = false;

        // Only Windows-type machines may set the host flag, and only in read-only mode; for them
        // the NetBIOS-only option is turned off.
        if (type.equals((String) NetFileUtil.messages.get("win"))) {
          if (NetFileUtil.allowChangeDomain)
            setHost = true;
          else
            setHost = false;
          onlyNetbiosEnabled = false;
        }

        boolean setDebug = false;

        if( NetFileUtil.allowChangeUserId )
          setDebug = true;
        else
          setDebug = false;

        // The dialog is anchored on the selected host node.
        String currentPath = (String) NetFileUtil.messages.get("prompt22");
        ListItemView currentTree = treePanel.getTree();
        DirectoryView node = (DirectoryView) currentTree.getUserObject();

        hostDataDialog =
            new HostSettingsDialog(this, treePanel,
                                   currentPath,
                                   (String) NetFileUtil.messages.get("prompt17"),
                                   systemName, false,
                                   (String) NetFileUtil.messages.get("prompt19"),
                                   systemDomain, setHost ,
                                   (String) NetFileUtil.messages.get("prompt14"),
                                   systemUsername, setDebug,
                                   (String) NetFileUtil.messages.get("prompt5"),
                                   systemPassword, onlyNetbiosEnabled,
                                   true, systemEnc,
                                   systemDesc, remoteSystem, node, null,
                                   currentTree);

      }

    }

  }

  /**
   * Show alert dialog
   *
   * @param warning Alert message
   */
  void showAlert(String warning) {

    // Disposes any previous alert so that only one exists at a time.
    if (alertDialog != null) {
      alertDialog.dispose();
      alertDialog = null;
      System.gc();
    }

    alertDialog = new MachineConfirmDialog(this, applet, warning);
  }

  /**
   * Get the current frame view state
   * @return View state
   */
  public int getActiveState() {
    return this.state;
  }

  /**
   * Dispose any open dialog
   */
  void disposeAllDialogs() {

    // Disposes every dialog field and clears it; fields that are already null are skipped.
    if (searchDialog != null) {
      searchDialog.dispose();
      searchDialog = null;
    }

    if (mailDialog != null) {
      mailDialog.dispose();
      mailDialog = null;
    }

    if (newFolderDialog != null) {
      newFolderDialog.dispose();
      newFolderDialog = null;
    }

    if (warningDialog != null) {
      warningDialog.dispose();
      warningDialog = null;
    }

    if (transferDialog != null) {
      transferDialog.dispose();
      transferDialog = null;
    }

    if (aboutDialog != null) {
      aboutDialog.dispose();
      aboutDialog = null;
    }

    if (compressDialog != null) {
      compressDialog.dispose();
      compressDialog = null;
    }

    if (openDialog != null) {
      openDialog.dispose();
      openDialog = null;
    }

    if (deleteDialog != null) {
      deleteDialog.dispose();
      deleteDialog = null;
    }

    if (alertDialog != null) {
      alertDialog.dispose();
      alertDialog = null;
    }

    if (hostDataDialog != null) {
      hostDataDialog.dispose();
      hostDataDialog = null;
    }

    if (alertDialog != null) {
      alertDialog.dispose();
      alertDialog = null;
    }

    System.gc();

  }

  /**
   * Show mail dialog
   *
   * @param entry File entry to be mailed
   * @param status Path to file
   */
  void showMailDialog(RemoteFile entry, String status) {

    if (mailDialog != null) {
      mailDialog.dispose();
      mailDialog = null;
      System.gc();
    }

    mailDialog = new MailDialog(this, entry, status);

  }

  /**
   * Set up the file transfer dialog
   *
   * @param title Dialog title
   * @param notice1 Notice for field 1
   * @param tip1 Tooltip for field 1
   * @param nf1 Allow file 1 browse button
   * @param nf2 Allow file 2 browse button
   * @param notice3 Notice for field 3
   * @param nd3 Allow directory 3 browse button
   * @param node Parent folder
   * @param parent Parent component
   * @param tag Menu item text
   */
  void replaceTransferShort(String title, String notice1, String tip1,
                            boolean nf1,
                            boolean nf2,
                            String notice3, boolean nd3, RemoteRegistrar node,
                            DirectoryView parent, String tag) {

    if (transferDialog != null) {
      transferDialog.dispose();
      transferDialog = null;
      System.gc();
    }

    transferDialog = new DataEntryDialog(this, title, notice1,
                                         tip1, nf1, nf2, notice3,
                                         nd3, node, parent, tag);

  }

  /**
   * Show compress dialog for a selected group of files
   *
   * @param entry File entry
   * @param status Compressed file name
   */
  void showCompressDialog(RemoteFile entry, String status) {

    disposeCompressDialog();
    compressDialog = new CompressDialog(this, entry, status);

  }

  /**
   * Show info dialog
   *
   * @param info About text
   */
  void showAbout(String info) {

    if (aboutDialog != null) {
      aboutDialog.dispose();
      aboutDialog = null;
      System.gc();
    }

    aboutDialog = new InfoDialog(this, info);

  }

  /**
   * Enable frame menu items
   */
  public void enableTreeMenuItems() {

    refreshItem.setEnabled(true);
    removeShareItem.setEnabled(true);
    newFolderItem.setEnabled(true);
  }

  /**
   * Disable frame menu items
   */
  public void disableAllMenuItems() {

    addMachineItem.setEnabled(false);
    removeMachineItem.setEnabled(false);
    addShareItem.setEnabled(false);
    removeShareItem.setEnabled(false);
    newFolderItem.setEnabled(false);
    refreshItem.setEnabled(false);

    // buildMenu never creates these remote command items, so each one is checked for null before
    // use.
    if (ntappsItem != null)
      ntappsItem.setEnabled(false);

    if (remoteConsoleItem != null)
      remoteConsoleItem.setEnabled(false);

    if (xwinItem != null)
      xwinItem.setEnabled(false);

    if (telnetItem != null)
      telnetItem.setEnabled(false);

    helpItem.setEnabled(false);
    aboutItem.setEnabled(false);

  }

  /**
   * Launch the remote command with the file manager
   *
   * @param command Command to run
   */
  void runRemoteCommand(String command) {

    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    String entry = null;

    NetworkMachine remoteSystem = null;

    RemoteRegistrar remoteObj = treePanel.getSelectedObject();

    // With nothing selected, only the remote console can run. It falls back to the webtop's remote
    // host machine, or to a temporary machine when the webtop has none.
    if (remoteObj == null) {

      if (command.equals("remcon")) {

        String remoteHost = applet.getCurrentPath();

        if( remoteHost==null || remoteHost.equals( "" ) ) {
          showWarning((String) NetFileUtil.messages.get("warning2"));
          setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          return;
        } else {
          NetworkMachine machine = applet.getCurrentItem();
          if( machine == null ) {
            remoteObj = new NetworkMachine( getHostSession(), "tmpMachine" );
          } else {
            remoteObj = machine;
          }
        }

      } else {
        showWarning((String) NetFileUtil.messages.get("warning2"));
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        return;
      }

    }

    // We are only able to issue this command on a machine node
    if (!(remoteObj instanceof NetworkMachine)) {
      showWarning((String) NetFileUtil.messages.get("warning2"));
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    } else {  // ok run netlet command and catch errors if any

      // When the webtop is set to use it, the remote console command is sent as "pca" instead.
      if( command.equals("remcon") && applet.usePca )
        command = "pca";

      remoteSystem = (NetworkMachine) remoteObj;

      // A CodedException becomes a warning; either way, the cursor is reset below.
      try {
        entry = remoteSystem.launchNetlet(this, command);
      }
      catch( CodedException ex ) {
        showWarning( ex.toString() );
      }

      if (null == entry) {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      } else {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }

    }

  }

  /**
   * Show compress dialog
   *
   * @param entry Location of compressed file
   */
  void showSingleCompressDialog(RemoteFile entry) {

    disposeCompressDialog();
    compressDialog = new CompressDialog(this, entry);

  }

  /**
   * Get the document base URL
   * @return URL
   */
  URL getDocumentUrl() {
    return applet.getDocumentBase();
  }

  /**
   * Reload the tree view
   */
  void refreshTree() {
    treePanel.refreshTree();
  }

  /**
   * Show multiple file deletion dialog
   *
   * @param entry File entry
   * @param status Delete operation status
   */
  void showMultiDeleteDialog(RemoteFile entry, String status) {

    disposeDeleteDialog();
    deleteDialog = new DeleteDialog(this, entry, status);

  }

  /**
   * Set up the file transfer dialog
   *
   * @param title Title dialog
   * @param notice1 Notice for field 1
   * @param tip1 Tooltip for field 1
   * @param nf1 Allow file 1 browse button
   * @param nd1 Allow directory 1 browse button
   * @param notice2 Notice for field 2
   * @param quota Notice for field 3
   * @param qf Option for field 3
   * @param current Option for field 3
   * @param option Notice for field 4
   * @param dir Option for field 4
   * @param node Parent folder
   * @param parent Parent component
   * @param tag Menu item text
   */
  void replaceTransferWithExtras(String title, String notice1, String tip1,
                                 boolean nf1, boolean nd1, String notice2,
                                 String quota, boolean qf,
                                 boolean current, String option, boolean dir,
                                 RemoteRegistrar node, DirectoryView parent,
                                 String tag) {

    if (transferDialog != null) {
      transferDialog.dispose();
      transferDialog = null;
      System.gc();
    }

    transferDialog = new DataEntryDialog(this, title, notice1, tip1,
                                         nf1, nd1, notice2, quota, qf, current,
                                         option, "", dir,
                                         node, parent, tag);

  }

  /**
   * Dispose delete dialog
   */
  void disposeDeleteDialog() {

    if (deleteDialog != null) {
      deleteDialog.dispose();
      deleteDialog = null;
      System.gc();
    }

  }

  /**
   * Disable file toolbar
   */
  public void disableFileButtons() {

    mailButton.setEnabled(false);
    compressButton.setEnabled(false);
    deleteButton.setEnabled(false);
    openButton.setEnabled(false);
    downloadButton.setEnabled(false);

  }

  /**
   * Show dialog to create a new folder
   *
   * @param parent Parent folder under which a new one will be created
   */
  void showNewFolderDialog(RemoteRegistrar parent) {

    if (newFolderDialog != null) {
      newFolderDialog.dispose();
      newFolderDialog = null;
      System.gc();
    }

    newFolderDialog = new NewFolderDialog(this, parent);

  }

  /**
   * Get the file manager URL
   * @return URL
   */
  URL getCodeUrl() {
    return applet.getCodeBase();
  }

  /**
   * Update current window view state
   * @param state Window state
   */
  public void setViewState(int state) {
    // Read back by focusDialogField, which acts on 1, 2 or 3 and then resets the value to 0.
    this.state = state;
  }

  /**
   * Reload the active file list
   */
  void refreshView() {
    treePanel.refresh();
  }

  /**
   * Show a warning dialog
   *
   * @param warning Error message
   */
  void showWarning(String warning) {

    if (warningDialog != null) {
      warningDialog.dispose();
      warningDialog = null;
      System.gc();
    }

    warningDialog = new WarningDialog(this, warning);

  }

  /**
   * Handle the closing of any dialog
   *
   * @param value Name of the dialog
   */
  public void onDialogClosed(String value) {

    // The matching dialog is expected to be open; it is stopped before it is disposed.
    if (value.equals("CREATEDIR")) {
      newFolderDialog.abort();
      newFolderDialog.dispose();
      newFolderDialog = null;
    }

    if (value.equals("SEARCH")) {
      searchDialog.finishSearch();
      searchDialog.dispose();
      searchDialog = null;
    }

    // Closing the upload dialog only restores the cursor; that dialog stays in its field until it
    // is next replaced or disposed.
    if (value.equals("UPLOAD")) {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    System.gc();
  }

  /**
   * Disable selected frame menu items
   */
  public void disableTreeMenuItems() {

    refreshItem.setEnabled(false);
    removeShareItem.setEnabled(false);
    newFolderItem.setEnabled(false);
  }

  /**
   * Set up the file transfer dialog
   *
   * @param title Dialog title
   * @param notice1 Dialog notice for field 1
   * @param notice2 Dialog notice for field 2
   * @param nf Allow file browse button
   * @param nd Allow folder browse button
   * @param node Parent folder
   * @param parent Parent component
   */
  void showTransfer(String title, String notice1, String notice2,
                    boolean nf, boolean nd, RemoteRegistrar node,
                    DirectoryView parent) {

    replaceTransfer(title, notice1, notice2, nf, nd, node, parent, "");

  }
}
