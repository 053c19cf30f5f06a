/*
 * Builds and drives the left-hand tree panel of a file manager: a two-button toolbar above a tree
 * whose root holds host nodes, which hold share nodes, which hold folder nodes. Each tree node
 * carries its remote object as data. buildPanel recreates hosts and shares from saved property
 * strings when the panel is constructed. After that, tree double-clicks reach selectNode, which
 * calls showObject to connect, log in or expand by object type and hand the listing to the
 * controller. The panel records the host and share last shown in currentHost and currentShare.
 * removeHost and removeShare refuse to delete those, and refresh re-runs showObject on the
 * remembered selection.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * Listens to its own two buttons and to the tree for action events, and to the buttons for focus
 * events; all dialogs, warnings, cursor changes and listings go through the controller passed to
 * the constructor.
 */
public class ShareBrowserPanel
    extends Panel
    implements ActionListener, FocusListener
{
  // Tree
  ListItemView tree;
  /**
   * Node chosen by the previous selectNode call, kept so its folder icon can be switched back to
   * the closed image when another node is chosen.
   */
  DirectoryView previousNode; 
  /**
   * Node and data object of the last selectNode call; refresh re-shows this pair, so both stay
   * null until the first selection.
   */
  DirectoryView selectedNode; 
  RemoteRegistrar selectedObject;

  // Fields
  Button uploadButton;
  Button searchButton;

  /**
   * Set once in the constructor before buildPanel runs, since panel building already needs it for
   * images, the host session and the mouse handler.
   */
  FileManagerFrame controller;
  /**
   * Host and share whose contents were last shown; showObject clears both before handling a new
   * object, so they only ever describe the most recent showObject call (or a successful
   * connectNode).
   */
  NetworkMachine currentHost;
  VmsSession currentShare;
  DirectoryView lastNode;

  /**
   * Button events are told apart by action command, tree events by their source; the upload and
   * search commands are tested before the source check.
   */
  public void actionPerformed(ActionEvent e)
  {
    // receive events from buttons and tree
    Object obj= e.getSource();
    String command= e.getActionCommand();

    // Upload and search follow the same pattern: with nothing selected a warning is shown,
    // otherwise the selected object must be a directory or a share before its dialog opens, and
    // any other kind gets its own warning.
    if (command.equals("upload")) {
      RemoteRegistrar localObj= getSelectedObject();
      if (localObj == null) {
        controller.showWarning((String) NetFileUtil.messages.get("warning3"));
        System.gc();
        return;
      }
      if (localObj instanceof RemoteDirectory||
          localObj instanceof VmsSession)
        controller.showAttributesDialog (localObj);
      else {
        controller.showWarning((String) NetFileUtil.messages.get("warning14"));
        System.gc();
        return;
      }
    }


    else if (command.equals("search")) {

      RemoteRegistrar localObj= getSelectedObject();

      if (localObj == null) {
        controller.showWarning((String) NetFileUtil.messages.get("warning3"));
        System.gc();
        return;
      }
      if (localObj instanceof RemoteDirectory||
          localObj instanceof VmsSession)
        controller.showSearchDialog (localObj);
      else {
        controller.showWarning((String) NetFileUtil.messages.get("warning15"));
        System.gc();
        return;
      }
    }

    else if (obj == tree) {
      // A collapse event returns without further action, while a double-click makes the tree's
      // selected node the shown node through selectNode.
      if (command.equals("Item_Collapsed".trim())) {
        /* user has clicked on an item which collapsed */
        DirectoryView node= (DirectoryView) tree.getActionItem();
        if (tree == obj)
          return;
        return;
      }
      else if (command.equals("Double_Clicked"))
        selectNode();
      System.gc();
      return;
    }

    System.gc();
  }

  // FocusListener Interface
  public void focusGained(FocusEvent e) {
    Object obj= e.getSource();
    if (obj == uploadButton) 
      uploadButton.requestFocus();
    if (obj== searchButton)
      searchButton.requestFocus();
  }

  public void focusLost(FocusEvent e) { 
    /* do nothing */
  }

  public void enableButtons() {
    searchButton.setEnabled(true);
    uploadButton.setEnabled(true);
  }

  public void disableButtons() {
    searchButton.setEnabled(false);
    uploadButton.setEnabled(false);
  }

  /**
   * Adds a host under tree node 0 with the computer icon (slot 4 in buildPanel); an "NT" machine
   * is labelled in the \\domain\machine form, any other type by its machine name alone.
   */
  void addHostNode(NetworkMachine m) {
    DirectoryView node = null;

    if (m.getMachineType().equals("NT")) {
      node= new DirectoryView("\\\\" + m.domain + "\\" + m.machine);
    } else {
      node= new DirectoryView(m.machine);
    }

    node.setIcon(4);
    node.setSelectedIcon(4);

    node.setFont(new Font("Dialog", Font.PLAIN, 12));
    node.setData(m);

    LocationNode parent = (LocationNode) tree.getNode(0);
    parent.addChild(node);
    tree.insertNode(node, parent, null);

    // Marking the node as a directory lets it be expanded later to hold its share nodes.
    node.setDirectory(true);
  }

  /**
   * Opens a login dialog for a share; if the share has no username yet, the extended dialog also
   * asks for one and passes the "VMSUSERPASS" function name, otherwise the short dialog asks only
   * for the share's password.
   */
  void promptShareLogin(DirectoryView node, 
      VmsSession shareObj, 
      String shareName)
  {
    String userName= shareObj.getUsername();

    if (userName == null || userName.equals("")) {
      controller.replaceTransferWithExtras(
          (String) NetFileUtil.messages.get("prompt23"), 
          (String) NetFileUtil.messages.get("prompt3"),
          shareName,
          false, false,
          (String) NetFileUtil.messages.get("prompt14"), userName,
          true, false,
          (String) NetFileUtil.messages.get("prompt5"), true, 
          shareObj, node, "VMSUSERPASS");
    } else {
      controller.showTransferShort((String) NetFileUtil.messages.get("prompt2"), 
          (String) NetFileUtil.messages.get("prompt3"),
          shareName,
          false, false,
          (String) NetFileUtil.messages.get("prompt5"), true, 
          shareObj, node);
    }
  }

  // -------------------------------------------------------------------------
  // ----- CODE FOR SHOWING NEW OBJECT - FILE, SHARE, DIRECTORY, HOST --------
  // -------------------------------------------------------------------------

  /** Expand Host Node. */
  void connectNode(DirectoryView node, RemoteRegistrar obj, String type) {
    // The node argument may be null, in which case the tree's current selection is the node to
    // mark on failure; obj must be a NetworkMachine or the cast below throws.
    controller.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    DirectoryView current= node;
    if (current == null) {
      current= (DirectoryView) tree.getSelectedNode();
    }

    NetworkMachine m= (NetworkMachine) obj;

    // now make connection, check password first
    try {
      // A ConnectionException from this listing reset or the credential checks reaches the outer
      // handler, which sets the node's expand state to 2 and warns; failures after the credential
      // checks are caught by the inner handler instead.
      controller.resetListing(m.getMachine() ,null);

      controller.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      boolean needsPassword= m.needsPassword();
      boolean lacksCredentials= m.lacksCredentials();

      // Missing credentials or a required password send the request to promptHostAccess with the
      // type string as its message, so the real connection happens later from the dialog rather
      // than here.
      if (lacksCredentials || needsPassword) {
        promptHostAccess(current, m, needsPassword, type);
      } else {
        try {
          // A "WIN" machine with no saved property entry gets a "type=WIN" entry keyed by its
          // machine name, so its type is known when buildPanel next reads the saved settings.
          if (m.getMachineType().equals("WIN")&& 
              (String) NetFileUtil.properties.get(m.getMachine()) == null)
            NetFileUtil.properties.put(m.getMachine(), "type="+m.getMachineType());
          // The "addshare" type on a "WIN" machine opens the add-share dialog for the selected
          // node instead of listing the host's shares.
          if (type.equals("addshare")&&
              m.getMachineType().equals("WIN"))
            addShare();
          else {
            controller.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            m.expandShares(true);
            // currentHost is only set once expandShares has returned without throwing.
            currentHost= m;
            controller.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          }
        } catch (ConnectionException ce) {
          controller.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          controller.showWarning(ce.toString());
        }
      }
    } catch (ConnectionException ce) {
      current.setExpandState(2);
      controller.showWarning(ce.toString());
    }
    // Resetting the cursor here covers every path, including the prompt path, which otherwise
    // leaves the wait cursor set.
    controller.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    // end of connectNode
  }

  // -------------------------------------------------------------------------
  // ------------------------- GET AND REFRESH CALLS -------------------------
  // -------------------------------------------------------------------------

  public ListItemView getTree() {
    return tree;
  }

  /** Show contents of selected item.  Catch user errors. */
  public void showObject(RemoteRegistrar obj, DirectoryView node) {
    // The listing is emptied, file buttons disabled and the current host and share forgotten
    // before dispatching on the object's type, so a failed connection leaves nothing stale in
    // view.
    controller.resetListing("",null);
    controller.disableFileButtons();
    currentShare= null;
    currentHost= null;
    controller.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    // The location root needs no connection; the node state is simply set to 1.
    if (obj instanceof LocationManager) {
      LocationManager l= (LocationManager)obj;
      tree.setNodeState(node, 1);
    } else if (obj instanceof NetworkMachine) {
      NetworkMachine m= (NetworkMachine) obj;
      // A NullPointerException while connecting is turned into a warning, and currentHost is only
      // assigned if connectNode returns.
      try {
        connectNode(node, obj, "");
        currentHost= (NetworkMachine) obj;
      } catch (NullPointerException ne) {
        controller.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        controller.showWarning((String) NetFileUtil.messages.get("warning12"));
      }
      tree.setNodeState(node, 1);
    } else if (obj instanceof VmsSession) {
      controller.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      VmsSession s= (VmsSession)obj;
      controller.resetListing(s.getDisplayName(), s);
      // A share that needs a login opens the login dialog and is recorded as current straight
      // away; otherwise login(true) is tried here and a ShareException becomes a warning, with the
      // share still recorded as current.
      if (s.needsLogin()) {
        controller.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        promptShareLogin(node, s, s.getShare());
        tree.redraw();
        refreshTree();
        currentHost= s.getConnection();
        currentShare= s;
        controller.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

      } else {
        try {
          controller.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          s.login(true);
          tree.redraw();
          controller.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch (ShareException se) {
          controller.showWarning(se.toString());
        }
        currentHost= s.getConnection();
        currentShare= s;
      }
      tree.redraw();
      controller.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    } else if (obj instanceof RemoteDirectory) { // Open Directory
      controller.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      RemoteDirectory f= (RemoteDirectory) obj;
      String fileName= f.getDisplayName();
      controller.resetListing(fileName, f);
      // If expanding the directory fails, its node is switched to the closed-folder image (slot 1)
      // so it does not look open, and the warning shows the error text.
      try {
        f.expand(true);
      } catch (CodedException ce) {
        node.setIcon(1);
        node.setSelectedIcon(1);
        controller.showWarning(ce.toString());
      }
      // The directory's machine and share become current, so removeHost and removeShare will
      // refuse to delete the ones holding the directory in view.
      currentHost= f.getMachine();
      currentShare= f.getVms();
      tree.redraw();
    }

    controller.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    tree.redraw();
    // showFileList runs for every type, after the branch above has reset or filled the listing.
    controller.showFileList ();
  }


  /** Remove all children nodes from a single branch.
   * This only works on one branch at a time.
   */
  public synchronized void removeChildren(DirectoryView node, ListItemView tree) {

    // Works depth first: each child's own descendants are removed by the recursive call before the
    // child itself is removed from the tree view with a false flag.
    if (node.getChildren().size() == 0)
      return;

    // The child count is read once before the loop, so the loop walks exactly the children present
    // at entry; for a node with three children, indices 0, 1 and 2 are visited.
    int size= node.getChildren().size();
    int i= 0;

    while (i < size && i >= 0) {
      DirectoryView child0= (DirectoryView) node.
        getChildren().elementAt(i);    
      removeChildren(child0, tree);
      if (child0 != null)
        tree.removeNode(child0, false);
      i= i + 1;
    }
  }
  // end removeChildren

  public RemoteRegistrar getSelectedObject() {
    // Returns null when no node is selected; otherwise the data object stored on the node, which
    // is a LocationManager, NetworkMachine, VmsSession or RemoteDirectory in the nodes this class
    // builds.
    DirectoryView node= (DirectoryView)tree.getSelectedNode();
    if (node == null)
      return null; 
    RemoteRegistrar obj= (RemoteRegistrar) node.getData();
    return obj;
  }

  // -------------------------------------------------------------------------
  // ------------------ CODE FOR ADDING HOSTS TO TREE STRUCTURE --------------
  // -------------------------------------------------------------------------

  /** Add a host node to a location node. */
  void attachHostNode(DirectoryView node, NetworkMachine m) {

    // Builds the same kind of host node as addHostNode, but picks the \\domain\machine label
    // whenever the machine's domain is non-empty rather than by machine type; the node is always
    // attached under tree node 0.
    DirectoryView newNode= null;

    if (! m.domain.equals("")) {
      newNode= new DirectoryView("\\\\"+ m.domain + "\\" + m.machine);
    } else {
      newNode= new DirectoryView(m.machine);
    }

    newNode.setIcon(4);
    newNode.setSelectedIcon(4);

    newNode.setFont(new Font("Dialog", Font.PLAIN, 12));
    newNode.setData(m);

    LocationNode parent= (LocationNode) tree.getNode(0);
    parent.addChild(newNode);
    tree.insertNode(newNode, parent, null);

    newNode.setDirectory(true);
  }

  /**
   * Only shares and directories are re-shown; hosts and the location root are skipped so
   * refreshing does not reconnect to a host or prompt again.
   */
  public void refresh() {

    if (selectedObject == null || selectedNode == null) {
      System.out.println("No object to refresh");
      return;
    }

    if (selectedObject instanceof NetworkMachine || 
        selectedObject instanceof LocationManager)
      return;

    showObject(selectedObject, selectedNode);
  }

  /**
   * Creates a share node with the share icon (slot 5) and expand state 2, then finds the host's
   * node by searching down from tree node 0 for the host object and attaches it there.
   */
  void addShareNode(VmsSession s, Object host) {

    DirectoryView newNode= new DirectoryView(s.share);

    newNode.setIcon(5);
    newNode.setSelectedIcon(5);
    newNode.setExpandState(2);
    newNode.setData(s);

    DirectoryView hostNode= ((DirectoryView)tree.getNode(0)).
      findNode(host);

    hostNode.addChild(newNode); 
    tree.insertNode(newNode, hostNode, null);
  }

  /** Prompt for a username and password for a machine. */
  void promptHostAccess(DirectoryView node, NetworkMachine m, 
      boolean passwordIt,
      String message) {

    // The user id field in the dialogs below is editable only when NetFileUtil.allowChangeUserId
    // is set.
    String machineType= m.getMachineType();
    String machine= m.getMachine();
    boolean editable;

    editable= false;

    if (NetFileUtil.allowChangeUserId)  {
      editable= true;
    }

    // The machine type picks the dialog: "unknown" or the string "null" gets a warning, UNIX, FTP,
    // NFS and NETWARE get a username and password dialog (or password only), NT gets share or
    // password dialogs, and any other type gets a different warning.
    if (machineType.equals("unknown") || machineType.equals("null")) {
      controller.showWarning((String) NetFileUtil.messages.get("warning7"));
    } else if (machineType.equals("UNIX") || 
        machineType.equals("FTP") || 
        machineType.equals("NFS") || 
        machineType.equals("NETWARE")) {
      // passwordIt chooses the full dialog with user id and password; otherwise only the password
      // field is shown, for a host that already has a username.
      if (passwordIt) 
        controller.showTransferFull((String) NetFileUtil.messages.get("prompt6") + machine,
            (String) NetFileUtil.messages.get("prompt14"), NetFileUtil.userId,
            editable, false,
            (String) NetFileUtil.messages.get("prompt5"), true,
            (String) NetFileUtil.messages.get("prompt7"), "",
            true, false,
            m, node);
      else 
        controller.showTransfer((String) NetFileUtil.messages.get("prompt6") + machine,
            (String) NetFileUtil.messages.get("prompt7"), "",
            true, false,
            m, node);
    }
    // add share called on machine
    else if (machineType.equals("NT") && message.equals("addshare")) {
      // For NT machines the saved property key is machine*domain; a "type=NT" entry is stored
      // there if missing, so the type survives into the next buildPanel.
      if ((String) NetFileUtil.properties.get(m.getMachine()+"*"+m.getDomain()) == null)
        NetFileUtil.properties.put(m.getMachine()+"*"+m.getDomain(), "type="+m.getMachineType());
      try {
        // The message argument "addshare" selects the share-adding dialogs, which carry the
        // "pcsharefunc" function name so the dialog result is routed to share creation.
        if (m.needsPassword()) 
          controller.replaceTransferWithExtras((String) NetFileUtil.messages.get("prompt4") + m.getMachine(),
              (String) NetFileUtil.messages.get("prompt3"), 
              "",
              true, false,
              (String) NetFileUtil.messages.get("prompt14"), 
              "",
              true, false,
              (String) NetFileUtil.messages.get("prompt5"), true,
              m, node, (String) NetFileUtil.messages.get("pcsharefunc"));
        else 
          controller.replaceTransfer((String) NetFileUtil.messages.get("prompt4") + m.getMachine(),
              (String) NetFileUtil.messages.get("prompt3"),
              "",
              true, false,
              m, node, (String) NetFileUtil.messages.get("pcsharefunc"));
      } catch (ConnectionException ce) {
        controller.showWarning(ce.toString());
      }
    }
    else if (machineType.equals("NT")) {
      if ((String) NetFileUtil.properties.get(m.getMachine()+"*"+m.getDomain()) == null)
        NetFileUtil.properties.put(m.getMachine()+"*"+m.getDomain(), "type="+m.getMachineType());
      try {
        // Without the add-share request, an NT machine that needs a password gets the short dialog
        // with the shared user id; one that does not goes straight to the share-name dialog.
        if (m.needsPassword()) 
          controller.showTransferShort((String) NetFileUtil.messages.get("prompt15"),
              (String) NetFileUtil.messages.get("prompt14"), NetFileUtil.userId, editable, false,
              (String) NetFileUtil.messages.get("prompt5"), true,
              m, node);
        else 
          controller.replaceTransfer((String) NetFileUtil.messages.get("prompt4") + m.getMachine(),
              (String) NetFileUtil.messages.get("prompt3"),
              "",
              true, false,
              m, node, (String) NetFileUtil.messages.get("pcsharefunc"));
      } catch (ConnectionException ce) {
        controller.showWarning(ce.toString());
      }
    } else { 
      controller.showWarning((String) NetFileUtil.messages.get("warning20"));
    }
  }

  // -------------------------------------------------------------------------
  // ----------------------------- PANEL BUILDING ----------------------------
  // -------------------------------------------------------------------------

  private void buildPanel() {

    // build buttons panel
    Panel buttonPanel= new Panel();

    // Panel colours come from message entries parsed by NetFileUtil.parseColor, with white used as
    // the fallback colour.
    buttonPanel.setBackground(NetFileUtil.parseColor((String)
          NetFileUtil.messages.get("fpToolPanelbg"),
          Color.white));
    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

    // create the toolbar with just two buttons
    uploadButton= new Button((String) NetFileUtil.messages.get("upload"));
    // The action commands "upload" and "search" are what actionPerformed tests, so they must match
    // those strings exactly.
    uploadButton.setActionCommand("upload");
    uploadButton.addActionListener(this);
    uploadButton.addFocusListener(this);

    searchButton= new Button((String) NetFileUtil.messages.get("search"));
    searchButton.setActionCommand("search");
    searchButton.addActionListener(this);
    searchButton.addFocusListener(this);

    buttonPanel.add(uploadButton);
    buttonPanel.add(searchButton);

    // disable tool buttons, until we have something to search
    disableButtons();

    // create the tree
    tree= new ListItemView();

    tree.setHorizontalScrolling(false);
    tree.setEditable(false);
    tree.setMultipleSelection(false);
    tree.setShowLines(false);

    tree.setItemFont(new Font("Dialog", Font.PLAIN, 12));

    tree.setFont(new Font("Dialog", Font.PLAIN, 12));

    // Tree background and text colours come from message entries; the default text colour is read
    // into defaultColor but setColors receives only the selected, selected-text and foreground
    // colours.
    tree.setBackground(NetFileUtil.parseColor((String) NetFileUtil.messages.get("treebg"),
          Color.white));

    String defaultColor= (String) NetFileUtil.messages.get("txtC");

    String selectedColor= (String) NetFileUtil.messages.get("txtHiC");
    String selectedTextColor= (String) NetFileUtil.messages.get("txtHiTxtC");
    String foregroundColor= (String) NetFileUtil.messages.get("txtTxtC");

    tree.setColors(selectedColor, 
        selectedTextColor, 
        foregroundColor);

    tree.addActionListener(this);

    // Mouse and key handling on the tree go to separate listener objects that get this panel (and
    // the controller) to call back into.
    tree.addMouseListener(new MouseClickHandler(this, controller));
    tree.addKeyListener(new NewlineKeyListener(this, this));

    // ------------------- Parse share params --------------------

    NetFileUtil.parseShareParams();

    // The root node holds the LocationManager from the controller as its data and gets the
    // location image (slot 3).
    String rootLabel= ((String) NetFileUtil.messages.get("treeRootLabel")).trim();
    DirectoryView root= new DirectoryView(rootLabel);
    root.setFont(new Font("Dialog", Font.PLAIN, 12));

    root.setIcon(3);
    root.setSelectedIcon(3);

    tree.setRoot(root);
    root.setDirectory(true);
    root.setExpandState(2);

    controller.getDocumentUrl();
    URL codeRoot= controller.getCodeUrl();

    // Images are registered in slots 1 to 5: closed folder, open folder, location, computer and
    // share; the setIcon numbers used throughout this class index these slots.
    Image closedFolderImage= controller.loadImage(codeRoot, "closedFolder.gif");
    tree.setImage(closedFolderImage, 1);           

    Image openFolderImage= controller.loadImage(codeRoot, "openFolder.gif");
    tree.setImage(openFolderImage, 2);

    Image earthImage= controller.loadImage(codeRoot, "hood.gif");

    tree.setImage(earthImage, 3);

    Image compImage= controller.loadImage(codeRoot, "computer.gif");
    tree.setImage(compImage, 4);

    Image shareImage= controller.loadImage(codeRoot, "share.gif");
    tree.setImage(shareImage, 5);

    LocationManager rootLocation= controller.getHostSession();
    root.setData(rootLocation);

    // ----------------- CONNECT TO PREVIOUS PROPERTY SETTINGS  --------------

    String propertyString= NetFileUtil.getCurrentPath();
    // The saved path is a "^"-separated list of hosts, each either "machine" or "machine*domain";
    // for "hostA*dom^hostB", hostA is created in domain dom with property key "hostA*dom", and
    // hostB with an empty domain and key "hostB".
    if (propertyString != null) {
      String userName= "";
      String password= "";
      String machine= "";
      String current= null;
      String machineType= "";
      String machineShare= "";
      NetworkMachine machineLocation= null;
      String translatedMachine= "";

      StringTokenizer locations= 
        new StringTokenizer(propertyString, "^");

      while (locations.hasMoreTokens()) {
        String machines= locations.nextToken();
        if (machines == null || machines.equals("") )
          continue;

        try {
          // check for different domain
          int index= machines.indexOf("*", 0);
          // Only a "*" after the first character splits off a domain; a string starting with "*"
          // is passed whole as the machine name.
          if (index > 0) {
            String d= machines.substring
              (index+1, machines.length());
            machine= machines.substring(0, index);
            machineLocation= rootLocation.createLocation(machine, d);
            translatedMachine= machine+"*"+d;
          } else {
            machineLocation= rootLocation.createLocation(machines, "");
            translatedMachine= machines;
          }
        } catch (Exception en) {
          // If creating the location throws, that host is skipped and no node is added for it.
          continue;
        }

        attachHostNode(root, machineLocation);

        String machineShares= "";
        // A host's property value is a "|"-separated list of key=value tokens, for example
        // "type=UNIX|username=user1|password=NULL|share=home", read below in order, so type should
        // come before password and share.
        machineShares= (String)NetFileUtil.properties.get(translatedMachine);

        machineType= "";
        userName= "";
        password= "";
        machineType= "";
        machineShare= "";

        try {
          // A host with no property entry yields a null value here; the NullPointerException ends
          // tokenizing for that host, which keeps its node but gets no shares.
          if (!machineShares.equals("")) {

            StringTokenizer shareTokens= new StringTokenizer(machineShares, "|");
            while (shareTokens.hasMoreTokens()) {
              current= shareTokens.nextToken();
              if (current.startsWith("type=")) {
                machineType= 
                  current.substring(current.indexOf("=")+1, 
                      current.length());

                machineLocation.setMachineType(machineType);
                NetFileUtil.setServerTypeLabel(machineLocation, machineType);

                // WIN and NT machines use a backslash path separator, every other type a forward
                // slash.
                if (machineType.equals("WIN")||
                    machineType.equals("NT"))
                  machineLocation.pathSeparator= "\\";
                else 
                  machineLocation.pathSeparator= "/";
              }
              if (current.startsWith("username=")) {
                userName= 
                  current.substring(current.indexOf("=")+1, 
                      current.length());
                // An empty username is ignored and the literal "NULL" means a null username.
                if (!userName.equals("")) {
                  if (userName.equals("NULL"))
                    userName= null;

                  machineLocation.setUsername(userName);
                }
              }
              if (current.startsWith("password=")) {
                password= 
                  current.substring(current.indexOf("=")+1, 
                      current.length());

                // A WIN machine always gets an empty host password; for other types "NULL" stands
                // for null.
                if (machineType.equals("WIN"))
                  password= "";
                else
                  if (password.equals("NULL"))
                    password= null;

                machineLocation.setPassword(password);
              }
              if (current.startsWith("machineencoding=")) {
                String encoding= 
                  current.substring(current.indexOf("=")+1, current.length());

                machineLocation.setMachineEncoding(encoding);
              }
              if (current.startsWith("share=")) {
                String share= current.substring(current.indexOf("=")+1, current.length());

                // For a WIN machine the token after share= is consumed as the share's own
                // winpassword= entry, and the session is built with the global user id; if that
                // token is something else, no session is created for the share.
                if (machineType.equals("WIN")) {
                  current= shareTokens.nextToken();
                  if (current.startsWith("winpassword=")) {
                    String winPass= 
                      current.substring(current.indexOf("=")+1, current.length());

                    if (winPass.equals("NULL"))
                      winPass= null;

                    VmsSession session= new VmsSession(machineLocation, 
                        share, winPass, 
                        NetFileUtil.userId);
                    addShareNode(session, machineLocation);
                    machineLocation.addShare(session);
                  }
                } else {
                  // Other machine types build the session from the host's username and password as
                  // parsed so far, so earlier tokens must already have set them.
                  VmsSession session= new VmsSession(machineLocation, share, password, userName);
                  addShareNode(session, machineLocation);
                  machineLocation.addShare(session);
                }
              }
            }
          }
        } catch (NullPointerException ne) {
          /* dont do anything, quit tokenizing */
        }

        // The host's cache key is registered as a folder after parsing, whether or not its shares
        // were read.
        NetFileUtil.addFolder(machineLocation.getCacheKey());
      }
      root.setExpandState(1);
    }

    setLayout(new GridBagLayout());
    // The button panel takes row 0 and stretches only horizontally; the tree starts at row 2,
    // spans 15 rows and takes all extra space in both directions.
    NetFileUtil.addGridComponent(this, buttonPanel,  0, 0, 1, 1, 
        GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0);
    NetFileUtil.addGridComponent(this, tree,  0, 2, 1, 15, 
        GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0);

    refreshTree();

    tree.requestFocus();
  }

  //  -----------------------------------------------------------------------
  //  ------------------- CODE FOR SELECTING A NODE -------------------------
  //  -----------------------------------------------------------------------

  /** Show the object of the selected node. */
  final void selectNode() {

    // The previous node's data is read first so its icon can be restored before the new selection
    // changes it.
    RemoteRegistrar o= null;
    if (previousNode != null) {
      o= (RemoteRegistrar) previousNode.getData();
    }

    // return if nothing is selected
    DirectoryView node= (DirectoryView)tree.getSelectedNode();

    if (node == null) {
      return;
    }

    // A previous directory node with no children and expand state 2 goes back to the closed-folder
    // image; one with children keeps its current icon.
    if (o instanceof RemoteDirectory &&
        previousNode.getChildren().isEmpty() && previousNode.getExpandState() == 2) {
      previousNode.setIcon(1);
      previousNode.setSelectedIcon(1);
    }

    o= (RemoteRegistrar) node.getData();
    if (o instanceof RemoteDirectory)  {
      node.setIcon(2);
      node.setSelectedIcon(2);
    }

    // The new node becomes previousNode and the remembered selection for refresh before showObject
    // runs, so refresh works even if showing fails.
    previousNode= node;

    selectedObject= o;
    selectedNode= node;

    showObject (selectedObject, selectedNode);
  }

  // -----------------------------------------------------------------------
  // -------------------------- REFRESH TREE CALLS -------------------------
  // -----------------------------------------------------------------------

  public synchronized void refreshTree() {
    tree.redraw();
    tree.updateView();
  }

  // -----------------------------------------------------------------------
  // ---------------------------- EXPAND NODE ------------------------------
  // -----------------------------------------------------------------------

  public synchronized void finishLoading(boolean working) {
    // Acts on the tree's current action item, not the selection, setting it to expand state 1 and
    // redrawing.
    DirectoryView dir= (DirectoryView) tree.getActionItem();    
    dir.setExpandState(1);
    refreshTree();
  }

  // -----------------------------------------------------------------------
  // ------------------------- ADD FOLDER REQUEST --------------------------
  // -----------------------------------------------------------------------

  /** Add a folder node to the tree.  */
  void addFolderNode(RemoteDirectory f, Object host) {
    // Nothing is added for a null folder or when no node under tree node 0 holds the host object;
    // the new node shows the closed folder, or the open folder while selected.
    if (f == null)
      return;

    DirectoryView newNode= new DirectoryView(f.name);

    newNode.setIcon(1);
    newNode.setSelectedIcon(2);

    newNode.setExpandState(2);
    newNode.setData(f);

    DirectoryView hostNode= ((DirectoryView)tree.getNode(0)).
      findNode(host);
    if (hostNode == null)
      return;
    hostNode.addChild(newNode); 
    tree.insertNode(newNode, hostNode, null);
  }

  // -----------------------------------------------------------------------
  // -------------------- REMOVE/ ADD A HOST NODE --------------------------
  // -----------------------------------------------------------------------

  /** Remove a host from the tree. */
  void removeHost() {

    // Only a host node may be removed, and not the one last shown, since currentHost is still in
    // use by the listing.
    RemoteRegistrar obj= getSelectedObject();

    if (! (obj instanceof NetworkMachine)) {
      controller.showWarning((String) NetFileUtil.messages.get("warning21"));
      return;
    }

    NetworkMachine m= (NetworkMachine) obj;

    if (m == currentHost) {
      controller.showWarning((String) NetFileUtil.messages.get("warning22"));
      return;
    }

    DirectoryView node= (DirectoryView) tree.getSelectedNode();

    // remove all children from the location
    removeChildren(node, tree);
    node.detach();

    tree.removeBranch(node, true);

    tree.getNode(0).getChildren().removeElement(node);

    LocationManager l= controller.getHostSession();

    // The host is also dropped from the location manager, and its saved property entry is deleted
    // under machine*domain for an NT server or the bare machine name otherwise, so buildPanel will
    // not recreate it.
    l.removeValue(m.getDomain());
    l.removeLocation(m);

    if (NetFileUtil.isNtServer(m))
      NetFileUtil.properties.remove(m.getMachine()+"*"+m.getDomain());
    else
      NetFileUtil.properties.remove(m.getMachine());

    refreshTree();
  }  // end remove host

  // -----------------------------------------------------------------------
  // ------------------- COLLAPSE A TREE HOST VIEW -------------------------
  // -----------------------------------------------------------------------

  /** Mark a node as collapsible. */
  void collapseNode (DirectoryView node) {
    // Sets expand state 2, the same state new share and folder nodes start in.
    node.setExpandState(2);

  }  // end collapseNode


  /** Add a machine to tree. A dialog box appears */
  void addMachine() {
    LocationManager locMngr= controller.getHostSession();
    controller.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    String promptLabel= (String) NetFileUtil.messages.get("prompt16");
    String nameLabel= (String) NetFileUtil.messages.get("prompt17");
    String name= "";

    String passwordLabel= (String) NetFileUtil.messages.get("prompt19");
    // The second field is prefilled with the workgroup and editable only when
    // NetFileUtil.allowChangeDomain is set; the dialog targets the location manager with no node
    // and uses the "addmachfunc" function name. The wait cursor set above is left for the dialog
    // flow to reset.
    String pass= NetFileUtil.workgroup;
    String functionName= (String) NetFileUtil.messages.get("addmachfunc");

    boolean editMachine= false;

    if (NetFileUtil.allowChangeDomain)
      editMachine= true;

    controller.replaceTransferWithOptions (promptLabel, 
        nameLabel, name,
        true, false,
        passwordLabel, pass,
        editMachine, false,
        locMngr,
        null,
        functionName);
  }

  // -----------------------------------------------------------------------
  // ------------------------------ ADD A SHARE ----------------------------
  // -----------------------------------------------------------------------

  void addShare() {

    String passwordLabel;
    String securityLabel;

    RemoteRegistrar obj= getSelectedObject();

    // Shares can only be added to a selected host node; anything else gets a warning.
    if (! (obj instanceof NetworkMachine)) {
      controller.showWarning((String) NetFileUtil.messages.get("warning17"));
      return;
    }

    NetworkMachine m= (NetworkMachine) obj;
    DirectoryView node= (DirectoryView) tree.getSelectedNode();

    String message= (String) NetFileUtil.messages.get("prompt3");
    String functionName= (String) NetFileUtil.messages.get("pcsharefunc");
    String passwordMess=  (String) NetFileUtil.messages.get("prompt4") + m.getMachine();

    try {
      // NT machines that need a password get the dialog with an extra prompt14 field; WIN machines
      // and non-NT machines needing a password get the short dialog; all others get the plain
      // share-name dialog.
      if (m.needsPassword() || m.getMachineType().equals("WIN")) {
        if (m.getMachineType().equals("NT")) {
          passwordLabel= (String) NetFileUtil.messages.get("prompt14");
          securityLabel= "";

          controller.replaceTransferWithExtras(passwordMess,
              message, 
              "",
              true, false,
              passwordLabel,
              securityLabel,
              true, false,
              (String) NetFileUtil.messages.get("prompt5"), true, 
              m, node, functionName);
        } else {
          controller.replaceTransferShort(passwordMess, 
              message, 
              "",
              true, false, 
              (String) NetFileUtil.messages.get("prompt5"), true, 
              m, node, functionName);
        }
      } else {
        controller.replaceTransfer(passwordMess,
            message, 
            "",
            true, false,
            m, node, functionName);
      }
    } 
    catch (ConnectionException ce) {
      controller.showWarning(ce.toString());
    }
  }


  // -----------------------------------------------------------------------
  // --------------------- GET METHOD FOR CURRENT SHARE --------------------
  // -----------------------------------------------------------------------

  public VmsSession getCurrentShare() {
    return currentShare;
  }

  // -----------------------------------------------------------------------
  // ----------------- REMOVE CHILDREN AND REFRESH TREE --------------------
  // -----------------------------------------------------------------------

  /** Remove all children nodes from the node holding the given object.
   * After a remove, refresh the tree.
   */
  void clearChildren(Object obj) {    

    // Finds the node holding obj by searching down from tree node 0; if none is found, only the
    // refresh runs.
    DirectoryView hoodNode= (DirectoryView) tree.getNode(0);
    DirectoryView node= hoodNode.findNode(obj);

    try {
      if (node != null) {
        LocationNode child= null;
        int size= node.getChildren().size();

        LocationNode nd= (LocationNode) node.getOwner();

        int cSize= node.getChildren().size();
        // Each child is deleted from the tree view, then the child list is emptied and the node
        // reset to a leaf so it can be filled again; a NullPointerException anywhere in this is
        // ignored and the tree is refreshed regardless.
        for (int z= 0; z < cSize; z++) {
          child= (LocationNode) node.getChildren().elementAt(z);
          tree.deleteNode((DirectoryView)child);
        }

        // clear all children from the branch
        node.getChildren().removeAllElements();

        node.resetLeaf();
      }
    } catch (NullPointerException  ne) {
      /* do not do anything here */
    }

    refreshTree();
  }

  // -----------------------------------------------------------------------
  // ----------------------------- REMOVE  A SHARE -------------------------
  // -----------------------------------------------------------------------

  void removeShare() {

    RemoteRegistrar obj= getSelectedObject();

    // Only a share node may be removed, and not the share last shown in the listing.
    if (! (obj instanceof VmsSession)) {
      controller.showWarning((String) NetFileUtil.messages.get("warning18"));
      return;
    }

    String newValue= "";
    String propValue= "";

    VmsSession s= (VmsSession) obj;

    if (s == currentShare) {
      controller.showWarning((String) NetFileUtil.messages.get("warning19"));
      return;
    }
    DirectoryView node= null;

    node= (DirectoryView) tree.getSelectedNode();

    // The node is unlinked from its parent first, its descendants removed, and then it is deleted
    // from the tree view.
    LocationNode hoodNode= (LocationNode) node.getParentNode();
    hoodNode.removeChild(node);

    removeChildren(node, tree);

    tree.deleteNode(node);

    refreshTree();

    // remove from property table
    NetworkMachine m= s.getConnection();
    // The share also leaves the machine's share list and its saved property value, rewritten by
    // NetFileUtil.removeShare under machine*domain for NT or the bare machine name otherwise.
    m.removeShare(s);

    String machineType= m.getMachineType();

    String machine= m.getMachine();

    if (machineType.equals("NT"))
      propValue= (String) NetFileUtil.properties.get(machine+"*"+m.domain);
    else
      propValue= (String) NetFileUtil.properties.get(machine);

    newValue= NetFileUtil.removeShare(propValue, s.getShare(), m.getMachineType());

    if (machineType.equals("NT")) 
      NetFileUtil.properties.put(machine+"*"+m.domain, newValue);
    else
      NetFileUtil.properties.put(machine, newValue);

    // With the selection gone, both toolbar buttons are disabled until something is selected
    // again.
    disableButtons();
  }


  // -----------------------------------------------------------------------
  // ------------------------------ CONSTRUCTORS ---------------------------
  // -----------------------------------------------------------------------

  ShareBrowserPanel(FileManagerFrame c) {
    // set up passed parameters
    controller= c;
    // others are null and changed at user command
    lastNode= null;

    // buildPanel needs controller already assigned, so the assignment has to come first.
    buildPanel();
  }
}
