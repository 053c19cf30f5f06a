/*
 * The main AWT window of a mail client. It holds a status label, a row of buttons, a message list
 * panel and a read-only log, with File, Actions, Folder and Help menus whose items report to this
 * object's actionPerformed and itemStateChanged. Most user actions queue work on Folder or Message
 * objects and then call mail.startRequest() to run it. On each repaint, update re-derives which
 * controls are enabled from the selection, the current folder, mail.state and any open dialogs.
 * The class also tracks the open reading and compose windows so that folder switches, moves,
 * deletes and shutdown can close them, and closeWindow tears everything down once, guarded by the
 * closing flag.
 */
import com.meltatra.portalserver.netmail.protocol.Folder;
import com.meltatra.portalserver.netmail.protocol.Message;
import com.meltatra.portalserver.netmail.protocol.NewMessage;
import com.meltatra.portalserver.netmail.protocol.Preferences;

import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

class MailClient extends Frame implements Serializable, WindowListener, ActionListener, ItemListener {
  /**
   * Plain 10-point Dialog font, set on the log area in the constructor.
   */
  static Font dialogFont = new Font("Dialog",0, 10);

  /**
   * Owning NetMail instance; its session, prefs and state decide nearly every enable flag and
   * request in this class.
   */
  NetMail mail;
  MessageListPanel folderPanel;
  TextArea logArea;
  PreferencesDialog prefsWindow;

  /**
   * Local server that content parts are registered with; countMessages starts it and closeWindow
   * stops it and drops the reference.
   */
  WebServer msgCache;
  Label statusLabel;
  Button newButton, openButton, toggleReadButton;
  Button newMessageButton, replyButton;

  MenuItem prefsItem,disconnectItem,loginItem; 
  MenuItem inboxItem, connectItem, exitItem, aboutItem, helpItem;
  MenuBar menuBar;
  Menu fileMenu, actionsMenu, markMenu, folderMenu, helpMenu, orderMenu, viewMenu, sortMenu;
  MenuItem filterItem, archiveItem, moveItem, addressBookItem, syncItem, copyItem, purgeItem;
  MenuItem accountItem;
  MenuItem unflagItem, flagItem;
  MenuItem resetItem, expungeItem;
  MenuItem outboxItem,fetchMoreItem;
  /**
   * Index 0 and index 1 of openItems map to setMessagesReadOrUnread(false) and
   * setMessagesReadOrUnread(true) respectively.
   */
  MenuItem[] openItems = new MenuItem[2];
  MenuItem[] sortItems = new MenuItem[MessageListPanel.sortNames.length];
  /**
   * orderItems is indexed by folderPanel.sortKey and viewItems by folderPanel.viewKey;
   * itemStateChanged keeps exactly one item of each group checked.
   */
  CheckboxMenuItem[] orderItems = new CheckboxMenuItem[MessageListPanel.folderLabels.length];
  CheckboxMenuItem[] viewItems = new CheckboxMenuItem[MessageListPanel.viewLabels.length];

  /**
   * Running size of the log, kept so appendStatus can decide when to trim without re-reading the
   * text on every call.
   */
  int textLength, lineCount;
  private boolean closing=false;
  SearchDialog optionsWindow;
  PasswordDialog searchWindow;
  FolderPickerDialog dialog;
  FolderNames addressBook;
  OutboxFrame outboxWindow;
  /**
   * Last mail.state shown in statusLabel. It starts at -1, so update rewrites the label the first
   * time the state holds any other value.
   */
  int mailState=-1;

  /**
   * Height difference between requested and actual frame bounds, set by measureWindowBorder and
   * added back when bounds are saved.
   */
  static int windowBorderHeight;

  /**
   * readWindows holds MessageViewFrames in opening order. Its first element is the one reused for
   * single-window reading and the only one whose bounds are saved. composeWindows plays the same
   * role for ComposeFrames.
   */
  Vector readWindows = new Vector(), composeWindows = new Vector();

  String osName = System.getProperty("os.name").toUpperCase();
  String javaVersion = System.getProperty("java.version").toUpperCase();
  String javaVendor = System.getProperty("java.vendor").toUpperCase();

  /**
   * Empty rectangles act as "no saved position". For example, openReadWindow then places the first
   * reading window at this frame's bounds shifted by 80,50.
   */
  void resetWindowBounds() {
    mail.session.prefs.readWinBounds = new Rectangle();
    mail.session.prefs.composeWinBounds = new Rectangle();
    mail.session.prefs.folderWinBounds = new Rectangle();
  }

  void removeComposeWindow(ComposeFrame window) {
    composeWindows.removeElement(window);
  }

  /**
   * Switching folders first closes every reading window and calls releaseMessage(-1) on each
   * compose window, so none keeps a message from the previous folder. The search dialog is hidden
   * as well.
   */
  void showFolder(Folder newFolder) {
    closeReadWindows();
    if (composeWindows != null) {
      Enumeration e = composeWindows.elements();
      while (e.hasMoreElements()) ((ComposeFrame) e.nextElement()).releaseMessage(-1);
    }
    if ((optionsWindow != null) && optionsWindow.isShowing()) optionsWindow.setVisible(false);
    folderPanel.setFolder(newFolder);
    // The title is built from the panel's folder after setFolder, so it names the folder just
    // installed.
    setTitle(NetMail.resourcePrefix + " " + NetMail.formatMessage("mf.R",folderPanel.folder.getName()));
    folderPanel.reloadFromFolder();
    folderPanel.ensureSelection();
    // The extra status line is only written when offline and the new folder holds no messages.
    if (!isConnected() && (newFolder != null) && (newFolder.size() == 0)) {
      appendStatus(NetMail.formatMessage("mf.S",folderPanel.folder.getName()));
    }
  }

  /**
   * Only the first reading window and the first compose window have their bounds persisted, so
   * cascaded extra windows do not overwrite the saved position. Example: a frame reporting height
   * 400 with a border of 20 is stored as 420.
   */
  void saveWindowBounds(Window w) {
    Rectangle bounds = w.getBounds();
    bounds.height += windowBorderHeight;
    if (w instanceof MessageViewFrame) {
      MessageViewFrame r = (MessageViewFrame) w;
      if ((readWindows.size() > 0) && (r == readWindows.firstElement())) {
        mail.session.prefs.readWinBounds = bounds;
        return;
      }
    } else if (w instanceof ComposeFrame) {
      ComposeFrame c = (ComposeFrame) w;
      if ((composeWindows.size() > 0) && (c == composeWindows.firstElement())) {
        mail.session.prefs.composeWinBounds = bounds;
        return;
      }
    } else if (w instanceof FolderPickerDialog) {
      mail.session.prefs.folderWinBounds = bounds;
    }
  }

  
  /**
   * Runs on each repaint and recomputes the enabled state of all buttons and menu items before
   * painting. The local flags come from the panel: markable means the list has rows, emptyFolder
   * means folder.exists is positive, editable mirrors folder.isReadOnly, unselectable means
   * exactly one message is selected, badSelection means the current folder is INBOX, and nearTop
   * means lastMissingMsg() is non-zero.
   */
  public void update(Graphics g) {
    boolean markable = false, deletable = true, badSelection = false, selection = false, editable = false, unselectable = false, emptyFolder = false, nearTop = false;
    if (folderPanel != null) {
      markable = (folderPanel.getRowCount() > 0);
      emptyFolder = (folderPanel.folder.exists > 0);
      editable = folderPanel.folder.isReadOnly;
      Message[] selectedMessages = folderPanel.getSelectedMessages();
      selection = (selectedMessages.length > 0);
      unselectable = (selectedMessages.length == 1);
      // deletable starts true and is ANDed over the selection, so it stays true only if every
      // selected message is deleted. With no selection it is also true.
      for (int i=0; i < selectedMessages.length; i++) deletable = (selectedMessages[i].isDeleted() & deletable);
      badSelection = folderPanel.getFolderName().equalsIgnoreCase("inbox");
      nearTop = (folderPanel.folder.lastMissingMsg() != 0);
      folderPanel.updateLayout(false);
    }
    
    repaintReadWindows(null);

    // Controls are off unless mail.state is 2 or 4. They are also off while the folder picker, the
    // preferences dialog or the search dialog is showing.
    boolean off = (mail.state != 2) && (mail.state != 4);
    if ((dialog != null) && dialog.isShowing()) off = true;
    if ((prefsWindow != null) && prefsWindow.isShowing()) off = true;
    if ((searchWindow != null) && searchWindow.isShowing()) off = true;

    
    // The label is only touched when the state changes. States 1 and 9 show yellow, 2 green and 4
    // light grey. Any other state is recorded in mailState but leaves the label as it was.
    if (mailState != mail.state) {
      switch (mailState = mail.state) {
        case 1: case 9:
          statusLabel.setText(NetMail.getString("mf.aa"));
          statusLabel.setBackground(Color.yellow);
          break;
        case 2:
          statusLabel.setText(NetMail.getString("mf.ad"));
          statusLabel.setBackground(Color.green);    
          break;
        case 4:
          statusLabel.setText(NetMail.getString("mf.ae"));
          statusLabel.setBackground(Color.lightGray);
          break;
      }
    }

    prefsItem.setEnabled(!off);
    addressBookItem.setEnabled(!off);
    exitItem.setEnabled(true);
    sortMenu.setEnabled(!off && markable);
    resetItem.setEnabled(!off && markable);
    orderMenu.setEnabled(!off && markable);
    viewMenu.setEnabled(!off && emptyFolder);
    flagItem.setEnabled(!off && selection && !editable);
    unflagItem.setEnabled(!off && selection);
    newButton.setEnabled(!off && unselectable);
    replyButton.setEnabled(!off && unselectable);
    // The toggle button's label doubles as its mode: actionPerformed compares it with mf.e to
    // decide whether to set or clear the flag. Setting the label only when it differs avoids
    // needless relayout.
    String newLabel = (deletable) ? NetMail.getString("mf.d") : NetMail.getString("mf.e");
    if (!newLabel.equals(toggleReadButton.getLabel())) toggleReadButton.setLabel(newLabel);
    toggleReadButton.setEnabled(!off && selection && !editable);
    // The outbox item ignores off. It is enabled when no outbox window exists or when the outbox
    // holds at least one message.
    outboxItem.setEnabled((outboxWindow == null) || (outboxWindow.outbox.msgs.size() > 0));
    syncItem.setEnabled(!off && isConnected());
    inboxItem.setEnabled(!off && !badSelection);
    openButton.setEnabled(!off && isConnected());
    markMenu.setEnabled(!off && selection && isConnected());
    newMessageButton.setEnabled(!off);
    connectItem.setEnabled(!off && !isConnected());
    accountItem.setEnabled(!off);
    loginItem.setEnabled(!off && !isConnected());
    // Disconnect does not depend on off, so a connected session can always be dropped while
    // connected.
    disconnectItem.setEnabled(isConnected());
    expungeItem.setEnabled(!off && isConnected() && !editable);
    fetchMoreItem.setEnabled(!off && nearTop && isConnected());
    filterItem.setEnabled(!off && isConnected());
    archiveItem.setEnabled(!off);
    copyItem.setEnabled(!off);
    purgeItem.setEnabled(!off);
    moveItem.setEnabled(!off);
    // NoSuchMethodError from the superclass update is swallowed, so painting still proceeds after
    // the enable states are set.
    try { super.update(g); } catch (NoSuchMethodError e) {}
  }

  void showError(String s) {
    InfoDialog.open(this,s,null);
  }

  /**
   * Adds s as a new log line, counting one extra character for its newline. When the log reaches
   * 1500 characters or 60 lines, it keeps only the recent tail before appending.
   */
  void appendStatus(String s) {
    textLength += s.length()+1;
    lineCount++;

    /* Once the log gets too long, keep only its last ten lines. */
    if ((textLength >= 1500) || (lineCount >= 60)) {
      try {
        String t=logArea.getText();
        int i=t.length(),  l=0;
        while (l < 10 && i>0) if (t.charAt(--i) == '\n') l++;
        i++;
        logArea.setText(t.substring(i,t.length()));
        logArea.append("\n" + s);
        textLength=logArea.getText().length();
        lineCount = 1+l;
      } catch (StringIndexOutOfBoundsException e) {
        logArea.setText(s);
        textLength = s.length();
        lineCount = 1;
      }
    } else {
      logArea.append("\n" + s);
    }
    // Moving the caret to the computed end scrolls the area to the newest line. The toolkit sync
    // then flushes the change to the screen at once.
    logArea.select(textLength, textLength);
    getToolkit().sync();
  }


  /**
   * A null argument repaints every reading window. Otherwise only windows showing that exact
   * Message object are repainted.
   */
  void repaintReadWindows(Message m) {
    Enumeration e = readWindows.elements();
    while (e.hasMoreElements()) {
      MessageViewFrame r = ((MessageViewFrame) e.nextElement());
      if (m == null) r.repaint();
      else if (r.message == m) r.repaint();
    }
  }


  /**
   * Passes newUID to releaseMessage on every compose window. showFolder uses -1 for the same call
   * when the folder changes.
   */
  void notifyComposeWindows(int newUID) {
    Enumeration e = composeWindows.elements();
    while (e.hasMoreElements()) ((ComposeFrame) e.nextElement()).releaseMessage(newUID);
  }


  /**
   * The preferences dialog is created once and then reused, but it is reloaded from the session
   * prefs on every open.
   */
  void openPrefs() {
    if (prefsWindow == null) prefsWindow = new PreferencesDialog(this,mail.session);
    prefsWindow.loadPreferences(mail.session.prefs);
    repaint();
  }

  /**
   * A new dialog is built on each call and replaces the previous reference. update keeps most
   * controls disabled while it is showing.
   */
  void openSearch(int type, String currentSearch) {
    searchWindow = new PasswordDialog(this,type,mail);
    searchWindow.setMessage(currentSearch);
  }

  /**
   * The panel switches to the named folder even when lookup returns null. The open request,
   * limited to initialHeaders headers, is only queued when the folder exists.
   */
  void openFolder(String name) {
     Folder t = mail.session.primaryAccount.getFolder(name);
     showFolder(t);
     if (t != null) {
       t.open(mail,mail.session.prefs.initialHeaders);
       mail.startRequest();
     }
  }

  /**
   * Pushes the session prefs into the panel, restarts the inactivity thread, refreshes fonts, then
   * applies colors and repacks. Preferences and address book are re-enabled here directly rather
   * than waiting for update.
   */
  void applyPrefs() {
    Preferences p = mail.session.prefs;
    folderPanel.loadPreferences(p);
    mail.startInactivityThread();
    prefsItem.setEnabled(true);
    addressBookItem.setEnabled(true);
    
    mail.updateFonts();

    Color color;
    // Color.decode throws NumberFormatException for a malformed string. If textColor is bad, the
    // background color is not tried, and the earlier colors stay in effect.
    try {
      color = Color.decode(p.textColor);
      if (color != null) NetMail.defaultTextColor = color;
      color = Color.decode(p.backgroundColor);
      if (color != null) NetMail.backgroundColor = color;
    } catch (NumberFormatException nfe) {
    }

    applyColors();
    pack();
  }

  /**
   * Refreshes the panel layout before the normal validation, but only while connected.
   */
  public void validate() {
    if (isConnected()) folderPanel.updateLayout(false);
    super.validate();
   }

  /**
   * The first call only constructs the address book window. Later calls reuse it through
   * loadAndShow.
   */
  void openAddressBook() {
    if (addressBook == null) addressBook = new FolderNames(this, mail.session);
    else addressBook.loadAndShow();
  }

  /**
   * Copies panel settings into the session prefs and restarts the inactivity thread. The profile
   * is saved and requests are started only when connected. With refreshFolders, a folder listing
   * is also queued before startRequest.
   */
  void saveFolderPrefs(boolean refreshFolders) {
    repaint();
    Preferences p = mail.session.prefs;
    folderPanel.savePreferences(p);
    mail.startInactivityThread();
    if (isConnected()) {
      appendStatus(NetMail.getString("mf.ac"));
      mail.session.saveProfile(mail);
      if (refreshFolders) listFolders();
      mail.startRequest();
    }
  }

  /**
   * Empty input only logs a message. Otherwise flag 4 is set or cleared on every message, and
   * setting it also closes any reading windows for that message. A single startRequest then covers
   * the whole batch.
   */
  void setMessagesRead(Message[] messages, boolean flag) {
    if (messages.length == 0) {
      appendStatus(NetMail.getString(flag?"mf.T":"mf.U"));
      return;
    }
    // When setting the flag on the single selected message, the panel's deleteMessage is called
    // for it before the flag loop runs.
    if (flag && (messages.length == 1) && (messages[0] == folderPanel.getSelectedMessage())) folderPanel.deleteMessage(messages[0]);
    for (int i = 0; i < messages.length; i++) {
      messages[i].setFlag(mail, (byte) 4,flag);
      if (flag) closeWindowsFor(messages[i].IMAPnumber());
      appendStatus(NetMail.formatMessage(flag?"mf.V":"mf.W", new Integer(messages[i].IMAPnumber())));
    }
    mail.startRequest();
    folderPanel.reloadFromFolder();
  }

  /**
   * Windows are hidden and disposed from the end of the list, and the vector is cleared afterwards
   * in one step, so indices stay valid during the loop.
   */
  void closeReadWindows() {
    if (readWindows != null) {
      for (int i = readWindows.size()-1; i >= 0; i--) {
        ((MessageViewFrame) readWindows.elementAt(i)).setVisible(false);
        ((MessageViewFrame) readWindows.elementAt(i)).dispose();
      }
      readWindows.removeAllElements();
    }
  }

  /**
   * Gives both checkbox groups radio-button behaviour: the item at the old key is unchecked, the
   * clicked index becomes the key, and the list reloads. Example: with sortKey 0, choosing order
   * item 2 unchecks item 0 and sets sortKey to 2.
   */
  public void itemStateChanged(ItemEvent e) {
    Object source = e.getSource();
    for (int di = 0; di < orderItems.length; di++) {
      if (source == orderItems[di]) {
        orderItems[folderPanel.sortKey].setState(false);
        folderPanel.sortKey = di;
        orderItems[di].setState(true);
        folderPanel.reloadFromFolder();
        return;
      }
    }
    for (int di = 0; di < viewItems.length; di++) {
      if (source == viewItems[di]) {
        viewItems[folderPanel.viewKey].setState(false);
        folderPanel.viewKey = di;
        viewItems[di].setState(true);
        folderPanel.reloadFromFolder();
        return;
      }
    }
  }

  public void windowIconified(WindowEvent e) {}

  /**
   * Closing the frame is routed through mail.exit(false) rather than disposing the frame here.
   */
  public void windowClosing(WindowEvent e) {
    mail.exit(false);
  }

  public void windowClosed(WindowEvent e) {}

  /**
   * The closing flag makes repeated calls return immediately. Otherwise the method clears the
   * panel, log and title, closes every child window and dialog and nulls its reference, stops the
   * message server, and finally hides and disposes this frame.
   */
  void closeWindow() {
    if (closing) return;
    closing = true;
    folderPanel.setFolder((Folder) null);
    logArea.setText("");
    textLength = 0;
    setTitle(NetMail.resourcePrefix);
    closeReadWindows();
    closeComposeWindows();
    if (dialog != null) {
      dialog.dispose(); dialog = null;
    }
    if (optionsWindow != null) {
      optionsWindow.dispose(); optionsWindow = null;
    }
    InfoDialog.closeAll();
    if (searchWindow != null) {
      searchWindow.dispose(); searchWindow = null;
     }
    if (addressBook != null) {
      addressBook.dispose(); addressBook = null;
    }
    if (prefsWindow != null) {
      prefsWindow.dispose(); prefsWindow = null;
    }
    // The outbox window is only disposed when it is visible. A hidden outbox window keeps its
    // reference.
    if ((outboxWindow != null) && outboxWindow.isVisible()) {
      outboxWindow.setVisible(false);
      outboxWindow.dispose();
      outboxWindow = null;
    }
    if (msgCache != null) {
      msgCache.stopServer();
      msgCache = null;
    }
    setVisible(false);
    dispose();
  }

  /**
   * Queues a copy of each selected message to the named folder and closes reading windows for
   * those messages. startRequest is only called if something was selected, and the list is
   * reloaded only when the target is the folder on display.
   */
  void copyMessagesTo(String futureFolder) {
    boolean actionTaken = false;
    Message[] messages = folderPanel.getSelectedMessages();
    Folder t = mail.session.primaryAccount.getFolder(futureFolder);
    for (int i = 0; i < messages.length; i++) {
      appendStatus(NetMail.formatMessage("mf.am", new Integer(messages[i].IMAPnumber())));
      messages[i].copyTo(mail,t);
      closeWindowsFor(messages[i].IMAPnumber());
      actionTaken = true;
    }
    if (actionTaken) {
      mail.startRequest();
      if (t == folderPanel.folder) folderPanel.reloadFromFolder();
    }
  }

  /**
   * A name that already resolves to a folder is rejected with an error and nothing is created.
   */
  void createFolder(String name) {
    Folder test= mail.session.primaryAccount.getFolder(name);
    if (test != null) {
      showError(NetMail.getString("mf.ab"));
      return;
    }
    Folder t = new Folder(mail.session.primaryAccount,name,false);
    t.create(mail);
    mail.startRequest();
    // When offline, a status line naming the folder is added after the create request is queued.
    if (!isConnected()) appendStatus(NetMail.formatMessage("mf.aba",t.getName()));
  }

  boolean isConnected() {
    return mail.session.isConnected();
  }

  /**
   * A move is done as a copy to the target followed by setting flag 4 on the source message. The
   * panel is then told to delete the last selected message before it reloads.
   */
  void moveMessagesTo(String futureFolder) {
    boolean actionTaken = false;
    Message[] messages = folderPanel.getSelectedMessages();
    Folder t = mail.session.primaryAccount.getFolder(futureFolder);
    for (int i = 0; i < messages.length; i++) {
      appendStatus(NetMail.formatMessage("mf.aj", new Integer(messages[i].IMAPnumber())));
      messages[i].copyTo(mail,t);
      messages[i].setFlag(mail, (byte) 4,true);
      closeWindowsFor(messages[i].IMAPnumber());
      actionTaken = true;
    }
    if (actionTaken) {
      mail.startRequest();
      folderPanel.deleteMessage(messages[messages.length-1]);
      folderPanel.reloadFromFolder();
    }
  }

  /**
   * While offline, deletion is refused if any outbox message has an attachment that is a Message
   * whose folder's original name equals this folder's name. No such scan happens when connected.
   */
  void deleteFolder(String name) {
    Folder t = mail.session.primaryAccount.getFolder(name);
    boolean canDelete=true;
    Object vect=null;
    Enumeration e1,e2;
    NewMessage tmp;
    Message m;
    String test=t.getName();

    if (!isConnected()) {
      e1=mail.session.outbox.msgs.elements();
      while (e1.hasMoreElements()) {
        tmp=(NewMessage)e1.nextElement();
        if ((tmp!=null) && (tmp.attachments.size()>0)) {
          e2=tmp.attachments.elements();
          while (e2.hasMoreElements()) {
            vect=e2.nextElement();
            if (vect instanceof Message) {
              m=(Message)vect;
              if ((m!=null) && m.folder.getOriginalName().equals(test)) canDelete=false;
            }
          }
        }
      }
    }

    if (canDelete) {
      t.delete(mail);
      mail.startRequest();
      if (!isConnected()) appendStatus(NetMail.formatMessage("mf.abc",t.getName()));
    } else {
      showError(NetMail.formatMessage("mf.aA",test));
    }
  }

  /**
   * Synchronized and followed by repaint, so update recomputes the enable states once the window
   * is gone.
   */
  synchronized void removeReadWindow(MessageViewFrame w) {
    readWindows.removeElement(w);
    w.setVisible(false);
    w.setEnabled(false);
    w.dispose();
    repaint();
  }

  /**
   * Calls load(mail, readFlag, true) on each selected message. totLoads sums the returned counts
   * and msgLoads counts messages that returned more than zero. Example: returns of 3, 0 and 2 give
   * totLoads 5 and msgLoads 2, and a status line is shown only when totLoads is positive.
   */
  void setMessagesReadOrUnread(boolean readFlag) {
    Message[] sel = folderPanel.getSelectedMessages();
    int totLoads=0;
    int msgLoads=0;
    int cnt=0;

    while ((sel != null) && (cnt < sel.length)) {
      int loads = sel[cnt].load(mail, readFlag, true);
      totLoads += loads;
      if (loads > 0) msgLoads++;
      cnt++;
    }
    if (totLoads > 0) mail.showStatus(NetMail.formatPattern("mf.a",new Object[] {new Integer(totLoads), new Integer(msgLoads)}));
  }

  /**
   * Dispatch is by identity. Sort items and openItems are checked first and return early, then the
   * handler branches on Button versus MenuItem.
   */
  public void actionPerformed(ActionEvent evt) {
    Message selectedMessage;
    Object source = evt.getSource();
    // The sort item's index becomes the panel filter. The reset item uses filter 0.
    for (int a = 0; a < sortItems.length; a++) if (source == sortItems[a]) { folderPanel.setFilter(a); return; }
    if (source == resetItem) { folderPanel.setFilter(0); return; }
    for (int i = 0; i < openItems.length; i++) if (source == openItems[i]) { setMessagesReadOrUnread(i == 1); return; }
    if (source instanceof Button) {
      if (source == openButton) {
        folderPanel.folder.open(mail,mail.session.prefs.initialHeaders);
        mail.startRequest();
      } else if (source == newButton) {
        openReadWindow(folderPanel.getSelectedMessage());
      } else if (source == toggleReadButton) {
        // The flag passed is true when the button currently reads mf.e, which update chooses when
        // not every selected message is deleted.
        setMessagesRead(folderPanel.getSelectedMessages(),toggleReadButton.getLabel().equals(NetMail.getString("mf.e")));
      } else if (source == newMessageButton) {
        new ComposeFrame(this,NetMail.getString("mf.af"));
      } else if (source == replyButton) {
        selectedMessage = folderPanel.getSelectedMessage();
        // With no message selected, only a status line is written and no compose window opens.
        if (selectedMessage == null) {
          appendStatus(NetMail.getString("mf.ag"));
        } else {
          String subj = selectedMessage.subj.trim();
          if (!subj.regionMatches(true,0,"Re:",0,3)) subj = "Re: "+subj;
          new ComposeFrame(this,NetMail.getString("mf.ah"),null, selectedMessage,null,false);
        }
      }
    } else if (source instanceof MenuItem) {
      if (source == addressBookItem) {
        openAddressBook();
      } else if (source == prefsItem) {
        openPrefs();
      } else if (source == loginItem) {
        mail.reinitialize();
      } else if (source == disconnectItem) {
        mail.disconnect();
      } else if (source == connectItem) {
        mail.reconnectSession();
      } else if (source == accountItem) {
        mail.requestCachePassword();
      } else if (source == exitItem) {
        mail.exit(false);
      } else if (source == expungeItem) {
        appendStatus(NetMail.getString("mf.ai"));
        folderPanel.folder.expunge(mail);
        mail.startRequest();
      } else if (source == fetchMoreItem) {
        // Fetches at most initialHeaders headers, ending at the highest missing message. Example:
        // firstMissing 500 and firstMsgBefore returning 100 give firstFetch 101. That span of 400
        // exceeds a max of 50, so firstFetch becomes 451 and headers 451 through 500 are
        // requested.
        int firstMissing=folderPanel.folder.lastMissingMsg();   /* get the message that is missing below */
        int firstFetch=folderPanel.folder.firstMsgBefore(firstMissing)+1;   /* determine the first message in the fetch */
        int max=mail.session.prefs.initialHeaders;    /* determine the max per command */

        // A zero from lastMissingMsg means nothing is missing, so the item is just disabled.
        if (firstMissing==0) {
          fetchMoreItem.setEnabled(false);
        } else {
          if ((firstMissing-firstFetch+1)>max) firstFetch=(firstMissing-max)+1;    /* reset firstFetch if it exceeds the max per command */
          folderPanel.folder.fetchHeaders(mail,firstFetch,firstMissing);
          mail.startRequest();
        }
      } else if (source == filterItem) {
        // The filter dialog is built once and re-shown on later selections.
        if (optionsWindow == null) optionsWindow = new SearchDialog(this);
        optionsWindow.setVisible(true);
      } else if (source == flagItem) {
        // Each folder-picker action passes a distinct mode number as the last constructor
        // argument. Keeping the dialog in the dialog field lets update disable actions while it is
        // showing.
        Message[] messages = folderPanel.getSelectedMessages();
        dialog = new FolderPickerDialog(this,NetMail.formatPattern("mf.ak", new Object[] {new Integer(messages.length)}), null, NetMail.getString("mf.al"), null, NetMail.getString("mf.al1"), 4);
      } else if (source == unflagItem) {
        Message[] messages = folderPanel.getSelectedMessages();
        dialog = new FolderPickerDialog(this,NetMail.formatPattern("mf.an", new Object[] {new Integer(messages.length)}), null, NetMail.getString("mf.ao"), null, NetMail.getString("mf.ao1"), 5);
      } else if (source == copyItem) {
        dialog = new FolderPickerDialog(this,NetMail.getString("mf.ap"), null, NetMail.getString("mf.aq"), NetMail.getString("mf.ar"), NetMail.getString("mf.ar1"), 2);
      } else if (source == archiveItem) {
        dialog = new FolderPickerDialog(this,NetMail.getString("mf.as"), null, NetMail.getString("mf.at"), null, NetMail.getString("mf.at1"), 0);
      } else if (source == purgeItem) {
        dialog = new FolderPickerDialog(this,NetMail.getString("mf.au"), null, null, NetMail.getString("mf.ar"), NetMail.getString("mf.au1"), 1);
      } else if (source == syncItem) {
        // The folder listing is queued first, so the following startRequest sends it.
        listFolders();
        mail.startRequest();
        mail.showStatus(NetMail.getString("mf.X"));
      } else if (source == moveItem) {
        dialog = new FolderPickerDialog(this,NetMail.getString("mf.av"), null, NetMail.getString("mf.aw"), null, NetMail.getString("mf.aw1"), 3);
      } else if (source == inboxItem) {
        openFolder("INBOX");
      } else if (source == outboxItem) {
        outboxWindow.setVisible(true);
      } else if (source == helpItem) {
        showHelp();
      } else if (source == aboutItem) {
        showAbout();
      }
    }
  }

  /**
   * Tells NetMail that this frame is the active one whenever it gains focus.
   */
  public void windowActivated(WindowEvent e) {
    mail.setFrame(this);
  }

  public void windowDeactivated(WindowEvent e) {}

  public void windowOpened(WindowEvent e) {}

  public void windowDeiconified(WindowEvent e) {}

  /**
   * Records how much shorter the window came out than the bounds requested for it. Example:
   * requested height 430 and actual height 410 give 20.
   */
  static void measureWindowBorder(Rectangle bounds, Window w) {
    Rectangle bounds2 = w.getBounds();
    windowBorderHeight = bounds.height - bounds2.height;
  }

  /**
   * Same reverse hide-and-dispose pattern as closeReadWindows, followed by a single clear.
   */
  void closeComposeWindows() {
    for (int i = composeWindows.size()-1; i >= 0; i--) {
      ((ComposeFrame) composeWindows.elementAt(i)).setVisible(false);
      ((ComposeFrame) composeWindows.elementAt(i)).dispose();
    }
    composeWindows.removeAllElements();
  }

  /**
   * Refuses when newName already names a folder. Otherwise it queues a rename of oldName, adding a
   * status line when offline.
   */
  void renameFolder(String oldName, String newName) {
    Folder temp = mail.session.primaryAccount.getFolder(newName);
    if (temp != null) {
      showError(NetMail.getString("mf.ab"));
      return;
    }
    Folder t = mail.session.primaryAccount.getFolder(oldName);
    t.rename(mail,newName);
    mail.startRequest();
    if (!isConnected()) appendStatus( NetMail.formatMessage("mf.abb",t.getName()));
  }

   /**
    * The help page comes from the helpURL parameter, or help.html when that is absent or empty,
    * resolved against the code base. temp starts as the code base so the error message still has a
    * URL if building the help URL throws.
    */
   void showHelp() {
    URL temp=mail.getCodeBase();

    try {
      appendStatus(NetMail.getString("mf.O"));

      String helpPath = mail.getParameter("helpURL");
      if ((helpPath == null) || (helpPath.length() == 0)) helpPath="help.html";
      
      
      temp = new URL(mail.getCodeBase(),helpPath);
      
      // For an Apple Java vendor, the last directory of the code base is dropped and the help path
      // is appended. For example, .../app/lib/ becomes .../app/help.html. The page is then opened
      // in a new browser window through the applet context.
      if (System.getProperty("java.vendor").toUpperCase().startsWith("APPLE")) {
        String newPath=mail.getCodeBase().toString();
        int cutPos=newPath.lastIndexOf("/",newPath.length()-2);
        newPath=newPath.substring(0,cutPos+1)+helpPath;
        URL newTemp=new URL(newPath);
        mail.getAppletContext().showDocument(newTemp, "_blank");
      } else {
        HelpLauncher newHelp=new HelpLauncher("");
        newHelp.showHelp(mail,temp.toString());
      }
    } catch (IOException e) {
        showError(NetMail.formatMessage("mf.Q",temp.toString()));
    }
  }

  void showAbout() {
    appendStatus(NetMail.getString("mf.i"));
  }

  /**
   * With no rootFolder preference, every folder is listed. Otherwise the root folder is looked up,
   * or a parent-marked Folder with that name is built if unknown, and only that folder is listed.
   */
  void listFolders() {
    Folder f;
    String rootFolder = mail.session.prefs.rootFolder;
    if ((rootFolder==null) || (rootFolder.length()==0)) {
      mail.session.primaryAccount.listAll(mail);
      return;
    }
    f = mail.session.primaryAccount.getFolder(rootFolder);
    if (f == null) {
      f = new Folder(mail.session.primaryAccount,rootFolder,false);
      f.isParent = true;
    }
    mail.session.primaryAccount.list(mail,f,false);
  }

  /**
   * The first reading window is reused unless multiple reading windows are enabled, none is open,
   * or the message is an attachment.
   */
  void openReadWindow(Message selectedMessage) {
    if (selectedMessage == null) return;
    Rectangle coords;
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    boolean newWindow=(mail.session.prefs.multipleReadWindows) || (readWindows.size() == 0) || selectedMessage.isAttachment();

    if (!newWindow) {
      ((MessageViewFrame) readWindows.elementAt(0)).show(this,selectedMessage,true);
    } else {
      coords = mail.session.prefs.readWinBounds;
      // The first window goes to the saved bounds, or to this frame's bounds shifted by 80,50 when
      // none are saved. Later windows cascade 80,50 from the last one.
      if (readWindows.size() == 0) {
        if (coords.isEmpty()) {
          coords = getBounds();
          coords.translate(80,50);
        }
      } else {
        coords = ((Frame) readWindows.lastElement()).getBounds();
        coords.translate(80,50);
      }
      // A window not wholly on screen keeps its size but moves to one tenth of the screen width
      // and height. Example: on a 1024x768 screen, bounds at 900,600 move to 102,76.
      if (!new Rectangle(screenSize).intersection(coords).equals(coords)) {
        coords.setLocation(screenSize.width / 10, screenSize.height / 10);
      }
      MessageViewFrame r = new MessageViewFrame(coords);
      readWindows.addElement(r);
      r.show(this,selectedMessage,true);
    }
  }

  String getServerName() {
    return mail.session.prefs.IMAPServerName;
  }

  /**
   * Starts the message server and returns the port it reports.
   */
  int countMessages() {
    msgCache.startServer();
    return msgCache.getPort();
  }

  /**
   * Closes every reading window showing the given IMAP number. i is decremented after a removal
   * because the following elements shift down one place.
   */
  void closeWindowsFor(int msgNum) {
    MessageViewFrame r;
    for (int i=0; i < readWindows.size(); i++) {
      r = (MessageViewFrame) readWindows.elementAt(i);
      if (r.message.IMAPnumber() == msgNum) {
        readWindows.removeElement(r);
        r.setVisible(false);
        r.dispose();
        i--;
      }
    }
  }

  /**
   * Applies the current text and background colors to the log, rebuilds the list columns,
   * refreshes fonts in reading windows and re-lays out compose windows.
   */
  void applyColors() {
    logArea.setForeground(NetMail.defaultTextColor);
    logArea.setBackground(NetMail.backgroundColor);

    folderPanel.buildColumns();

    if (readWindows != null) {
      for (int i = readWindows.size()-1; i >= 0; i--) ((MessageViewFrame) readWindows.elementAt(i)).applyFonts();
    }
    if (composeWindows != null) {
      for (int i = composeWindows.size()-1; i >= 0; i--) ((ComposeFrame) composeWindows.elementAt(i)).layoutAndPack();
    }
  }

  /**
   * Builds the whole window. The status label and button row share the top row, the message list
   * fills the middle row across both columns, and the log sits at the bottom.
   */
  MailClient(NetMail mail) {
    super(NetMail.resourcePrefix);
    addWindowListener(this);

    this.mail=mail;
    setFont(NetMail.labelFont);

    statusLabel = new Label(NetMail.getString("mf.b"));
    statusLabel.setBackground(Color.lightGray);

    newButton = new Button(NetMail.getString("mf.c"));
    newButton.addActionListener(this);

    toggleReadButton = new Button(NetMail.getString("mf.d"));
    toggleReadButton.addActionListener(this);

    openButton = new Button(NetMail.getString("mf.f"));
    openButton.addActionListener(this);

    newMessageButton = new Button(NetMail.getString("mf.g"));
    newMessageButton.addActionListener(this);

    replyButton = new Button(NetMail.getString("mf.h"));
    replyButton.addActionListener(this);
 
    Panel buttons = new Panel();
    buttons.setLayout(new FlowLayout(FlowLayout.CENTER));
    buttons.add(openButton);
    buttons.add(newButton);
    buttons.add(toggleReadButton);
    buttons.add(newMessageButton);
    buttons.add(replyButton);

    folderPanel = new MessageListPanel(this);

    setLayout(new GridBagLayout());

    NetMail.addToGrid(this,statusLabel,null,0,0,1,1,2,17,0.0,0.0);               
    NetMail.addToGrid(this,buttons,null,1,0,1,1,2,10,1.0,0.0);
    NetMail.addToGrid(this,folderPanel,new Insets(0,0,2,0),0,1,2,1,1,10,1.0,1.0);  
 
    logArea = new TextArea(3,50);
    logArea.setEditable(false);
    logArea.setFont(dialogFont);
    NetMail.addToGrid(this,logArea,null,0,2,2,1,1,10,1.0,0.0);

    menuBar = new MenuBar();

    fileMenu = new Menu(NetMail.getString("mf.j"));

    connectItem = new MenuItem(NetMail.getString("mf.k"));
    connectItem.addActionListener(this);
    accountItem = new MenuItem(NetMail.getString("mf.l"));
    accountItem.addActionListener(this);
    disconnectItem = new MenuItem(NetMail.getString("mf.m"));
    disconnectItem.addActionListener(this);
    loginItem = new MenuItem(NetMail.getString("mf.n"));
    loginItem.addActionListener(this);
    exitItem = new MenuItem(NetMail.getString("mf.o"));
    exitItem.addActionListener(this);
    prefsItem = new MenuItem(NetMail.getString("mf.p"));
    prefsItem.addActionListener(this);
    addressBookItem = new MenuItem(NetMail.getString("mf.q"));
    addressBookItem.addActionListener(this);

    fileMenu.add(disconnectItem);
    fileMenu.add(loginItem);
    // Disconnect and login stay disabled until the first update sets them from the connection
    // state.
    disconnectItem.setEnabled(false);
    loginItem.setEnabled(false);
    // Connect and account items are only placed in the menu when NetMail reports a cache path.
    if (mail.hasCachePath()) {
      fileMenu.addSeparator();
      fileMenu.add(connectItem);
      fileMenu.add(accountItem);
    }
    fileMenu.addSeparator();
    fileMenu.add(prefsItem);
    fileMenu.add(addressBookItem);
    fileMenu.addSeparator();
    fileMenu.add(exitItem);

    folderMenu = new Menu(NetMail.getString("mf.r"));

    inboxItem = new MenuItem(NetMail.getString("mf.s"));
    inboxItem.addActionListener(this);
    outboxItem = new MenuItem(NetMail.getString("mf.t"));
    outboxItem.addActionListener(this);
    archiveItem = new MenuItem(NetMail.getString("mf.u"));
    archiveItem.addActionListener(this);
    copyItem = new MenuItem(NetMail.getString("mf.v"));
    copyItem.addActionListener(this);
    purgeItem = new MenuItem(NetMail.getString("mf.w"));
    purgeItem.addActionListener(this);
    moveItem = new MenuItem(NetMail.getString("mf.x"));
    moveItem.addActionListener(this);
    syncItem = new MenuItem(NetMail.getString("mf.y"));
    syncItem.addActionListener(this);

    folderMenu.add(inboxItem);
    folderMenu.add(outboxItem);
    folderMenu.addSeparator();
    folderMenu.add(archiveItem);
    folderMenu.add(copyItem);
    folderMenu.add(purgeItem);
    folderMenu.add(moveItem);
    folderMenu.addSeparator();
    folderMenu.add(syncItem);


    actionsMenu = new Menu(NetMail.getString("mf.z"));

    expungeItem = new MenuItem(NetMail.getString("mf.A"));
    expungeItem.addActionListener(this);
    actionsMenu.add(expungeItem);
    fetchMoreItem = new MenuItem(NetMail.getString("mf.B"));
    fetchMoreItem.addActionListener(this);
    actionsMenu.add(fetchMoreItem);
    actionsMenu.addSeparator();

    markMenu = new Menu(NetMail.getString("mf.C"));

    openItems[0] = new MenuItem(NetMail.getString("mf.D"));
    openItems[1] = new MenuItem(NetMail.getString("mf.E"));

    for (int i=0; i < openItems.length; i++) {
      markMenu.add(openItems[i]);
      openItems[i].addActionListener(this);
    }
    actionsMenu.add(markMenu);
    actionsMenu.addSeparator();

    resetItem = new MenuItem(NetMail.getString("mf.F"));
    resetItem.addActionListener(this);

    sortMenu = new Menu(NetMail.getString("mf.G"));

    for (int si=0; si < sortItems.length; si++) {
      sortItems[si] = new MenuItem(MessageListPanel.sortNames[si]);
      sortItems[si].addActionListener(this);
      sortMenu.add(sortItems[si]);
    }
    actionsMenu.add(resetItem);
    actionsMenu.add(sortMenu);

    orderMenu = new Menu(NetMail.getString("mf.H"));
    for (int i=0; i < MessageListPanel.folderLabels.length; i++) {
      orderItems[i] = new CheckboxMenuItem(MessageListPanel.folderLabels[i]);
      orderItems[i].addItemListener(this);
      orderMenu.add(orderItems[i]);
    }
    // Checks the order and view items that match the panel's initial keys, so each checkbox group
    // starts with one checked item.
    orderItems[folderPanel.sortKey].setState(true);
    actionsMenu.add(orderMenu);

    viewMenu = new Menu(NetMail.getString("mf.I"));
    for (int i=0; i < viewItems.length; i++) {
      viewItems[i] = new CheckboxMenuItem(MessageListPanel.viewLabels[i]);
      viewItems[i].addItemListener(this);
      viewMenu.add(viewItems[i]);
    }
    viewItems[folderPanel.viewKey].setState(true);
    actionsMenu.add(viewMenu);
    filterItem = new MenuItem(NetMail.getString("mf.J"));
    filterItem.addActionListener(this);
    actionsMenu.add(filterItem);
    actionsMenu.addSeparator();

    flagItem = new MenuItem(NetMail.getString("mf.K"));
    flagItem.addActionListener(this);
    actionsMenu.add(flagItem);
    unflagItem = new MenuItem(NetMail.getString("mf.L"));
    unflagItem.addActionListener(this);
    actionsMenu.add(unflagItem);

    helpMenu = new Menu(NetMail.getString("help"));
    helpItem = new MenuItem(NetMail.getString("help"));
    helpItem.addActionListener(this);
    helpMenu.add(helpItem);
    aboutItem = new MenuItem(NetMail.getString("mf.Y"));
    aboutItem.addActionListener(this);
    helpMenu.add(aboutItem);     

    menuBar.add(fileMenu);
    menuBar.add(actionsMenu);
    menuBar.add(folderMenu); 
    menuBar.add(helpMenu);
    menuBar.setHelpMenu(helpMenu);
    setMenuBar(menuBar);

    // The server object is created here but not started. countMessages starts it on demand.
    msgCache = new WebServer(this);
    outboxWindow = new OutboxFrame(this);
    
    outboxWindow.refreshList();
    // The explicit bounds set the position, and pack then resizes the frame to its preferred size.
    // The final repaint runs update so the controls reflect the initial state.
    setBounds(20, 40, 620, 430);
    pack();
    
    setVisible(true);
    repaint();
  }

  /**
   * Publishes the content part in the message server under the given name.
   */
  void registerView(String name, ContentPart part) {
    msgCache.putPage(name,part);
  }
}
