/*
 * Collects sender, recipients, subject, reply-to and message text for mailing one remote file or a
 * list of them, then sends the mail through RemoteFile.mailFile on a background thread. Each
 * constructor builds the grid with buildLayout, shows the window and then puts focus in the From
 * field. handleKey reacts to Return by validating the field that produced the event and moving
 * focus along the fixed order given by nextField. The Enter button runs the full From, To and
 * Reply-To checks before starting the worker, while Cancel only clears confirmed and hides the
 * dialog.
 */
import java.awt.Button;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

/**
 * Dialog for mailing one or more remote files; the request is sent on its own thread.
 */

class MailDialog
	extends Dialog
	implements ActionListener, FocusListener, Runnable {

	FileManagerFrame owner;
	RemoteFile file;
	/**
	 * Background thread created by startSending; it runs this dialog's run method.
	 */
	Thread worker;
	Label headerLabel;
	TextField fromField;
	TextField toField;
	TextField ccField;
	TextField bccField;
	TextField replyToField;
	TextField subjectField;
	TextArea messageArea;
	/**
	 * Set true each time showWindow displays the dialog and false by cancelDialog.
	 */
	boolean confirmed;

	Button enterButton, cancelButton;
	/**
	 * An empty string selects single-file mode, in which the header names file.fileName; a
	 * non-empty list switches the header to a read-only area that shows the names.
	 */
	String fileNames = "";

	public void focusGained(FocusEvent ev) {
	}

	private boolean validateReplyTo() {
		if (isEmpty(replyToField)) {
			// View state 3 goes with the Reply-To check; the From check uses 1 and the To check
			// uses 2.
			owner.setViewState(3);
			owner.showWarning(
				(String) NetFileUtil.messages.get("warning33"));
			return false;
		} else {
			return true;
		}
	}

	public void actionPerformed(ActionEvent evt) {
		String command = evt.getActionCommand();
		if (command.equals("enter")) {
			sendIfValid();
		} else if (command.equals("cancel")) {
			cancelDialog();
		}
	}

	/**
	 * on Return, validates the current field and moves to the next one
	 */
	final void handleKey(KeyEvent evt) {
		char keyChar;
		// Both LF and CR count as Return, so the key works whichever of the two characters the
		// platform delivers.
		final int lf = '\n';
		final int cr = '\r';

		keyChar = evt.getKeyChar();
		if (keyChar == lf || keyChar == cr) {
			advanceFocus(evt);
		}
	}

	public void focusLost(FocusEvent ev) {
	}

	private void buildLayout() {
		Panel panel;
		StringBuffer sb;
		StringTokenizer st;
		TextComponent textField;

		setLayout(new GridBagLayout());
		// addNotify connects the dialog to its native screen resource before the children are
		// added and the dialog is packed.
		addNotify();

		int row = 0;
		if (!fileNames.equals("")) {
			sb = new StringBuffer();
			// Both '*' and ',' act as delimiters, and empty tokens are dropped, so
			// "a.txt*,b.txt*," becomes "a.txt,b.txt".
			st = new StringTokenizer(fileNames, "*,");
			while (st.hasMoreTokens()) {
				sb.append(st.nextToken());
				if (st.hasMoreTokens()) {
					sb.append(",");
				}
			}

			headerLabel =
				new Label((String) NetFileUtil.messages.get("mailLabel"));
			textField = new TextArea(sb.toString(), 2, 1, 0);
			textField.setEditable(false);
		} else {
			headerLabel =
				new Label(
					(String) NetFileUtil.messages.get("mailLabel")
						+ file.fileName);
			textField = null;
		}

		NetFileUtil.addGridComponent(
			this,
			headerLabel,
			0,
			row,
			1,
			2,
			1,
			GridBagConstraints.EAST,
			0.0,
			1.0);
		NetFileUtil.addGridComponent(
			this,
			textField,
			1,
			row,
			1,
			2,
			1,
			GridBagConstraints.WEST,
			1.0,
			1.0);
		// The header takes up two rows, so the From row starts two below it.
		row += 2;
		NetFileUtil.addGridComponent(
			this,
			new Label((String) NetFileUtil.messages.get("fromLabel")),
			0,
			row,
			1,
			1,
			1,
			GridBagConstraints.NORTHEAST,
			0.0,
			1.0);
		fromField = new TextField(40);
		fromField.setText(NetFileUtil.fromAddress);
		// The From field can be edited only while NetFileUtil.allowDelete is true; otherwise the
		// configured sender address is fixed.
		if (NetFileUtil.allowDelete) {
			fromField.setEditable(true);
		} else {
			fromField.setEditable(false);
		}
		NetFileUtil.addGridComponent(
			this,
			fromField,
			1,
			row,
			1,
			1,
			1,
			GridBagConstraints.WEST,
			1.0,
			1.0);

		row++;
		NetFileUtil.addGridComponent(
			this,
			new Label((String) NetFileUtil.messages.get("toLabel")),
			0,
			row,
			1,
			1,
			1,
			GridBagConstraints.NORTHEAST,
			0.0,
			1.0);
		toField = new TextField(40);
		toField.setEditable(true);
		NetFileUtil.addGridComponent(
			this,
			toField,
			1,
			row,
			1,
			1,
			1,
			GridBagConstraints.WEST,
			1.0,
			1.0);

		row++;
		NetFileUtil.addGridComponent(
			this,
			new Label((String) NetFileUtil.messages.get("ccLabel")),
			0,
			row,
			1,
			1,
			1,
			GridBagConstraints.NORTHEAST,
			0.0,
			1.0);
		ccField = new TextField(40);
		ccField.setEditable(true);
		NetFileUtil.addGridComponent(
			this,
			ccField,
			1,
			row,
			1,
			1,
			1,
			GridBagConstraints.WEST,
			1.0,
			1.0);

		row++;
		NetFileUtil.addGridComponent(
			this,
			new Label((String) NetFileUtil.messages.get("subjectLabel")),
			0,
			row,
			1,
			1,
			1,
			GridBagConstraints.NORTHEAST,
			0.0,
			1.0);
		subjectField = new TextField(40);
		subjectField.setEditable(true);
		NetFileUtil.addGridComponent(
			this,
			subjectField,
			1,
			row,
			1,
			1,
			1,
			GridBagConstraints.WEST,
			1.0,
			1.0);

		row++;
		NetFileUtil.addGridComponent(
			this,
			new Label((String) NetFileUtil.messages.get("replytoLabel")),
			0,
			row,
			1,
			1,
			1,
			GridBagConstraints.NORTHEAST,
			0.0,
			1.0);
		replyToField = new TextField(40);
		replyToField.setEditable(true);
		// The reply-to address defaults to NetFileUtil.replyToAddress and falls back to the From
		// address when that is empty.
		if (!NetFileUtil.replyToAddress.equals("")) {
			replyToField.setText(NetFileUtil.replyToAddress);
		} else {
			replyToField.setText(NetFileUtil.fromAddress);
		}
		NetFileUtil.addGridComponent(
			this,
			replyToField,
			1,
			row,
			1,
			1,
			1,
			GridBagConstraints.WEST,
			1.0,
			1.0);

		row++;
		NetFileUtil.addGridComponent(
			this,
			new Label((String) NetFileUtil.messages.get("bccLabel")),
			0,
			row,
			1,
			1,
			1,
			GridBagConstraints.NORTHEAST,
			0.0,
			1.0);
		bccField = new TextField(40);
		bccField.setEditable(true);
		NetFileUtil.addGridComponent(
			this,
			bccField,
			1,
			row,
			1,
			1,
			1,
			GridBagConstraints.WEST,
			1.0,
			1.0);

		row++;
		NetFileUtil.addGridComponent(
			this,
			new Label((String) NetFileUtil.messages.get("msgtxtLabel")),
			0,
			row,
			1,
			1,
			0,
			GridBagConstraints.NORTHEAST,
			0.0,
			1.0);
		messageArea = new TextArea(10, 50);
		messageArea.setEditable(true);
		// RELATIVE puts the message area in the column after its label. Because it gets no key
		// listener, Return in it stays an ordinary newline.
		NetFileUtil.addGridComponent(
			this,
			messageArea,
			GridBagConstraints.RELATIVE,
			row,
			1,
			1,
			1,
			GridBagConstraints.WEST,
			1.0,
			1.0);

		enterButton = new Button((String) NetFileUtil.messages.get("enter"));
		enterButton.setActionCommand("enter");
		enterButton.addActionListener(this);
		cancelButton = new Button((String) NetFileUtil.messages.get("cancel"));
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		panel = new Panel();
		panel.setLayout(new FlowLayout(FlowLayout.CENTER));
		panel.add(enterButton);
		panel.add(cancelButton);
		// A RELATIVE row places the button panel below the last row added so far.
		NetFileUtil.addGridComponent(
			this,
			panel,
			0,
			GridBagConstraints.RELATIVE,
			2,
			1,
			1,
			GridBagConstraints.CENTER,
			1.0,
			1.0);

		addKeyListeners();
	}

	/**
	 * The checks grow with the field's position. From checks only itself. To, Cc and Subject run
	 * the From check and, only if it passes, return the recipients check. Reply-To and Bcc run all
	 * three checks. Any other source returns true.
	 */
	private boolean validateField(Object obj) {
		TextField incomplete = (TextField) obj;
		if (incomplete == fromField) {
			return validateFrom();
		} else if (incomplete == toField) {
			if (validateFrom()) {
				return validateRecipients();
			}
		} else if (incomplete == ccField || incomplete == subjectField) {
			if (validateFrom()) {
				return validateRecipients();
			}
		} else if (incomplete == replyToField || incomplete == bccField) {
			return validateAll();
		}
		return true;
	}

	/**
	 * mails the files of the "*,"-separated list
	 */
	MailDialog(FileManagerFrame curs, RemoteFile info, String list) {
		// The caller supplies the file list. buildLayout must run before showWindow and before the
		// requestFocus call, because it creates fromField.
		super(curs);
		addFocusListener(this);
		setTitle((String) NetFileUtil.messages.get("mailMultiTitle"));
		file = info;
		owner = curs;
		fileNames = list;
		buildLayout();
		showWindow();
		addWindowListener(new WindowCloseAdapter(this));
		fromField.requestFocus();
	}

	/**
	 * this is the thread override
	 */
	public void run() {
		// This runs on the worker thread. The finally block restores the cursor and hides the
		// dialog whether mailFile returns normally or throws.
		try {
			file.mailFile(
				owner,
				fromField.getText(),
				toField.getText(),
				ccField.getText(),
				subjectField.getText(),
				replyToField.getText(),
				bccField.getText(),
				messageArea.getText(),
				fileNames);
		} catch (CodedException c) {
			owner.showWarning(c.toString());
		} finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			this.setVisible(false);
		}
	}

	/**
	 * common display code
	 */
	public void showWindow() {
		// pack replaces the 200x150 size with the preferred size of the layout. The location is
		// offset 100 pixels right and 20 pixels down from the owner's top-left corner.
		setSize(200, 150);
		Rectangle bounds = owner.getBounds();
		setLocation(bounds.x + 100, bounds.y + 20);
		pack();
		// This is reset on every show, so a dialog cancelled earlier and shown again reads as
		// confirmed until it is cancelled again.
		confirmed = true;
		this.setVisible(true);
	}

	private void advanceFocus(KeyEvent evt) {
		Object obj;
		Component next;
		obj = evt.getSource();
		// Focus moves only when the field passes validation; a failed check leaves focus where it
		// was, after the warning has been shown.
		if (validateField(obj)) {
			next = nextField(obj);
			next.requestFocus();
		}
	}

	private void addKeyListeners() {
		listenKeys(fromField);
		listenKeys(toField);
		listenKeys(ccField);
		listenKeys(subjectField);
		listenKeys(replyToField);
		listenKeys(bccField);
	}

	private boolean validateFrom() {
		if (isEmpty(fromField)) {
			owner.setViewState(1);
			owner.showWarning(
				(String) NetFileUtil.messages.get("warning42"));
			return false;
		} else {
			return true;
		}
	}

	private void listenKeys(Component comp) {
		comp.addKeyListener(new TypedKeyForwarder(this));
	}

	/**
	 * sends the mail on a separate thread
	 */
	private void startSending() {
		// Disabling Enter stops a second worker from being started while the first is still
		// sending; nothing in this dialog enables the button again.
		enterButton.setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		worker = new Thread(this, "maildialog");
		worker.start();
	}

	protected void sendIfValid() {
		if (validateAll()) {
			startSending();
		} else {
			return;
		}
	}

	private boolean validateAll() {
		// && stops at the first failing check, so only one warning and one view-state change
		// appear. For example, with both From and To empty, only the From warning is shown.
		if (validateFrom() && validateRecipients() && validateReplyTo()) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isEmpty(TextField curs) {
		// Only a zero-length text counts as empty, so a field that holds just spaces passes.
		if (curs.getText().length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public void cancelDialog() {
		confirmed = false;
		this.setVisible(false);
	}

	/**
	 * mails a single file
	 */
	MailDialog(FileManagerFrame curs, RemoteFile info) {
		// fileNames keeps its "" default here, which selects the single-file header in
		// buildLayout.
		super(curs);
		addFocusListener(this);
		setTitle((String) NetFileUtil.messages.get("mailTitle"));
		file = info;
		owner = curs;
		buildLayout();
		showWindow();
		addWindowListener(new WindowCloseAdapter(this));
		fromField.requestFocus();
	}

	/**
	 * the component that follows the given field
	 */
	private Component nextField(Object obj) {
		TextField incomplete = (TextField) obj;
		if (incomplete == fromField) {
			return toField;
		} else if (incomplete == toField) {
			return ccField;
		} else if (incomplete == ccField) {
			return subjectField;
		} else if (incomplete == subjectField) {
			return replyToField;
		} else if (incomplete == replyToField) {
			return bccField;
		} else if (incomplete == bccField) {
			return messageArea;
		} else {
			// This null is returned only for sources outside the six single-line fields, and those
			// fields are the only ones given a key listener.
			return null;
		}
	}

	private boolean validateRecipients() {
		if (isEmpty(toField)) {
			// When To is empty, two warnings are shown one after the other: this literal text
			// first, then the localized warning32 message after the view state changes.
			owner.showWarning("Enter mail recipient(s).");
			owner.setViewState(2);

			owner.showWarning(
				(String) NetFileUtil.messages.get("warning32"));
			return false;
		} else {
			return true;
		}
	}

}
