import com.meltatra.portalserver.netmail.protocol.Message;
import com.meltatra.portalserver.netmail.protocol.MessagePart;

import java.applet.AppletContext;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.MalformedURLException;
import java.net.URL;

public class MessageViewFrame extends Frame implements WindowListener,
    ActionListener, ItemListener, KeyListener
{
    void scrollPage(boolean forward)
    {
	if (!paged)
	    return;

	// Determine which page we're moving to
	int offset1, offset2;
	String headerText = "";
	if ((forward) && (pageIndex < maxPage)) {
	    pageIndex++;
	    offset1 = pageIndex*pageSize;
	    offset2 = offset1+pageSize;
	    // Starting 150 characters early repeats the tail of the previous page. Page 2 with
	    // pageSize 9850 shows characters 19550..29550 rather than 19700..29550.
	    offset1 -= 150; // overlap with the previous page

	} else if ((!forward) && (pageIndex > 0)) {
	    pageIndex--;
	    offset1 = pageIndex*pageSize;
	    offset2 = offset1 + pageSize;
	    if (pageIndex == 0) {
		// If this is the first page, we'll want to add a full
		// header to the text.
		headerText = buildHeader();
	    }
	    // The first page gets the header prepended, so its body slice is shortened by the header
	    // length to keep the total near pageSize + 150. The header length is not subtracted when
	    // it is empty.
	    offset2 += (150-headerText.length()); // overlap with the next page
	} else {
	    return;
	}

	// Bounds-check the offsets.
	if (offset1 < 0) {
	    offset1 = 0;
	} else if (offset1 > wrappedText.getLength()) {
	    // If offset1 is past the end, it moves back to pageSize before the end. The result can
	    // still be negative when the text is shorter than pageSize, and substring then throws into
	    // the catch below.
	    offset1 = wrappedText.getLength() - pageSize;
	}

	if (offset2 < 0) {
	    offset2 = 0;
	} else if (offset2 > wrappedText.getLength()) {
	    offset2 = wrappedText.getLength();
	}

	// Replace the text currently in the bodyArea with the next page.
	try {
	    if (forward) {
		// If we're moving forward, replace the existing text with the
		// full 'next' page.
		bodyArea.setText(headerText + wrappedText.toString().substring(offset1,
									       offset2));

		// Insert and remove a character to force a repaint.
		bodyArea.insert(" ", 0);
		// The inserted and removed space leaves the text unchanged. Only the repaint and the caret
		// reset matter.
		bodyArea.replaceRange("", 0, 1);
		// Set cursor to be on first line, first character
		bodyArea.select(0,0);
	    } else {
		// Going back clears the area and appends instead of calling setText. Scrolling backward
		// therefore takes a different path from scrolling forward.
		bodyArea.setText("");
		bodyArea.append(headerText + wrappedText.toString().substring(offset1,
									       offset2));
	    }
	} catch (StringIndexOutOfBoundsException e) {
	    // Out-of-range offsets are ignored.
	}

	// Gray out navigation buttons if necessary.
	prevButton.setEnabled((pageIndex > 0));
	nextButton.setEnabled((pageIndex < maxPage));

	// Update page number
	Object args[] = { new Integer(pageIndex+1),
			  new Integer(maxPage+1)
        };
	// The label counts pages from 1, while pageIndex and maxPage count from 0.
	pageLabel.setText(NetMail.formatPattern("gf.m", args));

    }

    public void windowDeactivated(WindowEvent e)
    {

    }

    public void keyReleased(KeyEvent e)
    {

    }

    public void update(Graphics g)
    {
	// Moving a message and going to the next one both need the message to appear in the folder
	// list. An opened attachment, for example, has no list entry.
	boolean gotMessageParts = (app.folderPanel.entryFor(message) != null);
	deleteButton.setEnabled(!message.isReadOnly());
	moveButton.setEnabled(!message.isReadOnly() && gotMessageParts);
	nextMessageButton.setEnabled(gotMessageParts && !message.isAttachment());
	openUrlButton.setEnabled(app.isConnected());

	// Update the delete button label if the message is deleted.
	String buttonLabel = (message.isDeleted() ?
			      NetMail.getString("mf.d") :
			      NetMail.getString("mf.e"));
	if (!buttonLabel.equals(deleteButton.getLabel())) {
	    deleteButton.setLabel(buttonLabel);
	}

	// Some older runtimes lack methods called by super.update(g).
	try {
	    // The buttons above are re-evaluated on every update, so their states follow the message's
	    // read-only, deleted and online flags.
	    super.update(g);
	} catch (NoSuchMethodError e) {}
    }

    public void actionPerformed(ActionEvent evt)
    {
	Object source = evt.getSource();

	if (source == showLocalButton) {
	    // Form the URL for this message, and show it.
	    BodyPart bp = new BodyPart(this);
	    AppletContext ac = app.mail.getAppletContext();
	    URL url;

	    try {
		// The body part is served from a local port, and its path is appended to a localhost URL.
		url = new URL("http://localhost:" + app.countMessages() + bp.getPath());
		ac.showDocument(url, "_blank");

	    } catch (MalformedURLException e) {
		System.out.println("unable to show local URL");
	    }

	} else if (source == partList || source == openPartButton) {
	    try {
		// The index can be -1 when nothing is selected. The array access then throws, and the
		// catch below ignores it.
		app.mail.showPart(parts[partList.getSelectedIndex()],
					this);
	    } catch (ArrayIndexOutOfBoundsException e) {
		// The selected index may be out of range while the
		// list is changing.
	    }

	} else if (source == deleteButton) {

	    // Pending viewer state is flushed before the delete flag flips, and again before the
	    // viewer is closed.
	    if (needsUpdate)
		app.saveWindowBounds(this);

	    Message messages[] = new Message[1];
	    messages[0] = message;

	    if (!message.isDeleted()) {
		// The button toggles the deleted flag, so pressing it on a deleted message undeletes it.
		app.setMessagesRead(messages, true);
	    } else {
		app.setMessagesRead(messages, false);
	    }

	} else if (source == this.closeButton) {
	    if (needsUpdate)
		app.saveWindowBounds(this);
	    app.removeReadWindow(this);

	} else if (source == nextMessageButton) {
	    // Open next message in this folder, in the same place as this message
	    Message mn = app.folderPanel.getNextMessage(message);
	    // nextMessage may return the same message when there is no next one. This is treated the
	    // same as null.
	    if ((mn == null) || (mn == message)) {
		// there is no next message we can show up, so
		// just close this one.
		app.removeReadWindow(this);
	    } else {
		app.openReadWindow(mn);
	    }

	} else if (source == moveButton) {
	    Message m[] = new Message[1];
	    m[0] = message;

	    // Before moving the message, open the next message in this
	    // folder, in the same place as this message (if it's not the last
	    // in the list).
	    Message mn = app.folderPanel.getNextMessage(message);
	    if ((mn != null) && (mn != message)) {
		// there is a next message we can show up, so
		show(app, mn, false);
	    }

	    app.setMessagesRead(m, true);

	} else if (source == replyButton || source == replyAllButton) {
	    String bodyText = "";

	    // Without wrappedText (the text is not loaded yet or there is no text part), the reply
	    // always starts empty.
	    if (wrappedText != null && app.mail.session.prefs.replyWithBody) {
		// only include body if the user wants the original text
		bodyText = wrappedText.toString();
	    }
	    new ComposeFrame(app,
			     NetMail.getString((source == replyAllButton) ? "gf.j" : "gf.i"),
			     this,
			     message,
			     bodyText,
			     (source == replyAllButton));
	    // Show a notice when the message is paged.
	    if (paged) {
		// The reply text comes from wrappedText, not from the single page on screen. The notice
		// tells the user about this.
		app.appendStatus(NetMail.getString("gf.A"));
	    }

	} else if (source == labelButton) {
	    new ComposeFrame(app, NetMail.getString("gf.k"), this, message);
	} else if (source == openUrlButton) {
	    // Open the selected URL in a new browser window.
	    openUrl();
	} else if (source == nextButton) {
	    scrollPage(true);
	} else if (source == prevButton) {
	    scrollPage(false);
	}
    }

    public void windowIconified(WindowEvent e)
    {
    }

    public void windowDeiconified(WindowEvent e)
    {
    }

    public void validate()
    {
	super.validate();
	// Each validate also flushes the viewer state once the message text has been shown.
	if (needsUpdate)
	    app.saveWindowBounds(this);
    }

    /**
     * Validate the selected URL, and open it in a new browser window.
     */
    void openUrl()
    {
	String selectedText;
	try {
	    // Get the selected text; on failure only a generic message
	    // is shown to the user.
	    int startSel = bodyArea.getSelectionStart();
	    int endSel = bodyArea.getSelectionEnd();
	    int selLength = endSel - startSel;
	    int bodyLength = bodyArea.getText().length();
	    if (endSel > bodyLength) {
		endSel = bodyLength;
	    }
	    // compareText runs up to the selection end. The selection start is then checked against
	    // this prefix.
	    String compareText = (bodyArea.getText()).substring(0,endSel);

	    /* Selection offsets count line breaks differently on some Windows runtimes (1.1.4, 1.1.5) */
	    if ((app.osName.indexOf("WINDOWS", 0) != -1 &&
		 (app.javaVendor.indexOf("NETSCAPE") != -1 ||
		  app.javaVendor.indexOf("SUN MICRO") != -1)) &&
		(app.javaVersion.indexOf("1.1.4") != -1 ||
		 app.javaVersion.indexOf("1.1.5") != -1)) {
		// On the listed Windows runtimes, each CR or LF before the selection moves the reported
		// start one place too far, and the loop takes those places back. The slice keeps the
		// original selection length.
		for (int i=0; i<startSel; i++) {
		    if ((compareText.charAt(i)=='\r') ||
			(compareText.charAt(i)=='\n')) {
			startSel--;
		    }
		}
		selectedText = compareText.substring(startSel,
						     startSel+selLength);
	    } else {
		selectedText = compareText.substring(startSel,endSel);
	    }

	    // Trim off encompassing brackets from the url.
	    if ((selectedText.length() > 2) &&
		((selectedText.startsWith("<") &&
		  selectedText.endsWith(">"))
		 ||
		 (selectedText.startsWith("(") &&
		  selectedText.endsWith(")"))
		 ||
		 (selectedText.startsWith("[") &&
		  selectedText.endsWith("]"))
		 )) {
		selectedText =
		    selectedText.substring(1,selectedText.length()-1);
	    }

	    // Trim off trailing punctuation
	    if ((selectedText.length() > 2) &&
		(selectedText.endsWith("."))) {
		selectedText =
		    selectedText.substring(0,selectedText.length()-1);
	    }

	    if (selectedText.length() == 0) {
		InfoDialog.open(this, NetMail.getString("gf.B"), null);
		return;
	    }

	    if (selectedText.indexOf("://") == -1 &&
		!selectedText.startsWith("mailto:") &&
		!selectedText.startsWith("file:/"))
		selectedText = "http://" +selectedText;

	    // If the code base URL embeds another URL, route the
	    // selected URL through the "redirect/" path.
	    try {
		String codeBase = new URL(app.mail.getCodeBase(),
					  app.mail.servletURL).toString();
		String lowerCodeBase = codeBase.toLowerCase();
		int start = -1;
		int index = -1;
		if (lowerCodeBase.startsWith("https://")) {
		    start = 8;
		}
		if (lowerCodeBase.startsWith("http://")) {
		    start = 7;
		}
		if (start != -1) {
		    // look for a URL following the scheme
		    index = lowerCodeBase.indexOf("http://",start);
		    if (index == -1) {
			index = lowerCodeBase.indexOf("http%3a//",start);
		    }
		    if (index == -1) {
			index = lowerCodeBase.indexOf("https://",start);
		    }
		    if (index == -1) {
			index = lowerCodeBase.indexOf("https%3a//",start);
		    }
		}
		if (index != -1) {
		    // Everything before the embedded URL is kept, and "redirect/" plus the target is
		    // appended after it.
		    selectedText =
			codeBase.substring(0,index) +
			"redirect/" + selectedText;
		}
	    } catch (MalformedURLException e3) {
		// Report error to the user.
		app.showError(NetMail.getString("gf.C"));
		System.out.println("OpenURL failed:"+e3.toString());
		return;
	    }
	} catch (StringIndexOutOfBoundsException e2) {
	    // Report error to the user.
	    app.showError(NetMail.getString("gf.C"));
	    System.out.println("OpenURL failed:"+e2.toString());
	    return;
	}

	try {
	    app.mail.getAppletContext().showDocument(new URL(selectedText),
						  "_blank");
	} catch (MalformedURLException e1) {
	    // Display an error dialog describing the problem.
	    InfoDialog.open(this, NetMail.formatMessage("gf.D", selectedText),
			    null);
	}
    }

    public void itemStateChanged(ItemEvent evt)
    {
	Object source = evt.getSource();

	if (source == partList) {
	    // Enable the 'Open Part' button when the user selects a message
	    // part.
	    openPartButton.setEnabled((partList.getSelectedIndex() != -1));

	} else if (source == bodyCheckbox) {
	    // Body state changes handled by merely refreshing the message
	    refresh();

	} else if (source == headerCheckbox) {
	    // If the user checks the box to show the full header, and the
	    // full header is not cached yet, request it.
	    if (headerCheckbox.getState() &&
		(message.fullheader == null ||
		 message.fullheader.length() == 0) && app.isConnected()) {
		// The full header loads asynchronously. Nothing is refreshed here. messageChanged
		// refreshes the view when headerShown no longer matches the checkbox.
		message.loadFullHeader(app.mail);
		app.mail.startRequest();
	    } else {

		refresh();
	    }
	}
    }

    String buildHeader()
    {
	if (headerCheckbox.getState() == true) {
	    if (message.fullheader != null &&
		message.fullheader.length() != 0) {
		// headerShown records which header form was rendered, for messageChanged. The not-cached
		// fallback leaves it unchanged.
		headerShown = true;
		return message.fullheader;
	    } else {
		System.out.println("returning header not in cache for header");
		return NetMail.getString("gf.u") + "\n";
	    }
	} else {
	    headerShown = false;
	    StringBuffer head = new StringBuffer();
	    boolean verbose = true;

	    // Add simple message heading info
	    head.append(NetMail.formatMessage("gf.v",
				 message.from.formattedList(true,verbose)));
	    head.append("\n");
	    head.append(NetMail.formatMessage("gf.w",
				 message.to.formattedList(true,verbose)));
	    head.append("\n");
	    head.append(NetMail.formatMessage("gf.x",
				 message.cc.formattedList(true,verbose)));
	    head.append("\n");
	    head.append(NetMail.formatMessage("gf.y",message.subj));
	    head.append("\n");
	    // A null date still produces the blank line, so the header keeps a fixed line count.
	    if (message.date != null) {
		head.append(NetMail.formatMessage("gf.z",message.date));
	    }
	    head.append("\n");
	    head.append("\n");
	    return head.toString();
	}
    }

    public void windowClosed(WindowEvent e)
    {
    }

    public void windowClosing(WindowEvent e)
    {
	app.removeReadWindow(this);
	this.dispose();
    }

    /**
     * Refreshes the text area when the main text part has been loaded.
     */
    public void partLoaded(MessagePart p)
    {
	if (p == textPart)
	    refresh();
    }

    MessageViewFrame(Rectangle bounds)
    {
	super();
	setFont(NetMail.dialogFont);
	setLayout(new GridBagLayout());

	addKeyListener(this);
	addWindowListener(this);

	// Set up top row of buttons
	Panel p = new Panel();
	p.setLayout(new FlowLayout(FlowLayout.CENTER));

	closeButton = new Button(NetMail.getString("gf.f"));
	closeButton.addActionListener(this);
	p.add(closeButton);

	deleteButton = new Button(NetMail.getString("mf.e"));
	deleteButton.addActionListener(this);
	p.add(deleteButton);

	nextMessageButton = new Button(NetMail.getString("gf.g"));
	nextMessageButton.addActionListener(this);
	p.add(nextMessageButton);

	moveButton = new Button(NetMail.getString("gf.h"));
	moveButton.addActionListener(this);
	p.add(moveButton);

	replyButton = new Button(NetMail.getString("gf.i"));
	replyButton.addActionListener(this);
	p.add(replyButton);

	replyAllButton = new Button(NetMail.getString("gf.j"));
	replyAllButton.addActionListener(this);
	p.add(replyAllButton);

	labelButton = new Button(NetMail.getString("gf.k"));
	labelButton.addActionListener(this);
	p.add(labelButton);

	openUrlButton = new Button(NetMail.getString("gf.c"));
	openUrlButton.addActionListener(this);
	p.add(openUrlButton);

	showLocalButton = new Button(NetMail.getString("gf.b"));
	showLocalButton.addActionListener(this);
	p.add(showLocalButton);

	// this button is laid out later, so we just create it here.
	openPartButton = new Button(NetMail.getString("gf.a"));
	openPartButton.addActionListener(this);

	// Set up large message text area
	bodyArea = new TextArea(20, 80);  // rows, columns
	bodyArea.setEditable(false);
	bodyArea.addKeyListener(this);

	// Set up control panel
	controlPanel = new Panel();
	controlPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

	// Set up navigation panel
	navPanel = new Panel();
	prevButton = new Button(NetMail.getString("gf.l"));
	prevButton.setEnabled(false);
	prevButton.addActionListener(this);
	navPanel.add(prevButton);
	Object args[] = { new Integer(1),
			  new Integer(1)
        };
	pageLabel = new Label(NetMail.formatPattern("gf.m", args));
	navPanel.add(pageLabel);
	nextButton = new Button(NetMail.getString("gf.n"));
	nextButton.setEnabled(false);
	nextButton.addActionListener(this);
	navPanel.add(nextButton);
	navPanel.add(new Label(""));
	navPanel.setVisible(false);
	controlPanel.add(navPanel);

	headerCheckbox = new Checkbox(NetMail.getString("gf.o"));
	headerCheckbox.setState(false);  // shows summary
	headerCheckbox.addItemListener(this);
	controlPanel.add(headerCheckbox);

	bodyCheckbox = new Checkbox(NetMail.getString("gf.p"));
	bodyCheckbox.setState(true);
	bodyCheckbox.addItemListener(this);
	controlPanel.add(bodyCheckbox);

	NetMail.addToGrid(this, p, null, 0, 0, 2, 1,
			       GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
			       1.0, 0.0);

	NetMail.addToGrid(this, bodyArea, null, 0, 1, 2, 1,
			       GridBagConstraints.BOTH, GridBagConstraints.CENTER,
			       1.0, 1.0);

	NetMail.addToGrid(this, controlPanel, null, 1, 2, 1, 1,
			       GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST,
			       0.0, 0.0);

	setBounds(bounds);

	applyFonts();
	setVisible(true);

	MailClient.measureWindowBorder(bounds, this);
    }

    public void show(MailClient app, Message m, boolean send)
    {
	this.setTitle(NetMail.getString("gf.q"));
	this.app = app;
	folderName = app.folderPanel.getFolderName();

	message = m;
	wrappedText = null;

	boolean messageChanged = false;
	bodyCheckbox.setState(true);
	bodyArea.setText("");
	headerCheckbox.setState(false);

	// Set up the message parts within this message (if possible)
	if (partList != null) {
	    // Part widgets from the previous message are removed before being rebuilt. Reusing this
	    // frame for another message would otherwise stack them up.
	    remove(openPartButton);
	    remove(partList);
	    partList = null;
	    messageChanged = true;
	}
	int mpTotal = m.messageParts.length;

	// First we go through the parts to find the main text body.
	textPart = null;
	for (int i=0; i<mpTotal; i++) {
	    if (m.messageParts[i].getMIMEType().equalsIgnoreCase("text/plain")) {
		textPart = m.messageParts[i];
		break;
	    }
	}

	// Then we go through adding a "part" entry to the list box for the
	// rest of the parts.
	int rest = textPart == null ? mpTotal : mpTotal-1;
	if (rest > 0) {
	    // The visible rows are 3 to 10: rest 1 or 2 gives 3, rest 5 gives 6, rest 12 gives 10.
	    int lines = rest > 10 ? 10 : (rest < 3) ? 3 : rest+1;
	    partList = new List(lines, false);
	    parts = new MessagePart[rest];
	    partList.setBackground(NetMail.backgroundColor);
	    partList.setForeground(NetMail.defaultTextColor);
	    partList.addItemListener(this);
	    partList.addActionListener(this);
	    int part=0;
	    for (int i=0; i<m.messageParts.length; i++) {
		if (m.messageParts[i] != textPart) {
		    String nameString = NetMail.describePart(m.messageParts[i]);
		    partList.addItem(nameString);
		    parts[part++] = m.messageParts[i];
		}
	    }

	    // add a "label" just above the list (part list should be small)
	    NetMail.addToGrid(this, openPartButton, null, 0, 2, 1, 1,
				   GridBagConstraints.NONE, GridBagConstraints.WEST,
				   0.0, 0.0);

	    NetMail.addToGrid(this, partList, null, 0, 3, 2, 1,
				   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
				   1.0, 0.0);

	    partList.select(0);
	    messageChanged = true;
	}

	// If the main text part is not yet loaded, request that it
	// be loaded now.
	if (textPart == null ||
	    textPart.isCached() ||
	    !app.isConnected()) {
	    refresh();

	    // Only issue read event if the following conditions are met
	    //  - message is not an attachment
	    //  - message has not been read yet
	    if (!message.isAttachment() &&
		 ((message.flags & 8) == 0)) {
		// issue read-event
		message.setFlag(app.mail, (byte) 8, true);
		// update the read indicator
		app.folderPanel.reloadFromFolder();
	    }

	} else {
	    // The load is only queued here. When send is false, the caller is expected to start the
	    // request. partLoaded refreshes the view once the text part arrives.
	    textPart.load(app.mail, false, false);
	    if (send)
		app.mail.startRequest();
	}

	// Lay out buttons again, to incorporate new message parts.
	if (messageChanged) {
	    validate();
	}

	// Put the main message container on top
	toFront();
	this.repaint();
    }

    /**
     * Updates message as pretty text.
     */
    public void refresh()
    {
	if (textPart == null ||
	    textPart.isCached()) {
	    // full message is available, now -- update buttons

	    replyButton.setEnabled(true);
	    replyAllButton.setEnabled(true);
	    labelButton.setEnabled(true);

	    setTitle(NetMail.getString("gf.t"));
	    bodyArea.setText("");
	    StringBuffer body = new StringBuffer();
	    body.append(buildHeader());

	    // Display body portion of message, if it's there

	    if (textPart != null) {
		String text = textPart.getContentAsString();
		// Automatically break lines more than 80 columns
		wrappedText = new TextWrapper(text, 80);
		// Cut off the quoted parts if the user doesn't
		// want those in the display.
		if (bodyCheckbox.getState() == false) {
		    wrappedText.hideQuoted();
		}
		body.append(wrappedText.toString());
	    }
	    bodyArea.setText(body.toString());

	    // Paging to avoid the limit on the text area size: if the text
	    // area does not accept the whole text, shorten it until it
	    // takes something, and page through the rest.
	    int bodyBufferSize = body.length(); // body buffer
	    int offset = bodyBufferSize;

	    if (app.osName.indexOf("WINDOWS 95") != -1) {
		// Use a smaller buffer on Windows 95
		int nc = 40000; // windows 95 buffer
		// On Windows 95 the text starts capped at 40000 characters before the probe.
		if (bodyBufferSize > nc) {
		    offset = nc;
		    bodyArea.setText(body.toString().substring(0, offset));
		}
	    }
	    int tryLength = bodyArea.getText().length();

	    // Each step cuts 10000 characters while above 100000, and 5000 below that. If offset falls
	    // below 0, substring throws, because nothing limits it.
	    while (tryLength <= 0) {
		if (offset > 100000) {
		    offset = offset - 10000;
		} else {
		    offset = offset - 5000;
		}
		bodyArea.setText(body.toString().substring(0, offset));
		tryLength = bodyArea.getText().length();
	    }

	    if (tryLength < bodyBufferSize) {
		// Found a valid offset.  Set up paging stuff
		paged = true;
		pageSize = tryLength - 150; // leaves room for page overlap
		// maxPage counts from 0. With 50000 characters and tryLength 10000, pageSize is 9850 and
		// maxPage is floor(50000/9850) = 5, giving 6 pages.
		double res = Math.floor((double)bodyBufferSize / (double)pageSize);
		maxPage = (new Double(res)).intValue();
		// pageIndex is reset here, since a refresh puts the first page on screen.
		pageIndex = 0;
		prevButton.setEnabled(false);
		nextButton.setEnabled(true); // Assuming we have at least 2 pages

		// Update the navigation panel label
		Object args[] = { new Integer(1),
				  new Integer(maxPage+1)
		};
		pageLabel.setText(NetMail.formatPattern("gf.m", args));
		// On Mac Netscape, show only the first page.
		if ((app.osName.indexOf("MAC OS") != -1)) {
		    if (app.javaVendor.indexOf("NETSCAPE") != -1) {
			offset = pageSize;
			bodyArea.setText(body.toString().substring(0, offset));
		    }
		}
	    }
	    else {
		paged = false;
	    }

	    navPanel.setVisible(paged);

	    // Set once text is displayed. Later activation, validate and close calls then call
	    // updateViewer.
	    needsUpdate = true;
	    if (!isValid())
		validate();
	    repaint();

	} else {
	    // full text is not available yet
	    this.setTitle(NetMail.getString("gf.r"));
	    bodyArea.setText("\n\n\n\n\n" + NetMail.getString("gf.s"));
	    // options to gray out: reply-buttons
	    replyButton.setEnabled(false);
	    replyAllButton.setEnabled(false);
	    labelButton.setEnabled(false);
	}
    }

    public void keyTyped(KeyEvent e)
    {
	if (e.getKeyChar() == '>') {
	    scrollPage(true);
	} else if (e.getKeyChar() == '<') {
	    scrollPage(false);
	}
    }

    public void keyPressed(KeyEvent e)
    {
    }

    /**
     * Returns the body text, or a placeholder if it is not loaded yet.
     */
    String getBodyText()
    {
	if (textPart != null) {
	    if (textPart.isCached()) {
		return textPart.getContentAsString();
	    } else {
		return "\n\n\n\n\n" + NetMail.getString("gf.s");
	    }
	} else {
	    return "";
	}
    }

    public void windowOpened(WindowEvent e)
    {
    }

    public void applyFonts()
    {
	headerCheckbox.setFont(NetMail.labelFont);
	bodyCheckbox.setFont(NetMail.labelFont);
	bodyArea.setFont(NetMail.monoFont);
	bodyArea.setForeground(NetMail.defaultTextColor);
	bodyArea.setBackground(NetMail.backgroundColor);
	validate();
    }

    public void windowActivated(WindowEvent e)
    {
	if (needsUpdate)
	    app.saveWindowBounds(this);
	app.mail.setFrame(this);
    }

    Button deleteButton;
    Button nextMessageButton;  // Jumps directly to the next message,
                               // replacing this window with it.
    Button moveButton;         // Deletes this message and jumps to the next.
    Button replyButton;
    Button replyAllButton;
    Button labelButton;
    Button closeButton;
    Button openUrlButton;
    TextArea bodyArea;
    Checkbox headerCheckbox;
    Checkbox bodyCheckbox;
    List partList;
    Button openPartButton;
    Button showLocalButton;
    Panel controlPanel;

    // Paging controls
    Panel navPanel;
    Button prevButton;
    Button nextButton;
    Label  pageLabel;
    TextWrapper wrappedText;
    boolean paged = false;
    int pageIndex;
    int pageSize;      // Number of characters per page (approximately)
    int maxPage;       // Number of last page

    MailClient app;
    String folderName;
    private boolean initialized = false;
    private boolean headerShown = false;
    MessagePart textPart;
    MessagePart parts[];

    /**
     * The full message that this frame describes.
     */
    Message message;

    /**
     * Set once the message text has been displayed.
     */
    boolean needsUpdate = false;

    /**
     * Refreshes the view when the shown header no longer matches the
     * header checkbox.
     */
    public void messageChanged(Message m)
    {
	if (m == message) {
	    // Refreshes only when the checkbox and the rendered header form disagree, for example
	    // after the full header finishes loading.
	    if (headerCheckbox.getState() && !headerShown ||
		!headerCheckbox.getState() && headerShown) {
		refresh();
	    }
	}
    }
}
