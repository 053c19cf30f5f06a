/*
 * Dialog for editing the signature text held by a PreferencesDialog. It preloads the text area
 * with the current signature. OK validates the text and stores it back into the preferences
 * dialog's signature field only if it passes. Cancel or closing the window discards edits. In
 * every case close brings the preferences dialog to the front and disposes this one.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.StringTokenizer;

class SignatureDialog extends Dialog implements ActionListener, WindowListener
{
	Button okButton, cancelButton;
	MailClient parentFrame;
	PreferencesDialog signatureWindow;
	TextArea textArea;

	SignatureDialog(MailClient parentFrame, PreferencesDialog signatureWindow)
	{
		super(parentFrame, NetMail.getString("esd.a"), false);
		this.parentFrame = parentFrame;
		this.signatureWindow = signatureWindow;
		// The area is 81 columns wide, one more than the 80-character line limit that checkText
		// enforces.
		textArea = new TextArea(6, 81);
		textArea.setFont(NetMail.monoFont);
		textArea.insert(signatureWindow.signature, 0);
		setLayout(new GridBagLayout());
		addWindowListener(this);
		Panel buttonPanel = new Panel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(okButton = new Button(NetMail.getString("ok")));
		okButton.addActionListener(this);
		buttonPanel.add(cancelButton = new Button(NetMail.getString("cancel")));
		cancelButton.addActionListener(this);
		NetMail.addToGrid(this, new Label(NetMail.getString("esd.b")), null, 
			0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		NetMail.addToGrid(this, textArea, null, 0, 1, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);	
		NetMail.addToGrid(this, buttonPanel, null, 0, 2, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		setLocation(100, 200);
		pack();		
		Dimension d = getSize();
		setSize(d.width, d.height + 20);
		setVisible(true);
	}

	public void windowClosing(WindowEvent e)
	{
		close();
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

	String checkText(String text)
	{
		// Lines are split on CR and LF. Consecutive separators produce no empty tokens, so blank
		// lines are neither counted nor length-checked.
		StringTokenizer st = new StringTokenizer( text, "\r\n" );		
		// More than 10 lines is rejected before any length check, so 11 short lines still fail.
		if ( st.countTokens() > 10 )
		{
			return NetMail.getString("esd.c");		
		}	
		while ( st.hasMoreTokens() )
		{
			// A line of 81 characters fails; exactly 80 passes.
			if ( st.nextToken().length() > 80 )
			{
				return NetMail.getString("esd.d");
			}	
		}
		// An empty string signals valid text, which actionPerformed tests for.
		return "";
	}

	public void windowDeactivated(WindowEvent e)
	{

	}

	public void windowIconified(WindowEvent e)
	{

	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == okButton)
		{
			String validStr = checkText( textArea.getText() );
			if ( !validStr.equals("") )
			{
				// On invalid text the message is shown and this dialog stays open with the text
				// intact.
				InfoDialog.open(parentFrame, validStr, this );
				return; 
			}	
			close();
			signatureWindow.signature = textArea.getText();
			return;
		}
		if (e.getSource() == cancelButton)
		{
			close();
			return;
		}
	}

	void close()
	{
		signatureWindow.toFront();
		dispose();
	}

	public void windowActivated(WindowEvent e)
	{

	}
}
