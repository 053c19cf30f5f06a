/*
 * Builds a non-modal folder chooser for the mail client whose rows depend on the labels passed in:
 * a sorted folder list when listLabel is given, a text field when inputLabel is given, then OK and
 * Cancel. The numeric mode decides which folders the list hides and which owner operation OK runs.
 * Choosing a parent folder asks the account to list its children, and refresh repopulates the list
 * afterwards. The static lastSelected carries the chosen path from one dialog to the next, and
 * only list-only dialogs save their bounds, and only once construction has finished.
 */
import com.meltatra.portalserver.netmail.protocol.Account;
import com.meltatra.portalserver.netmail.protocol.Folder;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Vector;

class FolderPickerDialog extends Dialog
                         implements ActionListener, WindowListener {
    MailClient owner;
    List folderList;
    private TextField inputField;
    private Button okButton,cancelButton;
    Panel panel;

    /**
     * Picks the action run by actionPerformed: 0 open, 1 create, 2 rename, 3 delete, 4 move
     * messages, 5 copy messages; any other value just dismisses.
     */
    int mode; 
    /**
     * Becomes true when an input field is built; such dialogs keep their packed size instead of
     * the stored bounds, and they never save bounds.
     */
    boolean hasInput;
    String folderSeparator;
    static String lastSelected = null;  // folder path from last dialog, if any
    /**
     * Set only at the end of the constructor, so the layout passes from pack and setVisible do not
     * save bounds yet.
     */
    boolean ready = false;

    FolderPickerDialog(MailClient o, String title, String topLabel, 
		       String listLabel, String inputLabel, String okLabel,
		       int mode) {
	super(o, title, false); // non-modal
	
	hasInput = false;
	owner = o;
	this.mode = mode;
	// The separator is appended to parent folder names in the list and is later checked to tell
	// parents from ordinary folders.
	folderSeparator = owner.mail.session.primaryAccount.folderSeparator;
	setFont(NetMail.dialogFont);
	setLayout(new GridBagLayout());
	addWindowListener(this);
	
	int row = 0;
	panel = new Panel();
	panel.setLayout(new FlowLayout(FlowLayout.LEFT));
	
	// top label
	if (topLabel != null) {
	    NetMail.addToGrid(
		  this, new Label(topLabel), null, 0, row++, 1, 1,
		  GridBagConstraints.HORIZONTAL,
		  GridBagConstraints.CENTER, 1, 0);
	}
	
	// list label
	if (listLabel != null) {
	    // The trailing spaces widen the label, and with it the column the list gets after pack.
	    NetMail.addToGrid(
		  this, new Label(listLabel+"                                       "), null, 0, row++, 1, 1,
		  GridBagConstraints.HORIZONTAL,
		  GridBagConstraints.CENTER, 1, 0);
	    
	    // folder list
	    folderList = new List(10, false);
	    // A double-click in the list fires an action event, which actionPerformed handles like OK.
	    folderList.addActionListener(this);
	    populateFolders();	    
	    NetMail.addToGrid(this, folderList,
		  null, 0, row++, 1, 1,
		  GridBagConstraints.BOTH,
		  GridBagConstraints.CENTER, 1, 1);
	}

	// input label
	if (inputLabel != null) {
	    hasInput = true;
	    // A blank spacer row separates list and input only when both are present.
	    if (listLabel != null) {
		NetMail.addToGrid(this, new Label(""), null, 0, row++, 1, 1,
		      GridBagConstraints.HORIZONTAL,
		      GridBagConstraints.CENTER, 1, 0);
	    }
	    
	    NetMail.addToGrid(this, new Label(inputLabel),
		  null, 0, row++, 1, 1,
		  GridBagConstraints.HORIZONTAL,
		  GridBagConstraints.WEST, 1, 0);
	    // The read-only field shows the root prefix that enteredFolder puts in front of the typed
	    // name.
	    if (rootPrefix().length() > 0) {
		TextField tf = new TextField(rootPrefix() + " ");
		tf.setEditable(false);
		panel.add(tf);
	    }
	    inputField = new TextField(40);
	    panel.add(inputField);
	    NetMail.addToGrid(this, panel,
		  null, 0, row++, 1, 1,
		  GridBagConstraints.HORIZONTAL,
		  GridBagConstraints.CENTER, 1, 0);
	    inputField.requestFocus();
	}

	// OK and Cancel buttons
	okButton = new Button(okLabel);
	okButton.addActionListener(this);
	cancelButton = new Button(NetMail.getString("cancel"));
	cancelButton.addActionListener(this);
	// The input row panel is already in the grid, so the field is reused for the button row.
	panel = null;
	panel = new Panel();
	panel.setLayout(new FlowLayout(FlowLayout.CENTER));
	panel.add(okButton);
	panel.add(cancelButton);
	NetMail.addToGrid(this, panel,
	       null, 0, row++, 1, 1,
	       GridBagConstraints.HORIZONTAL,
	       GridBagConstraints.CENTER, 1, 0);

	// set bounds
	pack();
	Rectangle bounds = owner.mail.session.prefs.folderWinBounds;
	Rectangle nullRect = new Rectangle();
	// All-zero bounds mean nothing is stored yet, so a default position is used. Input dialogs
	// restore only the location because their size depends on the labels, and list-only dialogs
	// restore full bounds.
	if (bounds.equals(nullRect)) {
	  setLocation(150, 150);
	  setVisible(true); // show window to get a size
	} 
	else if (hasInput) {
    	    setLocation(bounds.getLocation());  // set x,y only (size varies)
	    setVisible(true);  
	} else {
    	    setBounds(bounds);  // set x,y,w,h
	    setVisible(true);  
  	    MailClient.measureWindowBorder(bounds, this);
 	}
	ready = true;
    }
    
    /**
     * Fills the folder list with the account's folders, sorted alphabetically.
     */
    private void populateFolders() {
	// The account's lock is held while its folder names are enumerated and looked up.
	synchronized (owner.mail.session.primaryAccount) {
	    Vector folderTable = new Vector();
	    String skipFolder = owner.folderPanel.getFolderName();
	    if (owner.mail.session.primaryAccount == null)
		return; // simple sanity check
	    // Items are removed from the end so that each removal leaves the remaining indices valid.
	    for (int i = folderList.getItemCount()-1; i >= 0; i--)
		folderList.remove(i);
	    
	    for (Enumeration e = owner.mail.session.primaryAccount.folderNames();
		 e.hasMoreElements();
		 ) {
		String folderName = (String) e.nextElement();
		Folder folder = owner.mail.session.primaryAccount.getFolder(folderName);
		// A parent gets a trailing separator, e.g. "Work" becomes "Work/" with "/", and that
		// suffix is how actionPerformed recognises parents.
		if (folder.isParent) folderName += folderSeparator;
		String uFolderName = folderName.toUpperCase();
		if (folder.isDeleted) continue;
		// The cases fall through: modes 2 and 3 hide INBOX (in any case) and the folder open in
		// the owner's folder panel, mode 4 hides only that open folder, and other modes hide
		// nothing.
		switch (mode) {
		case 2:
		case 3:
		    if (uFolderName.equals("INBOX")) continue; // leave out INBOX
		case 4:
		    if (folderName.equals(skipFolder)) continue; // don't show current as an option
		}
		
		// use insertion sort to alphabetize folder list
		int ip;
		// folderTable mirrors the list in upper case so the order ignores case; a name goes before
		// the first entry that is equal or greater, e.g. "beta" lands between "ALPHA" and "Gamma".
		for (ip = 0; ip < folderList.getItemCount(); ip++) {
		    if (uFolderName.compareTo((String) folderTable.elementAt(ip)) <= 0) {
			folderList.add(folderName, ip);
			folderTable.insertElementAt(uFolderName, ip);
			break;
		    }
		}
		// When no larger entry is found, the name is appended; this also covers the first folder
		// added to an empty list.
		if (ip >= folderList.getItemCount()) {
		    folderList.add(folderName);
		    folderTable.addElement(uFolderName);
		}
	    }
	    // Preselection needs an exact match, including the trailing separator on parents.
	    if (lastSelected != null) { // preselect last used folder
		for (int i = 0; i < folderList.getItemCount(); i++) {
		    if (lastSelected.equals((String) folderList.getItem(i))) {
			folderList.select(i);
			folderList.makeVisible(i);
			break;
		    }
		}
	    }
	}
    }

    /**
     * After construction, each layout pass of a list-only dialog records its current bounds with
     * the owner.
     */
    public void validate() {
	if (!hasInput && ready) owner.saveWindowBounds(this);
        super.validate();
    }

    /** 
     * Returns the selected folder, or null if the dialog has no folder list.
     */
    String selectedFolder() {
	if (folderList == null) return null;
	return folderList.getSelectedItem();
    }

    public void windowClosing(WindowEvent e) {
	dismiss(true);
    }
    public void windowIconified(WindowEvent e) { }
    public void windowDeiconified(WindowEvent e) { }
    public void windowActivated(WindowEvent e) { }
    public void windowDeactivated(WindowEvent e) { }
    public void windowOpened(WindowEvent e) { }
    public void windowClosed(WindowEvent e) { }
    
    /**
     * Returns the configured root plus the separator, e.g. "Mail/" for root "Mail" and separator
     * "/", or an empty string when no root is set.
     */
    public String rootPrefix() {
	String s = owner.mail.session.prefs.rootFolder;
	if (s == null || s.length() == 0) return "";
	return s + owner.mail.session.primaryAccount.folderSeparator;
    }

    /**
     * With no input field the result is an empty string, even when a root is configured; otherwise
     * spaces around the typed name are trimmed.
     */
    String enteredFolder() {
	if (inputField == null) return "";
	return rootPrefix() + inputField.getText().trim();
    }

    /**
     * Rebuilds the list and shows it again after actionPerformed hid it to expand a parent; it
     * needs a folder list.
     */
    void refresh() {
	populateFolders();
	folderList.setVisible(true);
	Dimension d = getSize();
	// change the size a little so the layout is redone
	setSize(d.width+5,d.height+1); 
    }

    public void actionPerformed(ActionEvent ae) {
	Object o = ae.getSource();
	if (o == cancelButton) {
	    dismiss(true); // canceled
	    return;
	}
	if (o == okButton || o == folderList || o == inputField) {
	    // Having no selected row counts as no selection, and so does a row of three spaces; in
	    // both cases focus goes back to the list.
	    if (folderList != null && (folderList.getSelectedIndex() < 0 || folderList.getSelectedItem().equals("   "))) {
		folderList.requestFocus();
		return;
	    }
	    // OK with an empty input field is refused, while a double-click in the list skips this
	    // check.
	    if (inputField != null && (o == okButton || o == inputField) && 
		inputField.getText().length() == 0) {
		inputField.requestFocus();
		return;
	    }
	    if (folderList != null && folderList.getSelectedIndex() >= 0) {
		// if folder is a parent, list its subfolders
		int sel = folderList.getSelectedIndex();
		String selection = (String) folderList.getSelectedItem();
		// A parent chosen by double-click, or with OK in mode 0, is expanded rather than picked:
		// its children are requested and the parent row is removed. In any other mode, choosing a
		// parent shows an error and cancels.
		if (selection.endsWith(folderSeparator) &&
		    (o == folderList || (mode == 0))) {
		    if (owner.isConnected()) {
			// Drops the single trailing separator character, e.g. "Work/" becomes "Work".
			String folderPath = selection.substring(0, selection.length() - 1); // don't include separator in name
			Account larkFolder = owner.mail.session.primaryAccount;
			Folder folder = larkFolder.getFolder(folderPath);
			larkFolder.list(owner.mail,folder,false);
			owner.mail.startRequest();
			// remove the selected item so they can't select it again
			folderList.setVisible(false);
			folderList.remove(sel);
		    }
		    else {
			owner.showError(NetMail.getString("fd.a"));
			dismiss(true); // canceled
		    }
		    return;
		} else if (selection.endsWith(folderSeparator)) {
		    owner.showError(NetMail.getString("fd.b"));
		    dismiss(true); // canceled
		    return;
		}
	    }
	    switch (mode) {
	    case 0:
		owner.openFolder(selectedFolder());
		break;
	    case 1:
		owner.createFolder(enteredFolder());
		break;
	    case 2:
		owner.renameFolder(selectedFolder(), enteredFolder());
		break;
	    case 3:
		owner.deleteFolder(selectedFolder());
		break;
	    case 4:
		owner.moveMessagesTo(selectedFolder());
		break;
	    case 5:
		owner.copyMessagesTo(selectedFolder());
		break;
	    }
	    dismiss(false); // successfully handled
	}
    }

    // 
    // dismiss dialog
    // @param wasCancelled set true if dismissed by clicking Cancel button
    //                     or closing the window
    //
    void dismiss(boolean wasCancelled) {
	// Records the list selection for the next dialog; a successful rename then overrides it with
	// the new path so the renamed folder is found next time.
	if (folderList != null && folderList.getSelectedIndex() >= 0) {
	    lastSelected = folderList.getSelectedItem(); // keep track of selected folder
	}
	if (!wasCancelled && mode == 2) {
	    lastSelected = enteredFolder(); // use entered path next time
	}
	// Bounds are saved on close as well, matching the rule in validate.
	if (!hasInput && ready) {
	    owner.saveWindowBounds(this);
	}
	setVisible(false);
	owner.repaint();  // repaint the owner on close
    }
}
