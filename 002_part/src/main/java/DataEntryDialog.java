/*
 * Collects one to three text values, plus host encoding and system choices for the add-machine
 * function, and runs the requested operation on a worker thread. Each constructor calls initFields
 * to store the frame, handler, directory view and function, then calls buildLayout, which creates
 * the components and shows the dialog. OK or a typed line ending calls submit. submit trims the
 * values and reshows the dialog with a prompt while a required field is empty; otherwise it starts
 * the worker. run picks the call by comparing function with localized message texts, reports a
 * CodedException as a warning, then disposes the dialog.
 */
import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

/*
 Dialog for entering up to three values and running the requested function.
 */
class DataEntryDialog extends Dialog implements ActionListener,
						FocusListener, ItemListener, Runnable {
// Method issued to create the dialog
String function;
/**
 * Directory listing given to the constructor. After a CodedException in run, a non-null listing is
 * put back with frame.setDirectory.
 */
DirectoryView dataSource;
// A list directory to restore in case of error (can be null)
FileManagerFrame frame;
// The parent
RemoteRegistrar handler;
// The handler of the action
Thread worker;
// The worker thread

// First field components below:
TextField nameField;
// The first value
Label promptLabel;
// The static prompt
Button okButton;
// The OK button
Button cancelButton;
// The Cancel button
String nameValue = "";
// The first value
boolean noEmpty;
// Third field can be empty

// Second field components below:
TextField pathField;
// The second field
TextField secondField;
// The third field
boolean multiInput;
// Signals second field can be empty
Label pathLabel;
// label of the second field
Label secondLabel;
// label of the third field
String pathValue = "";
// The second field data
String lastValue = "";
// The third field data
boolean multiFile;

boolean connected;
Label systemLabel;
// For add server operation, show choice of system
Choice systemChoice;
// To select host operating system
String systemType = "autodetect";
// System setting used for add server connection
Label systemLabelTwo;
// For add server operation, host encoding
Choice encodingChoice;
// To select host encoding
String encoding = "ISO-8859-1";
// encoding used for add server connection
Hashtable options;
// the table translating encoding labels to charset names

DataEntryDialog(FileManagerFrame frame, String promptStr, String
				firstField, String firstData, boolean editable1, boolean masked1,
				 RemoteRegistrar controller, DirectoryView refresh,
				 				String function) {
	super(frame);
	// Every constructor passes editable1 and masked1 as the compress and connectOpt arguments of
	// initFields, so multiFile and connected copy the first field's flags.
	initFields(frame, controller, refresh, function, editable1, masked1);
	// Null second and third names leave pathLabel and secondLabel null, which submit and run read
	// as a one-field form.
	buildLayout(promptStr, firstField, firstData, editable1, masked1,
			 null, null, false, false, null, null, false, false);
	addWindowListener( new WindowCloseAdapter(this) );

	nameField.requestFocus();
}
/*
 Initialization of components common to all constructors. Load component
 values from initial data.
 */
private void initFields(FileManagerFrame frame, RemoteRegistrar	controller,
					 DirectoryView refresh, String function, boolean compress,
					 								boolean	connectOpt) {

	addFocusListener(this);
	setTitle(NetFileUtil.portalName+" "+NetFileUtil.productName);
	this.handler = controller;
	this.frame = frame;
	dataSource = refresh;
	this.function = function;
	multiFile = compress;
	connected = connectOpt;
}

/*
 Initialization code common to all constructors. Builds component
 hierarchy.
 */
private void buildLayout(String promptStr, String firstField,
									String firstData, boolean editable1,
									boolean masked1, String secondName,
									String secondValue, boolean editable2,
									boolean masked2, String thirdField,
									String thirdValue, boolean editable3,
									boolean masked3) {

	setLayout(new GridBagLayout());

	addNotify();
	promptLabel = new Label(promptStr);
	NetFileUtil.addGridComponent(this, promptLabel, 0, 0, 2, 1,
			 1, GridBagConstraints.EAST, 1.0, 1.0);

	// Row 0 holds the prompt and row 1 the first field. gridY grows only when a row is added, so
	// the buttons sit right under the last row. On the add-machine form with two fields, rows 1
	// and 2 hold text, row 3 the encoding, row 4 the system and row 5 the buttons.
	int gridY = 1;
	nameField = new TextField(20);
	nameField.setText(firstData);
	nameField.setEditable(editable1);
	if (masked1)
		nameField.setEchoChar('*');
	addKeyHandler(nameField);

	NetFileUtil.addGridComponent(this, new Label(firstField), 0, gridY, 1, 1,
			 			 0, GridBagConstraints.WEST, 0.0, 0.0);
	NetFileUtil.addGridComponent(this, nameField, 1, gridY, 1, 1,
			 1, GridBagConstraints.WEST, 1.0, 1.0);
	gridY++;
	// Without a second name, pathField stays null; submit skips its check by testing pathLabel.
	if (secondName != null) {
		pathLabel = new Label(secondName);
		NetFileUtil.addGridComponent(this, pathLabel, 0, gridY, 1, 1,
							 		0, GridBagConstraints.WEST, 0.0, 0.0);
		pathField = new TextField(30);
		pathField.setText(secondValue);
		NetFileUtil.addGridComponent(this, pathField, 1, gridY++, 1, 1,
					 				1, GridBagConstraints.WEST, 1.0, 1.0);
		if (masked2)
			pathField.setEchoChar('*');
		pathField.setText(secondValue);
		pathField.setEditable(editable2);
		pathField.addFocusListener(this);
		addKeyHandler(pathField);
	}
	if (thirdField != null) {
		secondLabel = new Label(thirdField);
		NetFileUtil.addGridComponent(this, secondLabel, 0, gridY, 1, 1,
									 0, GridBagConstraints.WEST, 0.0, 0.0);
		secondField = new TextField(20);
		secondField.setText(thirdValue);
		NetFileUtil.addGridComponent(this, secondField, 1, gridY++, 1, 1,
									 1, GridBagConstraints.WEST, 1.0, 1.0);
		if (masked3)
			secondField.setEchoChar('*');
		secondField.addFocusListener(this);
		addKeyHandler(secondField);
	}

	// The extra choices appear only when function equals the localized add-machine text, the same
	// test run uses to pick loadLocation.
	if (function.equals((String) NetFileUtil.messages.get("addmachfunc") )) {
		// Host Encoding List
		systemLabelTwo = new Label((String) NetFileUtil.messages.get(
						"systemencoding"));
		NetFileUtil.addGridComponent(this, systemLabelTwo, 0, gridY, 1, 1,
			 				 			 0, GridBagConstraints.WEST, 0.0, 0.0);
		encodingChoice = new Choice();
		options = new Hashtable(20);
		// The table is read in triples of message key, label suffix and charset name. Stopping
		// below length minus 2 keeps i+2 in range: a length of 9 gives i = 0, 3, 6, and any one or
		// two trailing entries are ignored.
		for (int i=0; i<NetFileUtil.charsetNames.length-2; i=i+3) {
			String tmp = (String) NetFileUtil.messages.get(
							NetFileUtil.charsetNames[i]);
			tmp = tmp+NetFileUtil.charsetNames[i+1];
			encodingChoice.add(tmp);
			// options maps each shown label back to its charset name, which itemStateChanged
			// stores in encoding.
			options.put(tmp, NetFileUtil.charsetNames[i+2]);
		}

		NetFileUtil.addGridComponent(this, encodingChoice, 1, gridY++, 1, 1,
			 			 1, GridBagConstraints.WEST, 1.0, 1.0);
		encodingChoice.addItemListener(this);
		encodingChoice.addFocusListener(this);

		// system label and List
		systemLabel = new Label((String) NetFileUtil.messages.get("systypeLabel"));
		NetFileUtil.addGridComponent(this, systemLabel, 0, gridY, 1, 1,
			 				 			 0, GridBagConstraints.WEST, 0.0, 0.0);
		// systemType receives the selected label text itself, not a code; until the user picks an
		// entry it keeps its "autodetect" default.
		systemChoice = new Choice();
		systemChoice.add( (String) NetFileUtil.messages.get("auto"));
		systemChoice.add( (String) NetFileUtil.messages.get("ftp"));
		systemChoice.add( (String) NetFileUtil.messages.get("win"));
		systemChoice.add( (String) NetFileUtil.messages.get("netware"));
		systemChoice.add( (String) NetFileUtil.messages.get("nfs"));
		NetFileUtil.addGridComponent(this, systemChoice, 1, gridY++, 1, 1,
			 			 1, GridBagConstraints.WEST, 1.0, 1.0);
		systemChoice.addItemListener(this);
		systemChoice.addFocusListener(this);

	}

	// Layout OK and CANCEL buttons and panel
	okButton = new Button((String) NetFileUtil.messages.get("enter"));
	okButton.setActionCommand("enter");
	okButton.addActionListener(this);
	okButton.addFocusListener(this);
	addKeyHandler(okButton);
	cancelButton = new Button((String) NetFileUtil.messages.get("cancel"));
	cancelButton.setActionCommand("cancel");
	cancelButton.addActionListener(this);
	cancelButton.addFocusListener(this);

	Container buttonPanel = new Panel();
	buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER) );
	buttonPanel.add(okButton);
	buttonPanel.add(cancelButton);
	NetFileUtil.addGridComponent(this, buttonPanel, 0, gridY++, 2, 1, 1,
										 GridBagConstraints.CENTER, 1.0, 1.0);


	// Get component focus
	nameField.addFocusListener(this);
	nameField.requestFocus();

	// The dialog becomes visible here, so each constructor adds its window listener and requests
	// focus after the dialog is shown.
	showDialog();
}

/*
 Set the prompt value on the main dialog, to restore after a reset.
 */
public void setPrompt(String value) {
	// submit calls this with the prompt1 text when it reshows the dialog for an empty field.
	promptLabel.setText(value);
}

/*
 Constructor for three-field text forms whose second field is always
 editable.
 */
DataEntryDialog(FileManagerFrame frame, String promptStr, String
				firstField, String firstValue, boolean editable1, boolean masked1,
				 String secondField, String secondValue, boolean masked2,
				 String thirdField, String thirdValue, boolean editable3,
				 boolean masked3, RemoteRegistrar controller,
				 DirectoryView dataDisplay, String function) {
	super(frame);
	initFields(frame, controller, dataDisplay, function, editable1, masked1);
	// A masked second field makes multiInput true, which lets submit accept that field empty.
	multiInput = masked2;
	buildLayout(promptStr, firstField, firstValue, editable1, masked1,
			 secondField, secondValue, true, masked2, thirdField,
			 thirdValue, editable3, masked3);
	addWindowListener( new WindowCloseAdapter(this) );
	nameField.requestFocus();
}

/*
 Constructor for two-field text forms whose second field starts empty.
 */
DataEntryDialog(FileManagerFrame frame, String promptStr, String
				firstField, String firstValue, boolean editable1, boolean masked1,
				 String secondField, boolean masked2, RemoteRegistrar controller,
				 DirectoryView dataDisplay, String function) {
	super(frame);
	initFields(frame, controller, dataDisplay, function, editable1, masked1);
	multiInput = masked2;
	buildLayout(promptStr, firstField, firstValue, editable1, masked1,
			 secondField, null, true, masked2, null, null, false, false);
	addWindowListener( new WindowCloseAdapter(this) );
	nameField.requestFocus();
}

/*
 Constructor for two-field text forms.
 */
DataEntryDialog(FileManagerFrame frame, String promptStr, String
				firstField, String firstValue, boolean editable1, boolean masked1,
				 String secondField, String secondValue, boolean editable2,
				 boolean masked2, RemoteRegistrar controller, DirectoryView		
				 dataDisplay, String function) {
	super(frame);

	initFields(frame, controller, dataDisplay, function, editable1, masked1);
	multiInput = masked2;
	buildLayout(promptStr, firstField, firstValue, editable1, masked1,
			 secondField, secondValue, editable2, masked2, null, null,
			 false, false);
	addWindowListener( new WindowCloseAdapter(this) );
	nameField.requestFocus();
}

/*
 Constructor for three-field text forms.
 */
DataEntryDialog(FileManagerFrame frame, String promptStr, String
				firstField, String firstValue, boolean editable1, boolean masked1,
				 String secondField, String secondValue, boolean editable2,
				 boolean masked2, String thirdField, String thirdValue,
				 boolean editable3, boolean masked3, RemoteRegistrar controller,
				 DirectoryView dataDisplay, String function) {
	super(frame);
	initFields(frame, controller, dataDisplay, function, editable1, masked1);
	multiInput = masked2;

	buildLayout(promptStr, firstField, firstValue, editable1, masked1,
			 secondField, secondValue, editable2, masked2, thirdField,
			 thirdValue, editable3, masked3);
	addWindowListener( new WindowCloseAdapter(this) );
	nameField.requestFocus();
}

/*
 Constructor for three-field text forms whose masked third field may be
 left empty; second and third fields are always editable.
 */
DataEntryDialog(FileManagerFrame frame, String promptStr, String
				firstField, String firstValue, boolean editable1, boolean masked1,
				 String secondField, String secondValue, boolean editable2,
				 boolean masked2, String thirdField, String thirdValue,
				 boolean masked3, RemoteRegistrar controller,
				 DirectoryView dataDisplay, String function) {
	super(frame);
	initFields(frame, controller, dataDisplay, function, editable1, masked1);
	// Here noEmpty, not multiInput, takes the masked flag. A masked third field may stay empty,
	// while the second field stays required unless the function is add-machine.
	noEmpty = masked3;
	buildLayout(promptStr, firstField, firstValue, editable1, masked1,
			 secondField, secondValue, true, masked2, thirdField,
			 thirdValue, true, masked3);
	addWindowListener( new WindowCloseAdapter(this) );
	nameField.requestFocus();
}

/*
 Like show but also repositions.
 */
public void showDialog() {
	setSize(200, 150);
	Rectangle dim = frame.getBounds();
	setLocation(dim.x+100, dim.y+20);
	// pack replaces the 200 by 150 size with the preferred size. The frame's bounds only place the
	// dialog 100 pixels right of and 20 below the frame's corner.
	pack();
	setVisible(true);
}
/*
 Handler for Choice events.
 */
public void itemStateChanged( ItemEvent ev ) {
	// Source equality decides which value changes. encoding gets the charset name looked up in
	// options, never the label itself.
	if (ev.getSource().equals(systemChoice))
		systemType = (String) ev.getItem();
	else if (ev.getSource().equals(encodingChoice))
		encoding = (String) options.get(ev.getItem());
	else {
		System.out.println("none selected...");
	}
}

/*
 Called upon Ok or Cancel button press.
 */
public void actionPerformed(ActionEvent ev) {
	String action;
	action = ev.getActionCommand();
	if (action.equals("enter")) {
		submit();
	}
	if (action.equals("cancel")) {
	  hideDialog();
	}
}

public void hideDialog() {
	setVisible(false);
}

private void confirmKey(KeyEvent ev) {
	submit();
}

protected void submit() {
	// The dialog hides before validation. Each failed check shows it again, swaps in the prompt1
	// text, focuses the empty field and returns without starting a worker.
	hideDialog();
	nameValue = nameField.getText();
	nameValue = nameValue.trim();
	if (pathLabel != null) {
		pathValue = pathField.getText();
		pathValue = pathValue.trim();
	}
	if (secondLabel != null) {
		lastValue = secondField.getText();
		lastValue = lastValue.trim();
	}
	// Checks run in field order, so only the first empty required field is reported. The first
	// value is always required.
	if (nameValue.length() == 0) {
		 // name is empty
		 setVisible(true);
		 setPrompt((String) NetFileUtil.messages.get("prompt1"));
		 nameField.requestFocus();
		 return;
	}
	// The second value may be empty when multiInput is set, or on the add-machine form, where an
	// empty path is passed on to loadLocation.
	if ((pathLabel != null) && (pathValue.length() == 0) && (!multiInput) &&
				 				  !function.equals((String) NetFileUtil.messages.get(
									  "addmachfunc") )) {
		 // second value is empty
		 setVisible(true);
		 setPrompt((String) NetFileUtil.messages.get("prompt1"));
		 pathField.requestFocus();
		 return;
	}
	// The third value may be empty only when noEmpty is set, and only the last constructor sets
	// it.
	if ((secondLabel != null) && (lastValue.length() == 0) && (!noEmpty)) {
		 // third value is empty
		 setVisible(true);
		 setPrompt((String) NetFileUtil.messages.get("prompt1"));
		 secondField.requestFocus();
		 return;
	}
		 
	setVisible(false);
	// The wait cursor goes on the frame because the dialog is now hidden; run resets it at its
	// end.
	frame.setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
	worker = new Thread(this, "datadialog");
	worker.start();
}

/*
 Handle focus events by requesting focus for the component that gained it;
 a non-editable name field passes the focus on to the second field.
 */
public void focusGained(FocusEvent ev) {
	// Sources not tested here, such as the third field and the choices, get no extra focus
	// request.
	Object item = ev.getSource();
	if (item == nameField) {
		if (!nameField.isEditable())
			pathField.requestFocus();
		else
			nameField.requestFocus();
	}
	if (item == pathField) {
		pathField.requestFocus();
	}
	if (item == okButton) {
		okButton.requestFocus();
	}
	if (item == cancelButton) {
		cancelButton.requestFocus();
	}
}


/**
 * When no function text matches, run falls back on handler.register. With one field the value goes
 * as the fourth argument; with two fields, name and path go as the third and fourth; with three
 * fields, all values are sent.
 */
public void run() {
	frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	try {
		if (function.equals( (String) NetFileUtil.messages.get(
								"pcsharefunc") )) {
			NetworkMachine machine = (NetworkMachine) handler;
			// The handler must be a NetworkMachine here. With three fields, the third value goes
			// before the second in the mountShare call.
			if ((pathLabel == null) && (secondLabel == null))
				machine.mountShare(nameValue, null, null, frame);
			else if (secondLabel == null)
				machine.mountShare(nameValue, pathValue, null, frame);
			else
				machine.mountShare(nameValue, lastValue, pathValue, frame);
		} else if (function.equals( (String) NetFileUtil.messages.get(
								"addmachfunc") )) {
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			LocationManager loc = (LocationManager) handler;
			String host = nameValue;
			String path = pathValue;
			// If getLocation already returns a session for this host, warning11 is shown and
			// nothing is loaded.
			Object session = loc.getLocation(host);
			if (session != null) {
				frame.setCursor(Cursor.getPredefinedCursor(
								Cursor.DEFAULT_CURSOR));
				frame.showWarning((String)
								 NetFileUtil.messages.get("warning11"));	
			} else {
				try {
					// Loads with the chosen system label and charset name. A ConnectionException
					// becomes warning12, and the cursor is reset on both outcomes.
					loc.loadLocation(host, path, systemType,
									encoding, true);
					frame.setCursor(Cursor.getPredefinedCursor(
								 Cursor.DEFAULT_CURSOR));
				} catch (ConnectionException e) {
					frame.setCursor(Cursor.getPredefinedCursor(
								 Cursor.DEFAULT_CURSOR));
					frame.showWarning((String)
								 NetFileUtil.messages.get("warning12"));	
				}
			}
	    } else if (function.equals( (String) NetFileUtil.messages.get(
								"searchfunc") ) ||
								 function.equals( (String) NetFileUtil.messages.get(
								"createdirfunc") )  ||
								 function.equals( (String) NetFileUtil.messages.get(
								"uploadfunc") ) ) {
			// These three functions pass the two values as the third and fourth arguments with
			// false as the last flag, then tell the frame which dialog closed.
			handler.register(frame, null, nameValue, pathValue, false);
			frame.onDialogClosed(function);
		} else if (function.equals( (String) NetFileUtil.messages.get(
					"nwmapfunc") )) {
			((NetworkMachine)handler).mapNetwareUser(frame, nameValue, pathValue);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} else if ((pathField == null) && (secondField == null))
			handler.register(frame, null, null, nameValue, true);
		else if (secondField == null)
			handler.register(frame, null, nameValue, pathValue, true);
		else {
		   // This literal is compared as is, unlike the localized texts above. For it the handler
		   // must be a VmsSession, and only the second and third values are sent.
		   if (function.equals("VMSUSERPASS"))
				((VmsSession)handler).setCredentials(frame, pathValue,
								lastValue, true);
		   else
				handler.register(frame, nameValue, pathValue, lastValue, true);
		}
	}
	catch (CodedException e) {
		// restore original listing
		 if (dataSource != null)
			  frame.setDirectory(dataSource);
		 // After any saved listing is restored, the cursor is reset and the exception's text is
		 // shown as a warning.
		 frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		 frame.showWarning(e.toString());
	}
	// Reached after success or after a CodedException, so the dialog is disposed either way. Other
	// exception types leave run before these lines.
	frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	setEnabled(false);
	dispose();
}

public void focusLost(FocusEvent ev) {
}

private void addKeyHandler(Component item) {
	// EnterKeyListener sends each typed key to handleKey.
	item.addKeyListener( new EnterKeyListener(this) );
}
/*
 Handle "enter" key events, used as the same as the OK button is events.
 */
final void handleKey(KeyEvent ev) {
	// Characters 10 and 13, newline and carriage return, both confirm the form like OK.
	int LINEFEED = 10;
	int RETURN = 13;
	char key = ev.getKeyChar();
	if ((key == LINEFEED) || (key == RETURN))
		confirmKey(ev);
}
}
