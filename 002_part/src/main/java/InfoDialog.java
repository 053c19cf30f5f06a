/*
 * Non-modal message dialog for the file manager frame that shows a read-only text message above a
 * centred confirm button. It makes itself visible as soon as it is built. The button and the Enter
 * key, through handleKeyPress, both hide it, and the shown flag records whether it is up.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

class InfoDialog extends Dialog implements ActionListener {

    FileManagerFrame owner;

    //the message display area
    TextArea messageArea;

    Button okButton;

    /**
     * 1 while showDialog has made the dialog visible, and 0 after hideDialog.
     */
    int shown = 0;

    InfoDialog(FileManagerFrame frame, Object message) {
        // false makes the dialog non-modal, so the constructor returns right after showing it.
        super(frame, false);
		
        owner = frame;
        setTitle((String)NetFileUtil.messages.get("infoTitle"));
	    setLayout(new GridBagLayout());
        // Creates the native peer before the components are added.
        addNotify();
        int y = 0;

        // Only a String message gets a text area; for any other object the dialog holds just the
        // button, which still goes in row 1.
        if (message instanceof String) {
            messageArea = new TextArea((String)message);
			messageArea.setEditable(false);
			System.out.println("Color is ... " + NetFileUtil.parseColor((String)NetFileUtil.messages.get("infoBg"),Color.white));
			// The background comes from the infoBg message, with white passed to parseColor as the
			// fallback.
			messageArea.setBackground(NetFileUtil.parseColor((String)NetFileUtil.messages.get("infoBg"),Color.white));
			NetFileUtil.addGridComponent(this, messageArea, 0, y, 2, 1, 1,
						   GridBagConstraints.EAST,
						   1.0, 1.0);
        } 
		y++; 
		
		okButton = new Button((String)NetFileUtil.messages.get("enter"));
	    okButton.addActionListener(this);
			
        okButton.addKeyListener(new PanelKeyListener(this));
        Container buttonHolder = new Panel(); //use a flow layout for the buttons
        buttonHolder.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttonHolder.add(okButton);
        NetFileUtil.addGridComponent(this, buttonHolder, 0, y++, 2, 1, 1,
                                        GridBagConstraints.CENTER, 1.0, 1.0);

        // showDialog packs afterwards, so this size is replaced by the preferred size of the
        // contents.
        setLocation(150, 150);
        setSize(200, 150);
        addWindowListener(new WindowCloseAdapter(this)); 
		showDialog();        
    }

    
    public void actionPerformed(ActionEvent e) {
    	hideDialog();
    }

    private void hideDialog() {
	    shown = 0;
	    setVisible(false);
    }

    synchronized void showDialog() {
		shown = 1;
		pack();
		setVisible(true);
		okButton.requestFocus();
    }

    final void handleKeyPress(KeyEvent e) {
	    final int enter = KeyEvent.VK_ENTER;
	    final int returnKey = 13;
	    char k = e.getKeyChar();
	    // VK_ENTER is the newline char 10 and 13 is carriage return, so either character from the
	    // Enter key hides the dialog.
	    if (k == enter || k == returnKey) {
		    hideDialog();
	    }
    }

}
