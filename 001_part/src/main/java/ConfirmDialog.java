/*
 * A modal yes/no dialog: the constructor lays out the question text above a centred OK and Cancel
 * button pair and places the dialog offset from the parent frame. The caller shows it and then
 * reads isConfirmed. Each way of leaving it sets the confirmed flag, hides the dialog and disposes
 * it. Those ways are OK, Cancel and the window's close box.
 */
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

class ConfirmDialog extends Dialog implements ActionListener, WindowListener {
    ConfirmDialog (Frame parent, String question)
    {
	// Passing true makes the dialog modal, so showing it blocks the caller until one of the
	// handlers below hides it.
	super (parent, true);
	setTitle (NetMail.getString ("ysd.a"));
	setFont (NetMail.labelFont);
	setLayout (new GridBagLayout ());
	addWindowListener (this);
	
	input = new TextCanvas (question);
	// Each row++ takes the next grid row: the question goes in row 0 and the buttons in row 1,
	// which leaves row at 2 for getMinimumSize.
	NetMail.addToGrid (this, input, new Insets (5, 2, 4, 2),
			   0, row++, 1, 1, 1, GridBagConstraints.EAST, 1.0,1.0);
     
	okButton = new Button (NetMail.getString ("ysd.b"));
	okButton.addActionListener (this);
	cancelButton = new Button (NetMail.getString ("ysd.c"));
	cancelButton.addActionListener (this);
      
	Container p = new Panel();
	p.setLayout (new FlowLayout (FlowLayout.CENTER));
	p.add (okButton);
	p.add (cancelButton);
	NetMail.addToGrid(this, p, null,
			  0, row++, 2, 1, 1, GridBagConstraints.CENTER, 1.0,1.0);
      
	pack();
	Rectangle pos = parent.getBounds();
	setLocation (pos.x + 150, pos.y + 100);
    }
    
    public void windowOpened (WindowEvent evt) {}
    public void windowClosing (WindowEvent evt)
    {
	// Closing the window counts as a refusal, the same as Cancel.
	confirmed = false;
	setVisible (false);
	dispose();
    }
    public void windowClosed (WindowEvent evt) {}
    public void windowDeiconified (WindowEvent evt) {}
    public void windowActivated (WindowEvent evt) {}
    public void windowDeactivated (WindowEvent evt) {}
    
    public void windowIconified (WindowEvent evt) {}
    
    public Dimension getMinimumSize()
    {
	// With the two rows placed by the constructor this gives 350 by 100.
	return new Dimension (350, row * 50);
    }
    
    public boolean isConfirmed() { return confirmed; }

    
    public void actionPerformed (ActionEvent evt)
    {
	// The flag is set before the dialog is hidden, so it is already final when the blocked caller
	// resumes.
	if (evt.getSource() == okButton)
	    confirmed = true;
	if (evt.getSource() == cancelButton)
	    confirmed = false;
	setVisible (false);
	dispose();
    }
    
    
    private TextCanvas input;
    private Button okButton, cancelButton;
    private int row = 0;
    private boolean confirmed = false;
}
