import com.meltatra.portalserver.netmail.protocol.MessagePart;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Non-modal list of a message's parts. OK or a double-click adds the chosen part as an attachment
 * in the owning compose frame.
 */
class PartPickerDialog extends Dialog implements WindowListener, ActionListener {
    ComposeFrame owner;
    private MessagePart[] parts;
    private List partList;
    private Button okButton, cancelButton;
    /**
     * PartPickerDialog constructor. The PartPickerDialog gives the
     * user a list of the parts of a message and allows the user to
     * select a part
     */
    PartPickerDialog(ComposeFrame o, MessagePart[] p) {
	super(o, NetMail.getString("sa.a"), false); // non-modal
	owner = o;
	parts = p;
    	setLayout(new GridBagLayout());
	setFont(NetMail.dialogFont);
	addWindowListener(this);
	
	partList = new List(5, false);
	partList.addActionListener(this);
	// List row i must stay parts[i], because actionPerformed indexes parts by the selected row;
	// the list must not be sorted or filtered.
	for (int i = 0; i < parts.length; i++) {
	    partList.addItem(NetMail.describePart(parts[i]));
	}
	
	// The spaces widen the label so the packed dialog is wider.
	NetMail.addToGrid(this, new Label(new StringBuffer().
				   append("                    ").
				   append(NetMail.getString("sa.b")).
				   append("                     ").toString()), 
	       null, 0, 0, 1, 1,
	       GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
	       1, 0);
	
	// The list spans grid rows 1 and 2 and takes all extra space; the buttons sit in row 3.
	NetMail.addToGrid(this, partList, null, 0, 1, 1, 2,
	       GridBagConstraints.BOTH, GridBagConstraints.CENTER, 
	       1, 1);

	Container c = new Panel();
	c.setLayout(new FlowLayout(FlowLayout.CENTER));
	okButton = new Button(NetMail.getString("ok"));
	okButton.addActionListener(this);
	c.add(okButton);
	cancelButton = new Button(NetMail.getString("cancel"));
	cancelButton.addActionListener(this);
	c.add(cancelButton);
	NetMail.addToGrid(this, c, null, 0, 3, 1, 1,
	       GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
	       1, 0);
 
	// Always opens at 150,150; no saved position is used.
	setLocation(150, 150);
	pack();
	setVisible(true);
    }

    /**
     * WindowClosing handler. Called when the user closes the Dialog.
     */
    public void windowClosing(WindowEvent e) {
	// Closing only hides the dialog and does not add any attachment.
	setVisible(false);
    }
    
    /**
     * WindowIconified handler. Called when the user iconifies the Dialog.
     */
    public void windowIconified(WindowEvent e) { }
    
    /**
     * WindowDeiconified handler. Called when the user deiconifies the Dialog.
     */
    public void windowDeiconified(WindowEvent e) { }
    
    /**
     * WindowActivated handler. Called when the Dialog becomes active.
     */
    public void windowActivated(WindowEvent e) { }
    
    /**
     * WindowDeactivated handler. Called when the Dialog is about
     * to become inactive.
     */
    public void windowDeactivated(WindowEvent e) { }
    
    /**
     * WindowOpened handler. Called when the Dialog is opened.
     */
    public void windowOpened(WindowEvent e) { }
    
    /**
     * WindowClosed handler. Called when the Dialog is closed.
     */
    public void windowClosed(WindowEvent e) { } 
    /**
     * Handles events from the buttons and the part list
     */
    public void actionPerformed(ActionEvent ae) {
	Object source = ae.getSource();
	
	if (source == cancelButton) {
	    setVisible(false);
	    return;
	}

	if (source == okButton || source == partList) {
	    int i = partList.getSelectedIndex();
	    // With nothing selected the dialog stays open and focus returns to the list.
	    if (i < 0) {
		partList.requestFocus();
		return;
	    }
	    owner.addAttachment(parts[i]);
	    setVisible(false);
	}
    }
}
