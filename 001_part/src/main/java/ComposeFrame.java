/*
 * Builds and runs a mail compose window. buildLayout assembles the recipient, subject, body,
 * attachment and address-book search controls around a draft NewMessage. Each constructor then
 * fills that draft as a blank message, a reply, a forward of a message as an attachment, or a
 * reopened draft, and most end by calling showWindow to place and show the frame. Recipients live
 * in four AddressLists (to, cc, bcc, replyto), shown as one list whose rows start with the
 * matching typeChoice label, so typeChoice order and recipientLists order must agree. The search
 * tab keeps searchResultList parallel to the searchResults rows, and padded rows act as status
 * placeholders that are never taken as addresses.
 */
import com.meltatra.portalserver.netmail.protocol.Address;
import com.meltatra.portalserver.netmail.protocol.AddressBook;
import com.meltatra.portalserver.netmail.protocol.AddressList;
import com.meltatra.portalserver.netmail.protocol.FileMessagePart;
import com.meltatra.portalserver.netmail.protocol.Message;
import com.meltatra.portalserver.netmail.protocol.MessagePart;
import com.meltatra.portalserver.netmail.protocol.NewMessage;
import com.meltatra.portalserver.netmail.protocol.Preferences;
import com.meltatra.portalserver.netmail.protocol.Request;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.Date;
import java.util.Enumeration;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

class ComposeFrame
  extends Frame
  implements WindowListener, ActionListener, ItemListener, FocusListener,
             KeyListener
{
  Button removeAttachmentButton;
  /**
   * True while viewAttachmentButton and attachmentList are children of bodyPanel;
   * updateAttachmentControls and hideAttachments keep it in step so the pair is added only once.
   */
  boolean attachmentsShown;
  Checkbox logCheckbox;
  String spacer;
  Button showPartsButton;
  TextArea bodyArea;
  /**
   * Set in buildLayout only when the OS name starts with "MAC OS" and the vendor with "NETSCAPE";
   * when true, the focus handlers do not re-request focus on bodyArea.
   */
  boolean netscapeOnMac;
  /**
   * Two spaces placed around status rows in searchResults; a row that both starts and ends with it
   * is treated as a placeholder, not an address.
   */
  static String paddingText;
  /**
   * Non-null while a search is pending, during which the search button acts as a stop button;
   * cleared by the stop branch and by onSearchResults.
   */
  Request searchRequest;
  TextField maxResultsField;
  Choice typeChoice;
  TextField subjectField;
  /**
   * Slot i holds the list whose display rows use typeChoice item i as prefix: 0 to, 1 cc, 2 bcc, 3
   * replyto. setDraft rebuilds it.
   */
  AddressList[] recipientLists;
  /**
   * Book of the pending search; onSearchResults drops any callback whose book is not this one, so
   * results arriving after a stop are ignored.
   */
  AddressBook searchBook;
  NewMessage draft;
  /**
   * Message this window replies to; Send sets a flag on it, and releaseMessage clears it so Send
   * no longer touches it.
   */
  Message repliedMessage;
  List recipientList;
  List attachmentList;
  Button attachButton;
  Frame parentFrame;
  Button editRecipientButton;
  Button addToButton;
  Button addCcButton;
  Button addBccButton;
  /**
   * Stays false until showWindow finishes, so validate and windowActivated do not save window
   * bounds while the frame is still being built and placed.
   */
  boolean shown;
  Panel searchPanel;
  Button sendButton;
  Button removeRecipientButton;
  Button searchButton;
  TextField addressField;
  Button viewAttachmentButton;
  Checkbox receiptCheckbox;
  /**
   * Static and shared by all compose windows; startSearch stores each successfully parsed limit
   * here, and new windows show it as their default.
   */
  static int maxResults;
  TextField searchField;
  List searchResults;
  MailClient owner;
  /**
   * Static, so the file dialog of any compose window opens where the last attach dialog in any
   * window ended.
   */
  static String lastDirectory;
  TabPanel sectionPanel;
  Choice addressBookChoice;
  Panel checkboxPanel;
  Choice searchFieldChoice;
  Panel bodyPanel;
  Button cancelButton;
  static String[] searchTypes;
  /**
   * Holds the addresses behind the searchResults rows in the same order, so a row index is also an
   * index into this list's addresses.
   */
  AddressList searchResultList = new AddressList();
  static String emptyPlaceholder;

  static {
    // searchTypes starts as five null slots; loadLabels fills them and builds emptyPlaceholder, so
    // it has to run before buildLayout reads both.
    maxResults = 20;
    searchTypes = new String[5];
    paddingText = "  ";
  }

  /**
   * Slot i gets the resource text for key "nf.a" followed by i, so slot 3 reads "nf.a3". The
   * placeholder is the "nf.x" text with paddingText on both sides, so the placeholder checks
   * recognise it.
   */
  static void loadLabels()
  {
    for (int i = 0; i < searchTypes.length; i++)
      searchTypes[i] = NetMail.getString("nf.a" + i);
    emptyPlaceholder = new StringBuffer().append(paddingText).append(NetMail.getString("nf.x")).append(paddingText).toString();
  }

  /**
   * -1 clears the reference unconditionally. Any other number clears it only when it matches the
   * replied message's IMAP number, so Send will then skip flagging that message.
   */
  void releaseMessage(int number)
  {
    if (number == -1)
      repliedMessage = null;
    else if (repliedMessage != null)
      if (repliedMessage.IMAPnumber() == number)
        repliedMessage = null;
  }

  /**
   * Finds which list the selected row belongs to by testing its text against the typeChoice labels
   * from last index to first. It then removes the address from the list at the same index and
   * deletes the row. If no label matches, nothing is removed. An empty selection returns at once.
   */
  void removeSelectedRecipient()
  {
    int sel = recipientList.getSelectedIndex();

    if (sel < 0)
      return;

    String addrstring = recipientList.getSelectedItem();
    // Built from the draft on each call, in the same to, cc, bcc, replyto order as typeChoice, so
    // a list field replaced on the draft is still found here.
    AddressList[] lists = { draft.to, draft.cc, draft.bcc, draft.replyto };

    for (int i = (typeChoice.getItemCount() - 1); i >= 0; i--) {
      if (addrstring.startsWith(typeChoice.getItem(i))) {
        lists[i].removeAddress(addrstring);
        recipientList.delItem(sel);
        break;
      }
    }

    // After the deletion, sel may point past the last row. selectRecipient then selects the new
    // last row, or disables edit and remove when the list is empty.
    selectRecipient(sel);
  }

  ComposeFrame(MailClient owner, String title)
  {
    attachmentsShown = false;
    spacer = " ";
    netscapeOnMac = false;
    shown = false;

    buildLayout(owner, title, null);
    showWindow();
  }

  /**
   * Shared setup for every constructor. It starts a fresh draft, registers the frame with the
   * owner, builds the button bar, recipient area, subject row and a two-tab section (body and
   * search), and fills the default reply-to address from the preferences.
   */
  void buildLayout(MailClient owner, String title, Frame parent)
  {
    setTitle(title);

    this.owner = owner;
    setDraft(new NewMessage());

    if (owner.osName.startsWith("MAC OS"))
      this.netscapeOnMac = owner.javaVendor.startsWith("NETSCAPE");

    setLayout(new GridBagLayout());
    setFont(NetMail.labelFont);
    addWindowListener(this);
    addFocusListener(this);

    // Registration happens before showWindow, which uses composeWindows.size() minus one as the
    // cascade step; the first window therefore gets offset 0.
    owner.composeWindows.addElement(this);

    addressField = new TextField("", 70);
    addressField.addFocusListener(this);
    addressField.addKeyListener(this);

    // Item order must match recipientLists order, because row prefixes, removals and edits all use
    // a typeChoice index as the list index.
    typeChoice = new Choice();
    typeChoice.addItem(NetMail.getString("nf.f"));
    typeChoice.addItem(NetMail.getString("nf.g"));
    typeChoice.addItem(NetMail.getString("nf.h"));
    typeChoice.addItem(NetMail.getString("nf.i"));

    recipientList = new RecipientList(4, false);
    recipientList.addItemListener(this);
    recipientList.addKeyListener(this);
    recipientList.addActionListener(this);

    Preferences prefs = owner.mail.session.prefs;
    // Fallback chain for the default reply-to: replyToAddress, else fromAddress, else IMAPUserName
    // followed by "@" and defaultDomain, or SMTPServerName when defaultDomain is also null or
    // empty.
    String userOrganization = prefs.replyToAddress;

    if ((userOrganization == null) || (userOrganization.length() == 0)) {
      userOrganization = prefs.fromAddress;

      if ((userOrganization == null) || (userOrganization.length() == 0)) {
        userOrganization = prefs.defaultDomain;

        if ((userOrganization == null) || (userOrganization.length() == 0))
          userOrganization = prefs.SMTPServerName;

        userOrganization = new StringBuffer().append(prefs.IMAPUserName).append("@").append(userOrganization).toString();
      }
    }

    try {
      // A string that addAddresses rejects is logged and reported in a dialog, and the window is
      // still built with an empty reply-to list.
      draft.replyto.addAddresses(userOrganization, null);
    } catch (IllegalArgumentException exc) {
      System.out.println(exc.toString());
      InfoDialog.open(this, NetMail.getString("nf.T"), null);
    }

    this.subjectField = new TextField("", 70);
    this.subjectField.addFocusListener(this);
    this.subjectField.addKeyListener(this);

    Container buttonPanel = new Panel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

    buttonPanel.add(this.sendButton = new Button(NetMail.getString("nf.j")));
    this.sendButton.addActionListener(this);

    buttonPanel.add(this.attachButton = new Button(NetMail.getString("nf.k")));
    this.attachButton.addActionListener(this);

    buttonPanel.add(this.showPartsButton = new Button(NetMail.getString("nf.l")));
    this.showPartsButton.setEnabled(false);
    this.showPartsButton.addActionListener(this);

    buttonPanel.add(this.removeAttachmentButton = new Button(NetMail.getString("nf.m")));
    this.removeAttachmentButton.setEnabled(false);
    this.removeAttachmentButton.addActionListener(this);

    buttonPanel.add(this.cancelButton = new Button(NetMail.getString("cancel")));
    this.cancelButton.addActionListener(this);
    Panel toolPanel = new Panel();
    toolPanel.setLayout(new GridBagLayout());
    int ty = 0;

    NetMail.addToGrid(toolPanel, typeChoice, null, 0, ty, 1, 1, 0, 13, 0.0D, 0.0D);

    NetMail.addToGrid(toolPanel, this.addressField, null, 1, ty, 1, 1, 2, 10, 1.0D, 0.0D);

    NetMail.addToGrid(toolPanel, new Label(""), null, 2, ty++, 1, 1, 0, 10, 0.0D, 0.0D);

    NetMail.addToGrid(toolPanel, this.recipientList, null, 1, ty, 1, 4, 1, 17, 1.0D, 1.0D);

    NetMail.addToGrid(toolPanel, new Label(""), null, 2, ty, 1, 4, 0, 10, 0.0D, 0.0D);

    this.editRecipientButton = new Button(NetMail.getString("nf.n"));
    this.editRecipientButton.addActionListener(this);
    this.editRecipientButton.setEnabled(false);
    this.removeRecipientButton = new Button(NetMail.getString("nf.o"));
    this.removeRecipientButton.addActionListener(this);
    this.removeRecipientButton.setEnabled(false);
    Container buttonColumn = new Panel();
    buttonColumn.setLayout(new GridBagLayout());
    int by = 0;
    Insets recInsets = new Insets(2, 0, 0, 0);

    NetMail.addToGrid(buttonColumn, this.editRecipientButton, recInsets, 0, by++, 1, 1, 2, 10, 1.0D, 0.0D);

    NetMail.addToGrid(buttonColumn, this.removeRecipientButton, recInsets, 0, by++, 1, 1, 2, 10, 1.0D, 0.0D);

    NetMail.addToGrid(buttonColumn, new Label(""), null, 0, by++, 1, 1, 3, 10, 0.0D, 1.0D);

    // by continues from the button column's own three rows, so the column lands at toolPanel row
    // 3, spanning 4 rows, and the += below puts the subject row at 7.
    NetMail.addToGrid(toolPanel, buttonColumn, new Insets(2, 2, 0, 0), 0, by, 1, 4, 0, 10, 0.0D, 0.0D);

    by += 4;

    NetMail.addToGrid(toolPanel, new Label(new StringBuffer().append(NetMail.getString("nf.p")).append(" ").toString()), null, 0, by, 1, 1, 0, 13, 0.0D, 0.0D);

    NetMail.addToGrid(toolPanel, this.subjectField, null, 1, by, 1, 1, 2, 10, 1.0D, 0.0D);

    NetMail.addToGrid(this, buttonPanel, null, 0, 0, 2, 1, 2, 10, 1.0D, 0.0D);

    NetMail.addToGrid(this, toolPanel, null, 0, 1, 2, 1, 2, 17, 1.0D, 0.0D);

    this.sectionPanel = new TabPanel(true);

    this.bodyPanel = new Panel();
    this.bodyPanel.setLayout(new GridBagLayout());

    this.bodyArea = new TextArea(17, 80);
    this.bodyArea.addFocusListener(this);
    this.bodyArea.setText("");

    // The signature goes after a leading newline, so a new message's body opens with an empty
    // first line above it.
    if (owner.mail.session.prefs.addSignature) {
      this.bodyArea.append(new StringBuffer().append("\n").append(owner.mail.session.prefs.signature).toString());
    }

    NetMail.addToGrid(this.bodyPanel, this.bodyArea, null, 0, 1, 1, 1, 1, 10, 1.0D, 1.0D);

    this.attachmentList = new List(3, false);
    this.attachmentList.addItemListener(this);
    this.attachmentList.addActionListener(this);
    this.attachmentList.setBackground(NetMail.backgroundColor);
    this.attachmentList.setForeground(NetMail.defaultTextColor);

    this.logCheckbox = new Checkbox(NetMail.formatMessage("nf.q", owner.mail.session.prefs.sentMessagesFolder));
    // The sent-log checkbox starts from the logMessages preference; Send copies its state into
    // draft.log.
    logCheckbox.setState(owner.mail.session.prefs.logMessages);
    this.receiptCheckbox = new Checkbox(NetMail.getString("nf.r"));

    this.checkboxPanel = new Panel();
    this.checkboxPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    this.checkboxPanel.add(logCheckbox);
    NetMail.addToGrid(this.bodyPanel, this.checkboxPanel, null, 0, 2, 1, 1, 2, 13, 1.0D, 0.0D);

    sectionPanel.addTab(new StringBuffer().append(" ").append(NetMail.getString("nf.s")).append(" ").toString(), this.bodyPanel);

    // Created here but added to bodyPanel only by updateAttachmentControls, once the draft has at
    // least one attachment.
    this.viewAttachmentButton = new Button(NetMail.getString("gf.a"));
    this.viewAttachmentButton.addActionListener(this);

    this.searchPanel = new Panel();
    this.searchPanel.setLayout(new GridBagLayout());

    this.searchButton = new Button(NetMail.getString("nf.t"));
    this.searchButton.addActionListener(this);

    Panel topRow = new Panel();
    topRow.setLayout(new FlowLayout(FlowLayout.LEFT));

    Label addressBookLabel = new Label(NetMail.getString("nf.u"));
    topRow.add(addressBookLabel);

    this.addressBookChoice = new Choice();
    addressBookChoice.addItemListener(this);

    AddressBook[] addressBooks = owner.mail.session.addressBooks;

    // Item positions match session.addressBooks indexes; startSearch uses the selected index
    // directly into that array.
    for (int i = 0; i < addressBooks.length; i++)
      addressBookChoice.addItem(addressBooks[i].getName());

    topRow.add(addressBookChoice);

    Label maxResultsLabel = new Label(NetMail.getString("nf.v"));
    topRow.add(maxResultsLabel);

    this.maxResultsField = new TextField(4);
    this.maxResultsField.setText(String.valueOf(maxResults));
    this.maxResultsField.addKeyListener(this);
    topRow.add(this.maxResultsField);

    Panel midRow = new Panel();
    midRow.setLayout(new FlowLayout(FlowLayout.LEFT));

    Label searchLabel = new Label(NetMail.getString("nf.w"));
    midRow.add(searchLabel);

    searchFieldChoice = new Choice();

    for (int i = 0; i < searchTypes.length; i++)
      searchFieldChoice.addItem(searchTypes[i]);

    midRow.add(searchFieldChoice);
    // The field choice starts on the first type and disabled; itemStateChanged enables it when the
    // user picks a book whose name differs from the "pab.a" text.
    searchFieldChoice.select(searchTypes[0]);
    searchFieldChoice.setEnabled(false);

    this.searchField = new TextField(20);
    this.searchField.addKeyListener(this);
    midRow.add(this.searchField);
    midRow.add(this.searchButton);

    int sy = 0;

    NetMail.addToGrid(this.searchPanel, topRow, null, 1, sy++, 2, 1, 2, 17, 1.0D, 0.0D);

    NetMail.addToGrid(this.searchPanel, midRow, null, 1, sy++, 2, 1, 2, 17, 1.0D, 0.0D);

    this.searchResults = new List(10, false);
    searchResults.addItemListener(this);

    NetMail.addToGrid(this.searchPanel, this.searchResults, new Insets(0, 0, 5, 5), 1, sy, 2, 4, 1, 17, 1.0D, 1.0D);

    // Starts with the padded placeholder row, so searchResultList is empty while one row is
    // showing.
    searchResults.addItem(emptyPlaceholder);

    Panel addPanel = new Panel();
    addPanel.setLayout(new GridBagLayout());

    this.addToButton = new Button(NetMail.getString("nf.y"));
    this.addToButton.addActionListener(this);

    this.addCcButton = new Button(NetMail.getString("nf.z"));
    this.addCcButton.addActionListener(this);

    this.addBccButton = new Button(NetMail.getString("nf.A"));
    this.addBccButton.addActionListener(this);

    this.addToButton.setEnabled(false);
    this.addCcButton.setEnabled(false);
    this.addBccButton.setEnabled(false);

    Insets addButtonInsets = new Insets(0, 5, 2, 5);
    int ay = 0;

    // ++ay starts the add buttons at row 1 of addPanel, leaving row 0 unused.
    NetMail.addToGrid(addPanel, this.addToButton, addButtonInsets, 0, ++ay, 1, 1, 2, 10, 1.0D, 0.0D);

    NetMail.addToGrid(addPanel, this.addCcButton, addButtonInsets, 0, ++ay, 1, 1, 2, 10, 1.0D, 0.0D);

    NetMail.addToGrid(addPanel, this.addBccButton, addButtonInsets, 0, ++ay, 1, 1, 2, 10, 1.0D, 0.0D);

    NetMail.addToGrid(this.searchPanel, addPanel, null, 0, sy++, 1, 4, 3, 10, 0.0D, 1.0D);

    sectionPanel.addTab(NetMail.getString("nf.B"), this.searchPanel);

    sectionPanel.setSelectedIndex(0);
    NetMail.addToGrid(this, sectionPanel, null, 0, 2, 2, 2, 1, 10, 1.0D, 1.0D);

    // Only a non-null parent is stored, so close can raise it afterwards; the other constructors
    // pass null or their caller's frame.
    if (parent != null) {
      this.parentFrame = parent;
    }
  }

  /**
   * Moves the selected search result out of both searchResults and searchResultList and returns
   * it, or returns null when nothing is selected, the row is a placeholder, or the index has no
   * entry in searchResultList. Synchronized with startSearch, which replaces searchResultList.
   */
  synchronized Address removeSelectedAddress()
  {
    int which = searchResults.getSelectedIndex();

    if (which < 0) {
      return null;
    }

    Address removed;
    try {
      String selection = searchResults.getItem(which);

      // padded entries are status placeholders, not addresses
      if ((selection.startsWith(paddingText)) && (selection.endsWith(paddingText)))
      {
        return null;
      }
      removed = (Address)searchResultList.addresses.elementAt(which);

      searchResultList.addresses.removeElementAt(which);
    } catch (ArrayIndexOutOfBoundsException exc) {
      return null;
    }

    searchResults.delItem(which);
    // With init true, emptying the list puts the empty placeholder back and disables the three add
    // buttons; otherwise the same or last index is selected.
    selectSearchResult(which, true);

    return removed;
  }

  /**
   * Detaches both attachment components and disables remove; callers must validate afterwards, as
   * updateAttachmentControls does.
   */
  void hideAttachments()
  {
    bodyPanel.remove(viewAttachmentButton);
    bodyPanel.remove(attachmentList);
    attachmentsShown = false;
    removeAttachmentButton.setEnabled(false);
  }

  /**
   * Adds the trimmed text to the list chosen in typeChoice and clears the field. Empty text adds
   * nothing. Focus moves, Tab, Enter and Send all call it, so a typed address is not lost when the
   * user moves on without pressing Enter.
   */
  void commitAddressField()
  {
    int which = typeChoice.getSelectedIndex();
    addAddresses2(addressField.getText().trim(), which);
    addressField.setText("");
  }

  public void windowClosing(WindowEvent e)
  {
    // Closing the window behaves like Cancel: it posts the same status text and closes with focus
    // returned to the parent.
    owner.appendStatus(NetMail.getString("nf.E"));
    close(true);
  }

  /**
   * Reply constructor: content is the text to quote (null quotes nothing), and all selects
   * reply-to-all, which also copies the original To and Cc recipients.
   */
  ComposeFrame(MailClient owner, String title, Frame parent, Message message, String content, boolean all)
  {
    this.attachmentsShown = false;
    this.spacer = " ";

    this.netscapeOnMac = false;

    this.shown = false;

    buildLayout(owner, title, parent);

    String subject = message.subj.trim();
    String replyPrefix = NetMail.getString("re");

    // For a reply prefix P, a subject that already starts with P in any letter case is kept.
    // Otherwise it becomes P, a space, then the subject. With an empty P the match always
    // succeeds, so only an empty subject with an empty P leaves the field blank.
    if (!subject.regionMatches(true, 0, replyPrefix, 0, replyPrefix.length())) {
      subject = new StringBuffer().append(replyPrefix).append(" ").append(subject).toString();
    }

    if (subject.length() > 0) {
      this.subjectField.setText(subject);
    }

    AddressList replyList = message.replyto;
    boolean wantFrom = false;

    // Reply-To is used unless it is empty or its formatted text contains either error marker. Then
    // From is used instead, and wantFrom makes the constructor show a notice once the window is
    // visible.
    if ((replyList.size() == 0) || (replyList.formattedList().indexOf("INVALID_ADDRESS") != -1) || (replyList.formattedList().indexOf("SYNTAX-ERROR") != -1))
    {
      wantFrom = true;
      replyList = message.from;
    }

    StringBuffer replyText = new StringBuffer();

    // The quote block is a blank line, an optional author line, an optional date line with the
    // indent prefix, and the body lines, each chosen by its own preference.
    if (content != null) {
      String prefix = owner.mail.session.prefs.indentPrefix;

      replyText.append("\n");

      if (owner.mail.session.prefs.replyWithAuthor) {
        replyText.append(new StringBuffer().append(NetMail.formatMessage("nf.b", replyList.formattedList(true, false))).append("\n").toString());
      }

      if (owner.mail.session.prefs.replyWithDate) {
        replyText.append(new StringBuffer().append(prefix).append(NetMail.formatMessage("nf.c", message.date)).append("\n").toString());
      }

      if (owner.mail.session.prefs.replyWithBody) {
        BufferedReader msgReader = new BufferedReader(new StringReader(content));
        String line;
        try
        {
          while ((line = msgReader.readLine()) != null) {
            replyText.append(prefix);

            // With an empty indent prefix, a quoted line starting with "From" gets a ">" in front,
            // so no quoted line begins with that word.
            if ((line.startsWith("From")) && (prefix.length() == 0))
            {
              replyText.append(">");
            }

            replyText.append(line);
            replyText.append("\n");
          }

        }
        catch (Exception exc)
        {
        }
      }

    }

    replyText.append("\n");

    if (owner.mail.session.prefs.addSignature) {
      replyText.append(owner.mail.session.prefs.signature);
    }

    this.bodyArea.setText(replyText.toString());
    try
    {
      // The draft gets its own copy of the reply list. recipientLists[0] is updated too, because
      // setDraft captured the old draft.to object and refreshRecipients reads only recipientLists.
      this.draft.to = ((AddressList)replyList.clone());
      this.recipientLists[0] = this.draft.to;

      // Reply-all appends copies of every original To address and replaces Cc with a copy of the
      // original Cc. It then removes the first address of the draft's default reply-to, set in
      // buildLayout, from both lists.
      if (all) {
        Enumeration mytolist = message.to.addresses.elements();
        while (mytolist.hasMoreElements()) {
          Address a = (Address)mytolist.nextElement();
          this.draft.to.addresses.addElement(a.clone());
        }
        this.draft.cc = ((AddressList)message.cc.clone());
        this.recipientLists[1] = this.draft.cc;

        if ((this.draft.replyto.addresses != null) && (this.draft.replyto.addresses.size() > 0))
        {
          Address a = (Address)this.draft.replyto.addresses.firstElement();
          this.draft.cc.removeAddress(a);
          this.draft.to.removeAddress(a);
        }
      }
    }
    catch (CloneNotSupportedException localCloneNotSupportedException)
    {
    }
    this.repliedMessage = message;

    // Show Parts is enabled only when the replied message has more than one part, and it opens a
    // PartPickerDialog over those parts.
    if (this.repliedMessage.messageParts.length <= 1)
      this.showPartsButton.setEnabled(false);
    else {
      this.showPartsButton.setEnabled(true);
    }

    // showWindow calls layoutAndPack, which rebuilds the recipient rows from the lists filled
    // above.
    showWindow();

    if (wantFrom)
      showError(NetMail.getString("nf.d"));
  }

  /**
   * Forward constructor: a clone of the message, marked as an attachment, becomes the draft's
   * first attachment, and the subject is the "nf.e" text, a space, then the original subject.
   */
  ComposeFrame(MailClient owner, String title, Frame parent, Message message)
  {
    this.attachmentsShown = false;
    this.spacer = " ";

    this.netscapeOnMac = false;

    this.shown = false;

    buildLayout(owner, title, parent);

    try {
      Message clone = (Message)message.clone();
      clone.isAttachment = true;
      this.draft.attachments.addElement(clone);
      this.attachmentList.addItem(NetMail.describePart(clone));
      updateAttachmentControls();

      String subject = new StringBuffer().append(NetMail.getString("nf.e")).append(" ").append(message.subj).toString();
      this.subjectField.setText(subject);
    }
    catch (CloneNotSupportedException exc)
    {
      // On a clone failure the window is built but never shown, and it stays registered in
      // composeWindows.
      return;
    }

    showWindow();
  }

  /**
   * Once the window has been shown, every validate also saves the window bounds through the owner,
   * including the validates triggered when attachment controls appear or disappear.
   */
  public void validate()
  {
    super.validate();

    if (this.shown)
      this.owner.saveWindowBounds(this);
  }

  /**
   * Reopens a saved draft. setDraft replaces the fresh draft made in buildLayout, so that draft's
   * default reply-to is dropped. Rows for recipients come from the given draft when showWindow
   * runs layoutAndPack, and each existing attachment gets a row in attachment order.
   */
  ComposeFrame(MailClient owner, NewMessage draft)
  {
    this.attachmentsShown = false;
    this.spacer = " ";

    this.netscapeOnMac = false;

    this.shown = false;

    buildLayout(owner, NetMail.getString("nf.M"), null);

    setDraft(draft);

    this.subjectField.setText(draft.subj);
    this.bodyArea.setText(draft.body);

    Enumeration attachments = draft.attachments.elements();

    while (attachments.hasMoreElements()) {
      MessagePart part = (MessagePart)attachments.nextElement();
      this.attachmentList.addItem(NetMail.describePart(part));
    }

    updateAttachmentControls();

    showWindow();
  }

  public void focusLost(FocusEvent e)
  {
  }

  public void keyPressed(KeyEvent e)
  {
  }

  public void windowDeactivated(WindowEvent e)
  {
  }

  /**
   * Enter in the search field starts a search. In the address field, Enter on empty text cycles
   * the type choice (index 3 wraps to 0), while Enter on text, or Tab, commits it. Enter in the
   * subject moves to the body, Enter or Tab in the max field moves to the search field, and the
   * delete key (character 0x7f) in the recipient list removes the selected row.
   */
  public void keyReleased(KeyEvent e)
  {
    Object obj = e.getSource();
    char key = e.getKeyChar();

    if ((obj == this.searchField) && (key == '\n')) {
      startSearch();
      this.searchButton.requestFocus();
      return;
    }

    if (obj == this.addressField)
    {
      if (key == '\n') {
        if (this.addressField.getText().length() == 0) {
          int index = this.typeChoice.getSelectedIndex();

          if (++index >= this.typeChoice.getItemCount()) {
            index = 0;
          }

          this.typeChoice.select(index);
        } else {
          commitAddressField();
        }
      }
      else if (key == '\t') {
        commitAddressField();
      }

    }
    else if ((obj == this.subjectField) && (key == '\n')) {
      if (!(this.netscapeOnMac)) {
        this.bodyArea.requestFocus();
      }
    }
    else if (obj == this.maxResultsField) {
      if ((key == '\n') || (key == '\t')) {
        this.searchField.requestFocus();
      }
    }
    else if ((obj == this.recipientList) && (key == '\u007f'))
      removeSelectedRecipient();
  }

  /**
   * Moves the selected recipient back into the address field for editing. The current field text
   * and type are saved first; the selected row is removed and its address, with its type label and
   * space stripped, goes into the field under its own type. The saved text is then committed under
   * the saved type.
   */
  void editSelectedRecipient()
  {
    if (this.recipientList.getSelectedIndex() < 0) {
      return;
    }

    String addr = this.addressField.getText().trim();
    int index = this.typeChoice.getSelectedIndex();

    String addrstring = this.recipientList.getSelectedItem();

    removeSelectedRecipient();

    for (int i = this.typeChoice.getItemCount() - 1; i >= 0; i--) {
      String type = this.typeChoice.getItem(i);

      // Matching label plus space lets substring(type.length() + 1) strip exactly the prefix that
      // refreshRecipients wrote.
      if (addrstring.startsWith(new StringBuffer().append(type).append(" ").toString())) {
        this.typeChoice.select(i);
        this.addressField.setText(addrstring.substring(type.length() + 1));
        this.addressField.requestFocus();
        break;
      }
    }

    addAddresses2(addr, index);
  }

  void showError(String text)
  {
    InfoDialog.open(this, text, null);
  }

  /**
   * Rebuilds every row from recipientLists in to, cc, bcc, replyto order as label, space, then
   * getAddress(true), then restores the previous selection index, clamped by selectRecipient.
   */
  void refreshRecipients()
  {
    int sel = recipientList.getSelectedIndex();
    for (int i = recipientList.getItemCount() - 1; i >= 0; i--) {
      recipientList.delItem(i);
    }
    for (int i = 0; i < recipientLists.length; i++) {
      Enumeration list = recipientLists[i].addresses.elements();
      while (list.hasMoreElements()) {
        Address a = (Address)list.nextElement();

        recipientList.addItem(new StringBuffer().append(typeChoice.getItem(i)).append(" ").append(a.getAddress(true)).toString());
      }
    }

    selectRecipient(sel);
  }

  public void keyTyped(KeyEvent e)
  {
  }

  /**
   * After the first show, activation saves the bounds, and it always registers this frame with the
   * mail object through setFrame.
   */
  public void windowActivated(WindowEvent e)
  {
    if (this.shown)
      this.owner.saveWindowBounds(this);
    this.owner.mail.setFrame(this);
  }

  /**
   * count is the last row index, -1 when empty. With 3 rows, index 5 selects row 2; with no rows
   * or a negative index, edit and remove are disabled and focus goes to the address field.
   */
  void selectRecipient(int index)
  {
    int count = this.recipientList.getItemCount() - 1;
    if ((count < 0) || (index < 0)) {
      this.editRecipientButton.setEnabled(false);
      this.removeRecipientButton.setEnabled(false);
      this.addressField.requestFocus();
    } else if (index <= count) {
      this.recipientList.select(index);
    } else {
      this.recipientList.select(count);
    }
  }

  /**
   * Saves bounds before unregistering from the owner, then hides, disables and disposes the frame.
   * The parent is raised only when asked and still showing.
   */
  synchronized void close(boolean restoreFocus)
  {
    if (this.shown) {
      this.owner.saveWindowBounds(this);
    }
    this.owner.removeComposeWindow(this);

    setVisible(false);
    setEnabled(false);
    if ((restoreFocus) && (this.parentFrame != null) && (this.parentFrame.isShowing()))
    {
      this.parentFrame.toFront();
    }
    dispose();
    System.gc();
  }

  /**
   * attachments and attachmentList rows stay parallel by index; removeAttachment and the view
   * action rely on this.
   */
  void addAttachment(MessagePart part)
  {
    this.draft.attachments.addElement(part);
    this.attachmentList.addItem(NetMail.describePart(part));
    updateAttachmentControls();
  }

  /**
   * recipientLists holds the draft's four list objects themselves, so replacing a list field on
   * the draft later also needs recipientLists updated, as the reply constructor does.
   */
  private void setDraft(NewMessage draft)
  {
    this.draft = draft;
    this.recipientLists = new AddressList[] { draft.to, draft.cc, draft.bcc, draft.replyto };
  }

  /**
   * Places and shows the window. Each open compose window after the first shifts the saved bounds
   * by 80 by 50 pixels, so with three windows registered the shift is 160 by 100. Bounds not fully
   * inside the screen shrunk by 70 on every side move to one tenth of the screen size, e.g. (128,
   * 102) on 1280 by 1024.
   */
  void showWindow()
  {
    int fromTop = this.owner.composeWindows.size() - 1;

    if (fromTop < 0) {
      fromTop = 0;
    }
    Toolkit tk = Toolkit.getDefaultToolkit();
    Dimension screensize = tk.getScreenSize();
    Rectangle bounds = this.owner.mail.session.prefs.composeWinBounds;

    // translate changes the Rectangle stored in the preferences, so the offset stays in the saved
    // bounds unless saveWindowBounds replaces them.
    bounds.translate(80 * fromTop, 50 * fromTop);

    Rectangle rt = new Rectangle(screensize);
    rt.grow(-70, -70);

    if (!rt.intersection(bounds).equals(bounds)) {
      bounds.setLocation(screensize.width / 10, screensize.height / 10);
    }

    layoutAndPack();

    // Empty saved bounds keep the packed size and apply only the location; otherwise the saved
    // size is used and the window border is measured after showing.
    if (bounds.isEmpty()) {
      setLocation(bounds.getLocation());
      setVisible(true);
    } else {
      setBounds(bounds);
      setVisible(true);
      MailClient.measureWindowBorder(bounds, this);
    }

    // On a vendor string starting with "MICROSOFT" under an OS name starting with "WINDOWS", the
    // frame grows by one pixel each way after showing.
    if ((this.owner.javaVendor.startsWith("MICROSOFT")) && (this.owner.osName.startsWith("WINDOWS"))) {
      Dimension size = getSize();
      setSize(++size.width, ++size.height);
    }

    toFront();
    this.addressField.requestFocus();
    this.shown = true;
  }

  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();

    // The search button toggles between start and stop. Stopping terminates a live request,
    // restores the label and clears searchBook, so a late onSearchResults from the stopped book is
    // ignored.
    if (source == this.searchButton) {
      synchronized (this) {
        if (this.searchRequest == null) {
          startSearch();
        } else {
          if (this.searchRequest.isAlive()) {
            this.searchRequest.terminate();
          }
          this.searchButton.setLabel(NetMail.getString("nf.t"));
          this.searchRequest = null;
          this.searchBook = null;
        }
      }
      return;
    }

    // Each add button moves the selected search result into the matching draft list and rebuilds
    // the rows; a null result, from a placeholder or no selection, changes nothing.
    if ((source == this.addToButton) || (source == this.searchResults)) {
      Address removed = removeSelectedAddress();

      if (removed != null) {
        this.draft.to.addresses.addElement(removed);
        refreshRecipients();
      }
    } else if (source == this.addCcButton) {
      Address removed = removeSelectedAddress();

      if (removed != null) {
        this.draft.cc.addresses.addElement(removed);
        refreshRecipients();
      }
    } else if (source == this.addBccButton) {
      Address removed = removeSelectedAddress();

      if (removed != null) {
        this.draft.bcc.addresses.addElement(removed);
        refreshRecipients();
      }
    } else {
      if (source == this.cancelButton) {
        this.owner.appendStatus(NetMail.getString("nf.E"));
        close(true);
      } else if (source == this.typeChoice) {
        this.addressField.requestFocus();
      } else {
        // Send first commits any text still in the address field, then requires at least one To
        // address. It hides the frame, raises the outbox or main window, copies subject, body and
        // checkbox states into the draft, marks the replied message, stamps the send time, queues
        // the draft and closes.
        if (source == this.sendButton) {
          commitAddressField();

          if (this.draft.to.size() <= 0) {
            this.addressField.requestFocus();
            showError(NetMail.getString("nf.L"));
            return;
          }
          setVisible(false);

          if (this.owner.outboxWindow.isShowing())
          {
            this.owner.outboxWindow.toFront();
            this.owner.outboxWindow.requestFocus();
          }
          else {
            this.owner.toFront();
            this.owner.requestFocus();
          }

          this.draft.subj = this.subjectField.getText();
          this.draft.body = this.bodyArea.getText();
          this.draft.log = this.logCheckbox.getState();
          this.draft.returnReceipt = this.receiptCheckbox.getState();

          if (this.repliedMessage != null) {
            this.repliedMessage.setFlag(this.owner.mail, (byte)2, true);
            this.owner.folderPanel.reloadFromFolder();
          }

          this.draft.sentat = new Date();
          this.owner.outboxWindow.sendMessage(this.draft);
          close(true);
        }
        else
        {
          if (source == this.removeRecipientButton) {
            removeSelectedRecipient();
            return;
          }
          if ((source == this.editRecipientButton) || (source == this.recipientList))
          {
            editSelectedRecipient();
            return;
          }
          // The attach flow asks for a file, remembers its directory even when the dialog is
          // cancelled, requests file access on javaLevel 1, and adds a FileMessagePart when the
          // file exists and is readable. The path is the directory text followed directly by the
          // file name.
          if (source == this.attachButton) {
            FileDialog fd = new FileDialog(this, NetMail.getString("nf.N"));

            if (lastDirectory != null) {
              fd.setDirectory(lastDirectory);
            }
            fd.show();
            String file = fd.getFile();

            lastDirectory = fd.getDirectory();
            fd.dispose();

            if ((file != null) && (file.length() > 0))
              try
              {
                // ClassNotFoundException from either privilege call is ignored, and so is
                // FileNotFoundException from the first. SecurityException or
                // ForbiddenTargetException shows a dialog and stops; any other exception is logged
                // and stops.
                if (NetMail.javaLevel == 1) {
                  try
                  {
                    try {
                      PrivilegeManager.enablePrivilege("UniversalFileAccess");
                    }
                    catch (Exception exc)
                    {
                      if (!(exc instanceof ClassNotFoundException) && !(exc instanceof FileNotFoundException)) {
                        throw exc;
                      }
                    }

                    try
                    {
                      PolicyEngine.assertPermission(PermissionID.FILEIO);
                    } catch (Exception exc) {
                      if (!(exc instanceof ClassNotFoundException))
                        throw exc;
                    }
                  }
                  catch (SecurityException exc) {
                    InfoDialog.open(this, NetMail.getString("nf.O"), this);
                    return;
                  } catch (ForbiddenTargetException exc) {
                    InfoDialog.open(this, NetMail.getString("nf.O"), this);
                    return;
                  } catch (Exception exc) {
                    if (!(exc instanceof ClassNotFoundException)) {
                      System.out.println(new StringBuffer().append("NewMsgFrame addfile: ").append(exc).toString());
                      return;
                    }
                  }
                }
                File f = new File(new StringBuffer().append(lastDirectory).append(file).toString());

                if ((f.exists()) && (f.canRead()))
                {
                  try
                  {
                    MessagePart part = new FileMessagePart(f);
                    addAttachment(part);
                  } catch (Error err) {
                    // OutOfMemoryError while building the file part shows a dialog and stops; any
                    // other Error propagates unchanged.
                    if (err instanceof OutOfMemoryError) {
                      InfoDialog.open(this, NetMail.getString("nf.R"), this);
                      return;
                    }
                    throw err;
                  }
                }
                else
                {
                  InfoDialog.open(this, NetMail.getString("nf.P"), this);
                  return;
                }
              } catch (Exception exc) {
                InfoDialog.open(this, NetMail.getString("nf.Q"), this);
                System.out.println(new StringBuffer().append("Attach file error: file ").append(lastDirectory).append(file).append(": ").append(exc).toString());
                return;
              }
          }
          else if ((source == this.showPartsButton) && (this.repliedMessage != null)) {
            new PartPickerDialog(this, this.repliedMessage.messageParts);
          }
          else if (source == this.removeAttachmentButton) {
            // Removal needs a selected attachment; with none, an error dialog appears and the
            // draft is unchanged.
            int selected = this.attachmentList.getSelectedIndex();

            if (selected == -1) {
              showError(NetMail.getString("nf.F"));
              return;
            }

            removeAttachment(selected);
          } else if ((source == this.attachmentList) || (source == this.viewAttachmentButton))
            try {
              // With no selection the index is -1, elementAt throws, and the catch makes the
              // action do nothing.
              int selected = this.attachmentList.getSelectedIndex();
              MessagePart part = (MessagePart)this.draft.attachments.elementAt(selected);

              this.owner.mail.showPart(part, this);
            } catch (ArrayIndexOutOfBoundsException exc) {
              return;
            }
        }
      }
    }
  }

  /**
   * Walks the component tree recursively through nested Panels. Text fields, text areas and the
   * recipient list get the monospace font and the theme colours; labels and checkboxes get the
   * label font.
   */
  void applyTheme(Container parent)
  {
    for (int i = parent.getComponentCount() - 1; i > -1; i--) {
      Component comp = parent.getComponent(i);

      if (((comp instanceof TextArea)) || ((comp instanceof TextField)) || (comp == this.recipientList))
      {
        comp.setFont(NetMail.monoFont);
        comp.setForeground(NetMail.defaultTextColor);
        comp.setBackground(NetMail.backgroundColor);
      } else if (((comp instanceof Label)) || ((comp instanceof Checkbox)))
      {
        comp.setFont(NetMail.labelFont);
      }
      else if ((comp instanceof Panel)) {
        applyTheme((Panel)comp);
      }
    }
  }

  /**
   * Entering the address field clears the recipient selection and disables edit and remove.
   * Entering the body or subject commits any pending address text first, then focus is
   * re-requested on that field, except for the body when netscapeOnMac is set.
   */
  public void focusGained(FocusEvent e)
  {
    Object obj = e.getSource();

    if (obj == this.addressField) {
      this.editRecipientButton.setEnabled(false);
      this.removeRecipientButton.setEnabled(false);
      int sel = this.recipientList.getSelectedIndex();
      this.recipientList.deselect(sel);
    } else if (obj == this.bodyArea) {
      commitAddressField();

      if (!(this.netscapeOnMac))
        this.bodyArea.requestFocus();
    }
    else if (obj == this.subjectField) {
      commitAddressField();
      this.subjectField.requestFocus();
    }
  }

  /**
   * Callback for a finished search. Results from any book but searchBook are dropped. New
   * addresses are appended to searchResultList, all rows are rebuilt from it with the previous
   * selection index kept, any message is shown, and an empty result adds a padded no-results row.
   */
  void onSearchResults(AddressBook book, AddressList addresses, String message)
  {
    if (book != this.searchBook) {
      return;
    }
    this.searchButton.setLabel(NetMail.getString("nf.t"));
    this.searchBook = null;
    this.searchRequest = null;

    if (addresses != null) {
      Enumeration list = addresses.addresses.elements();

      while (list.hasMoreElements()) {
        Address newaddr = (Address)list.nextElement();
        this.searchResultList.addresses.addElement(newaddr);
      }
      int current = this.searchResults.getSelectedIndex();
      this.searchResults.removeAll();
      Enumeration newlist = this.searchResultList.addresses.elements();

      while (newlist.hasMoreElements()) {
        Address newaddr = (Address)newlist.nextElement();
        this.searchResults.addItem(newaddr.getAddress(true));
      }

      selectSearchResult(current, false);
    }

    if (message != null) {
      showError(message);
    }
    if ((addresses != null) && (addresses.addresses.size() == 0))
      this.searchResults.addItem(new StringBuffer().append(paddingText).append(NetMail.getString("nf.K")).append(paddingText).toString());
  }

  /**
   * The first attachment puts the view button and list at bodyPanel rows 3 and 4, under the body
   * and checkbox rows. Remove and view are enabled only while a row is selected, and an empty
   * attachment vector hides both again.
   */
  void updateAttachmentControls()
  {
    if (this.draft.attachments.size() > 0) {
      if (!(this.attachmentsShown)) {
        NetMail.addToGrid(this.bodyPanel, this.viewAttachmentButton, null, 0, 3, 2, 1, 0, 17, 0.0D, 0.0D);

        NetMail.addToGrid(this.bodyPanel, this.attachmentList, null, 0, 4, 2, 1, 2, 17, 1.0D, 0.0D);

        this.attachmentsShown = true;
        validate();
      }

      this.removeAttachmentButton.setEnabled(this.attachmentList.getSelectedIndex() != -1);

      this.viewAttachmentButton.setEnabled(this.attachmentList.getSelectedIndex() != -1);
    }
    else {
      hideAttachments();
      validate();
    }
  }

  /**
   * Empty text returns without touching the lists. Text that addAddresses rejects is logged and
   * reported with the text in a dialog; the rows are rebuilt either way.
   */
  void addAddresses2(String newlist, int which)
  {
    if (newlist.length() == 0) {
      return;
    }
    try
    {
      this.recipientLists[which].addAddresses(newlist, this.owner.mail.session.pab);
    }
    catch (IllegalArgumentException exc) {
      System.out.println(exc.toString());
      InfoDialog.open(this, NetMail.formatMessage("nf.S", newlist), null);
    }

    refreshRecipients();
  }

  /**
   * Theming runs before pack, so the monospace and label fonts count toward the preferred sizes
   * that pack uses.
   */
  void layoutAndPack()
  {
    applyTheme(this);
    refreshRecipients();
    pack();
  }

  /**
   * Same clamping as selectRecipient. init true also restores the empty placeholder when the list
   * has no rows; any empty or unselected case disables the three add buttons.
   */
  void selectSearchResult(int index, boolean init)
  {
    int count = this.searchResults.getItemCount() - 1;
    if ((count < 0) || (index < 0)) {
      if ((init) && (count < 0)) {
        this.searchResults.addItem(emptyPlaceholder);
      }
      this.addToButton.setEnabled(false);
      this.addCcButton.setEnabled(false);
      this.addBccButton.setEnabled(false);
    } else if (index <= count) {
      this.searchResults.select(index);
    } else {
      this.searchResults.select(count);
    }
  }

  public void windowDeiconified(WindowEvent e)
  {
  }

  public void windowClosed(WindowEvent e)
  {
  }

  /**
   * Selecting a recipient enables edit and remove. Attachment selection drives view and remove. A
   * search result enables the add buttons unless the only row is a padded placeholder, and
   * choosing the book named by "pab.a" locks the search field choice to the first type.
   */
  public void itemStateChanged(ItemEvent e) {
    Object source = e.getSource();

    if (source == this.recipientList) {
      this.editRecipientButton.setEnabled(true);
      this.removeRecipientButton.setEnabled(true);
    } else if (source == this.attachmentList) {
      this.viewAttachmentButton.setEnabled(this.attachmentList.getSelectedIndex() != -1);

      this.removeAttachmentButton.setEnabled(this.attachmentList.getSelectedIndex() != -1);
    }
    else
    {
      if (source == this.searchResults) {
        // a lone padded entry is a status placeholder, not a selectable address
        if (!((this.searchResults.getItemCount() == 1) && (this.searchResults.getItem(0).startsWith(paddingText)) && (this.searchResults.getItem(0).endsWith(paddingText))))
        {
          this.addToButton.setEnabled(true);
          this.addCcButton.setEnabled(true);
          this.addBccButton.setEnabled(true);
        }
      }
      else if (source == this.addressBookChoice)
        if (this.addressBookChoice.getSelectedItem().equals(NetMail.getString("pab.a"))) {
          this.searchFieldChoice.select(searchTypes[0]);
          this.searchFieldChoice.setEnabled(false);
        } else {
          this.searchFieldChoice.setEnabled(true);
        }
    }
  }

  /**
   * Clears the rows, shows a padded status row and starts a new searchResultList. Empty search
   * text or a limit that does not parse as an int shows a dialog and returns without starting a
   * request; any parsed int, zero or negative included, becomes the shared maxResults. searchBook
   * is set before the search call so the callback can be matched.
   */
  synchronized void startSearch()
  {
    this.searchResults.removeAll();
    this.searchResults.addItem(new StringBuffer().append(paddingText).append(NetMail.getString("nf.G")).append(paddingText).toString());
    this.searchResultList = new AddressList();
    int searchType = this.searchFieldChoice.getSelectedIndex();
    String searchString = this.searchField.getText().trim();

    if (searchString.length() == 0) {
      showError(NetMail.getString("nf.H"));
      return;
    }
    try
    {
      maxResults = Integer.parseInt(this.maxResultsField.getText());
    } catch (NumberFormatException exc) {
      showError(NetMail.getString("nf.I"));
      return;
    }

    this.searchButton.setLabel(NetMail.getString("nf.J"));
    this.searchBook = this.owner.mail.session.addressBooks[this.addressBookChoice.getSelectedIndex()];
    this.searchRequest = this.searchBook.search(this.owner.mail, searchString, searchType, maxResults);
  }

  /**
   * index must be a valid attachment position. The vector entry and list row are removed at the
   * same index to stay parallel, and removing the last attachment hides the attachment controls.
   */
  void removeAttachment(int index)
  {
    MessagePart removed = (MessagePart)this.draft.attachments.elementAt(index);
    this.draft.attachments.removeElementAt(index);
    this.attachmentList.delItem(index);
    updateAttachmentControls();
  }

  public void windowOpened(WindowEvent e)
  {
  }

  public void windowIconified(WindowEvent e)
  {
  }
}
