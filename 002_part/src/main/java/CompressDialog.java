/*
 * Asks the user to confirm compressing one remote file, or several files under a given name, and
 * runs the compression on a separate thread. Each constructor stores the RemoteFile and frame,
 * builds a label with OK and Cancel buttons, and shows the dialog at once. The OK button and
 * handleKey both call startCompress, which starts a worker running run. The worker calls
 * compressFile with the stored fileName, refreshes the frame's view, and closes the dialog through
 * cancel, which hides it and hands disposal to the frame.
 */
import java.awt.Button;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

/*
 Dialog for Compress events.
 */
class CompressDialog extends Dialog implements Runnable, ActionListener,
														FocusListener  {
/**
 * Stays empty for a single file. buildLayout uses the empty value to show the file's full path,
 * and run passes the value unchanged to compressFile.
 */
String fileName = "";
Thread worker;
// The worker thread
FileManagerFrame frame;
// The static prompt
Label messageLabel;
Button okButton;
// The Cancel button
Button cancelButton;
RemoteFile compressor;

/*
 Called upon Ok or Cancel button press.
 */
public void actionPerformed(ActionEvent ev) {
	String action;
	action = ev.getActionCommand();
	if (action.equals("enter")) {
		startCompress();
	}
	if (action.equals("cancel")) {
	  cancel();
	}
}

/**
 * Single-file form: fileName keeps its empty default, so the label names the file's path. frame
 * must be set before buildLayout and showDialog run, because showDialog reads the frame's bounds.
 */
CompressDialog(FileManagerFrame frame, RemoteFile file) {
	super(frame);
	addFocusListener(this);
	setTitle((String) NetFileUtil.messages.get("compressTitle"));
	compressor = file;
	this.frame = frame;
	buildLayout();
	addWindowListener( new WindowCloseAdapter(this) );
	showDialog();
}

/*
 Constructor for multiple file compress.
 */
CompressDialog(FileManagerFrame frame, RemoteFile file, String fileName) {
	super(frame);
	addFocusListener(this);
	setTitle((String) NetFileUtil.messages.get("compressMultiTitle"));
	// Set before buildLayout, which picks the multi-file label when fileName is not empty.
	this.fileName = fileName;
	compressor = file;
	this.frame = frame;
	buildLayout();
	addWindowListener( new WindowCloseAdapter(this) );
	showDialog();
}

public void run() {
	try {
		compressor.compressFile(frame, fileName);
		frame.refreshView();
		cancel();
	}
	finally {
		// Runs even if compressFile throws, so the wait cursor is cleared and the dialog closes
		// either way. Called from this thread, cancel skips the interrupt because worker is the
		// current thread.
		setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
		cancel();
	}
}

private void addKeyHandler(Component item) {
	item.addKeyListener( new ConfirmKeyListener(this) );
}

/*
 Handle "enter" key. There is no field to confirm so react identically to OK.
 */
private void onEnter(KeyEvent ev) {
	startCompress();
}

/*
 Handle focus events.
 */
public void focusLost(FocusEvent ev) {
}

public void focusGained(FocusEvent ev) {
	Object item = ev.getSource();
	if (item == okButton) {
		okButton.requestFocus();
	}
	if (item == cancelButton) {
		cancelButton.requestFocus();
	}
}

/*
 Handler for KeyEvent events.
 */
final void handleKey(KeyEvent ev) {
	int LINEFEED = 10;
	int RETURN = 13;
	char key = ev.getKeyChar();
	if ((key == LINEFEED) || (key == RETURN))
		onEnter(ev);
}

protected void startCompress() {
	 // Disabling OK stops a second button press from starting another worker while this one runs.
	 okButton.setEnabled(false);
	 setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
	 worker = new Thread(this, "compressfiledialog");
	 worker.start();
}

/*
 Like show but also repositions.
 */
public void showDialog() {
	// pack replaces this size with the components' preferred size, so only the placement comes
	// from here: 100 pixels right of and 20 below the frame's corner.
	setSize(200, 150);
	Rectangle dim = frame.getBounds();
	setLocation(dim.x+100, dim.y+20);
	pack();
	setVisible(true);
	okButton.requestFocus();
}

private void buildLayout() {
	setLayout( new GridBagLayout() );
	addNotify();

	int gridY, gridX = 0;
	gridY = gridX;
	if (fileName.equals(""))
		messageLabel = new Label(
				(String) NetFileUtil.messages.get("compressLabel")+
				 						compressor.getFullPath());

	else
		messageLabel = new Label(
			(String) NetFileUtil.messages.get("compressMultiLabel"));

	NetFileUtil.addGridComponent(this, messageLabel, gridX, gridY++, 2, 1,
							1, GridBagConstraints.EAST, 0.0, 1.0);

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
	NetFileUtil.addGridComponent(this, buttonPanel, 0, -1, 2, 1, 1,
				 GridBagConstraints.CENTER, 1.0, 1.0);
}

protected void cancel() {
	// The worker is interrupted so the compression can wind down on its own.
	if ( (worker != null) && (worker.isAlive()) && worker != Thread.currentThread() ) {
		worker.interrupt();
		worker = null;
	}
	setVisible(false);
	frame.disposeCompressDialog();
}

}
