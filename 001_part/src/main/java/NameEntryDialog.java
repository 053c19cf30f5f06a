/*
 * Shows a non-modal dialog that asks for a name and hands an accepted name to a FolderNames
 * callback. Pressing OK, or Enter in the field, calls submitName. It rejects a name that is empty,
 * already held by the callback, or contains a quote, parenthesis, comma, semicolon or space. A
 * rejection shows an InfoDialog and leaves this dialog open. Cancel and window closing only hide
 * the dialog, so reset can show it again with an empty field.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * This dialog displays a prompt for the user to type in a
 * name, like a new folder name or new label name.
 * It requires a callback object to validate the entered name.
 */
class NameEntryDialog extends Dialog implements WindowListener, ActionListener
{
    Button okButton, cancelButton;
    TextField nameField;
    Label promptLabel;
    MailClient app;

    /**
     * Callback object.  Used to validate user input, and takes
     * the name when the user clicks ok on a valid name.
     */
    FolderNames validator;

    /**
     * Checks run in order, and only the first failure sets the message. For example, "a b" that
     * the callback lacks passes the empty and duplicate checks, then fails on the space.
     */
    void submitName()
    {
	String n = nameField.getText();
	String error = "";

	if (n.equals("")) {
	    error = NetMail.getString("nped.c");
	} else if (validator.containsEntry(n)) {
	    error = NetMail.getString("nped.d");
	} else if ((n.indexOf('\'') >= 0) ||
		   (n.indexOf('\"') >= 0) ||
		   (n.indexOf('(') >= 0) ||
		   (n.indexOf(',') >= 0) ||
		   (n.indexOf(';') >= 0) ||
		   (n.indexOf(' ') >= 0) ||
		   (n.indexOf(')') >= 0)) {

	    error = NetMail.getString("nped.e");
	}

	// An empty error string means every check passed.
	if (error.length() == 0) {
	    // The dialog is hidden before the callback receives the name.
	    this.setVisible(false);
	    validator.addEntry(n);
	} else {
	    InfoDialog.open(app, error, this);
	}
    }

    /**
     * The dialog is hidden, not disposed, so the same instance can be shown again by reset.
     */
    public void windowClosing(WindowEvent e)
    {
	this.setVisible(false);
    }

    public void windowClosed(WindowEvent e)
    {

    }

    public void windowDeiconified(WindowEvent e)
    {

    }

    public void windowOpened(WindowEvent e)
    {

    }

    public void windowDeactivated(WindowEvent e)
    {

    }

    public void windowIconified(WindowEvent e)
    {

    }

    NameEntryDialog(MailClient parent, FolderNames validator)
    {
	// The false argument makes the dialog non-modal, so the constructor returns once it is shown.
	super(parent, NetMail.getString("nped.a"), false);
	this.app = parent;
	this.validator = validator;
	addWindowListener(this);

	nameField = new TextField(20);
	nameField.addActionListener(this);

	promptLabel = new Label(NetMail.getString("nped.b"));

	setLayout(new GridBagLayout());

	Panel p = new Panel();
	p.setLayout(new FlowLayout(FlowLayout.CENTER));

	okButton = new Button(NetMail.getString("ok"));
	okButton.addActionListener(this);
	p.add(okButton);

	cancelButton = new Button(NetMail.getString("cancel"));
	cancelButton.addActionListener(this);
	p.add(cancelButton);

	NetMail.addToGrid(this, promptLabel, null, 0, 0, 1, 1,
			       GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
			       1.0, 0.0);

	NetMail.addToGrid(this, nameField, null, 0, 1, 1, 1,
			       GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
			       1.0, 0.0);

	NetMail.addToGrid(this, p, null, 0, 2, 1, 1,
			       GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
			       1.0, 0.0);

	// pack sizes the dialog to its preferred size at this fixed position.
	this.setLocation(250,250);
	this.pack();
	this.getSize();

	this.setVisible(true);
	nameField.requestFocus();
    }

    public void actionPerformed(ActionEvent evt)
    {
	if (evt.getSource() == okButton) {
	    submitName();
	} else if (evt.getSource() == cancelButton) {
	    this.setVisible(false);
	} else if (evt.getSource() == nameField) {
	    // Enter in the text field submits just like OK.
	    submitName();
	}
    }

    /**
     * Each call clears the field and adds 20 pixels to the current height before showing the
     * dialog, so the height grows with every reset.
     */
    void reset()
    {
	nameField.setText("");
	Dimension d = this.getSize();
	this.setSize(d.width, d.height + 20);
	this.setVisible(true);
	nameField.requestFocus();
    }

    public void windowActivated(WindowEvent e)
    {

    }
}
