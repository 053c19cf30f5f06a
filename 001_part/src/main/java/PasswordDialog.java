/*
 * Asks for a password in a non-modal dialog that also shows the server name, user name and cache
 * path from NetMail as read-only fields. The mode given at construction shapes it: modes 2 and 3
 * add a confirmation field, modes 1 and 3 add an option button. OK or Enter runs submit, which
 * either shows the dialog again with an error or passes the password to onPasswordEntered, while
 * Cancel and closing the window call cancelPending. The constructor shows the dialog at once, and
 * resetAndShow clears the fields for another attempt.
 */
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

class PasswordDialog extends Dialog implements
         ActionListener, WindowListener, KeyListener {

     TextField passwordField;
    /**
     * Only 1, 2 and 3 change behaviour: 2 and 3 need a matching confirmation, 1 makes the option
     * button reinitialize NetMail and 3 makes it exit; any other value gives a plain prompt.
     */
    int mode;
    NetMail netMail;    
    Button optionButton;
      Button cancelButton;
    TextField secondInfoField;
    Button okButton;
    TextField thirdInfoField;
    TextField firstInfoField;
    Label messageLabel;
    TextField confirmField;



    
    public void windowClosed( WindowEvent event ) {
    }


    public void windowOpened( WindowEvent event ) {
    }


    public void windowIconified( WindowEvent event ) {
    }


    public void windowDeiconified( WindowEvent event ) {
    }


    public void windowDeactivated( WindowEvent event ) {
    }

    public void keyPressed( KeyEvent event ) {
    }
      

    /**
     * Enter released on the cancel button cancels; on any other component this listener is
     * attached to, including the option button, it submits.
     */
    public void keyReleased( KeyEvent event ) {
	char keyChar = event.getKeyChar();
	if( keyChar == KeyEvent.VK_ENTER ) {
	    if( event.getSource() == cancelButton ) {
		hideDialog();
		netMail.cancelPending();
	    } else {
		submit();
	    }
	}
    }

    public void keyTyped( KeyEvent event )  {
    }

    /**
     * Unlike the cancel button, which only hides the dialog, closing the window also disposes it.
     */
    public void windowClosing( WindowEvent event ) {
	hideDialog();
	netMail.cancelPending();
	dispose();
    }


    public void hideDialog() {
	setVisible(false);
    }


    /**
     * The option button exists only in modes 1 and 3, so its branch runs only there.
     */
    public void actionPerformed( ActionEvent event ) {
	Object source = event.getSource();
	if( source == okButton ) {
	    submit();
	} else if( source == cancelButton ) {
	    hideDialog();
	    netMail.cancelPending();
	} else if( source == optionButton ) {
	    hideDialog();
	    if( mode == 1 ) {
		netMail.reinitialize();
	    } else if( mode == 3 ) {
		netMail.exit(false);
	    }
	}
    }
 
    
    /**
     * Both fields are emptied each time, so a retry never starts with the previous entry.
     */
    public void resetAndShow() {
    	passwordField.setText("");
    	confirmField.setText("");
    	pack();
    	setVisible(true);
    	passwordField.requestFocus();
    }

     PasswordDialog( Frame owner, int mode, NetMail netMail ) {

	super( owner, false );
	this.netMail = netMail;
	this.mode = mode;
	addWindowListener(this);
	this.setTitle(NetMail.getString("pwd.a"));
	setLayout(new GridBagLayout());
	setFont(NetMail.labelFont);

	messageLabel = new Label( NetMail.getString("pwd.b")); 
 	NetMail.addToGrid( this, messageLabel, null, 0, 0,
			   2, 1, GridBagConstraints.BOTH,
			   GridBagConstraints.EAST,
			   1.0, 1.0 );

	int y = 1;
	firstInfoField = new TextField(20);
	firstInfoField.setText(this.netMail.imapServerName);
	firstInfoField.setEditable(false);
	NetMail.addToGrid( this, new Label( NetMail.getString("pwd.b")), null, 0, y,
			   1, 1, GridBagConstraints.NONE,
			   GridBagConstraints.WEST,
			   0.0, 0.0 );
	NetMail.addToGrid( this, firstInfoField, null, 1, y++,
			   1, 1, GridBagConstraints.BOTH,
			   GridBagConstraints.WEST,
			   1.0, 1.0 );

	NetMail.addToGrid( this, new Label( NetMail.getString("pwd.c")), null, 0, y,
			   1, 1, GridBagConstraints.NONE,
			   GridBagConstraints.WEST,
			   0.0, 0.0 );
	secondInfoField = new TextField(30);
	secondInfoField.setText(this.netMail.imapUserName);
	secondInfoField.setEditable(false);
	NetMail.addToGrid( this, secondInfoField, null, 1, y++,
			   1, 1, GridBagConstraints.BOTH,
			   GridBagConstraints.WEST,
			   1.0, 1.0 );

	thirdInfoField = new TextField(30);
	thirdInfoField.setEditable(false);
	NetMail.addToGrid( this, new Label( NetMail.getString("pwd.d")), null, 0, y,
			   1, 1, GridBagConstraints.NONE,
			   GridBagConstraints.WEST,
			   0.0, 0.0 );
	NetMail.addToGrid( this, thirdInfoField, null, 1, y++,
			   1, 1, GridBagConstraints.BOTH,
			   GridBagConstraints.WEST,
			   1.0, 1.0 );
       thirdInfoField.setText(this.netMail.cachePath); 


	NetMail.addToGrid( this, new Label( NetMail.getString("pwd.e")), null, 0, y,
			   1, 1, GridBagConstraints.NONE,
			   GridBagConstraints.WEST,
			   0.0, 0.0 );
	passwordField = new TextField(30);
	NetMail.addToGrid( this, passwordField, null, 1, y++,
			   1, 1, GridBagConstraints.BOTH,
			   GridBagConstraints.WEST,
			   1.0, 1.0 );
	passwordField.setEchoChar( '*' );
	passwordField.setText( "" );
	passwordField.addKeyListener( this );

	// Always created so resetAndShow and submit can use it, but laid out and listened to only in
	// modes 2 and 3.
	confirmField = new TextField(30);
	if( mode == 2 || mode == 3 ) {
	    NetMail.addToGrid( this, new Label( NetMail.getString("pwd.f")), null, 0, y,
			       1, 1, GridBagConstraints.NONE,
			       GridBagConstraints.WEST,
			       0.0, 0.0 );
	    NetMail.addToGrid( this, confirmField, null, 1, y++,
		1, 1, GridBagConstraints.BOTH,
		GridBagConstraints.WEST,
		1.0, 1.0 );
 
	    confirmField.setEchoChar( '*' );
	    confirmField.setText( "" );
	    confirmField.addKeyListener( this );
	}

            okButton = new Button( NetMail.getString("ok"));
            okButton.addActionListener(this);
            okButton.addKeyListener(this);

            cancelButton = new Button( NetMail.getString("cancel"));
            cancelButton.addActionListener(this);
            cancelButton.addKeyListener(this);
	    Container buttonPanel = new Panel();
 	    buttonPanel.setLayout( new FlowLayout(FlowLayout.CENTER) );
	    buttonPanel.add( okButton );
	    buttonPanel.add( cancelButton );

	    // Extra button: mode 1 offers reinitializing, mode 3 exiting; see actionPerformed.
	    if( mode == 1 )
	    {
		optionButton = new Button( NetMail.getString("pwd.g"));
		optionButton.addActionListener(this);
		optionButton.addKeyListener(this);
		buttonPanel.add( optionButton );
	    } else if( mode == 3)
	    {

		optionButton = new Button( NetMail.getString("pwd.h"));	 	
		optionButton.addActionListener(this);
		optionButton.addKeyListener(this);
		buttonPanel.add( optionButton );
	    }
	    NetMail.addToGrid( this, buttonPanel, null, 0, y++,
		2, 1, GridBagConstraints.BOTH,
		GridBagConstraints.CENTER,
		1.0, 1.0 );
 
	// The dialog sits 150 pixels right of and 100 below the owner's corner; a preferred size of 90
	// by 120 is raised to 200 by 150.
	Rectangle parentBounds = owner.getBounds();
	Dimension pref = getPreferredSize();
	if (pref.width < 100) {
	    pref.width = 200;
	}
	if (pref.height < 150) {
	    pref.height = 150;
	}
	setBounds(parentBounds.x + 150,
		  parentBounds.y + 100,
		  pref.width, pref.height);

	validate();

	resetAndShow();
    }


    public void windowActivated( WindowEvent event ) {
    }

    
    public void setMessage( String stringMessage ) {
	messageLabel.setText( stringMessage );
    }

    /**
     * The dialog is hidden first and shown again only on error. An empty password sets the message
     * and refocuses the field; in modes 2 and 3 a mismatch also clears both fields. Only a
     * non-empty, matching password reaches onPasswordEntered.
     */
    protected void submit() {
        hideDialog();
        if (passwordField.getText().length() == 0) {
                show();
                this.setMessage(NetMail.getString("pwd.i"));
                this.passwordField.requestFocus();
        } else {
            if (mode == 2 || mode == 3) {
                if (! passwordField.getText().equals(confirmField.getText())) {
                //PASSWORD MISMATCH
                    show();
                    this.setMessage(NetMail.getString("pwd.j"));
                    passwordField.setText("");
                    confirmField.setText("");
                    passwordField.requestFocus();
                    return;
                }
            } 
            
            netMail.onPasswordEntered(passwordField.getText());
        }
    }

}
