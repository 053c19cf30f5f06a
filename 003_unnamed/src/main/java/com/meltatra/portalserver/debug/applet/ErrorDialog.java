/*
 * Shows a modal error message with an OK button, owned by a new frame made just for it. The
 * constructor builds the layout, places the dialog and shows it; since the dialog is modal, show
 * does not return until the dialog is closed. The OK button listener and the window-closing
 * listener both call onWindowClose, which hides and disposes the dialog.
 */
package com.meltatra.portalserver.debug.applet;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;

public class ErrorDialog extends Dialog {

    private Label messageLabel;
    Button       okButton;
    private Panel buttonPanel;
    
    final void closeDialog() {
        // Close windows and release resources
        setVisible(false);
        dispose();
    }

    public ErrorDialog(String message) {
        // The true flag makes the dialog modal, and a fresh Frame is created because the dialog
        // needs an owner.
        super(new Frame(), true);
                
        build(message);
        
        // Position the dialog
        setLocation(360,240);

        this.show();
    }

    private void build(String message) {
        buttonPanel  = new Panel();
        messageLabel = new Label();
        okButton     = new Button();
        
        setLayout(new GridBagLayout());
        setTitle("NetFile Error Dialog");
        // Close the dialog when its window is closed
        addWindowListener(new DialogCloseListener(this));
        buttonPanel.setLayout(new GridBagLayout());
        messageLabel.setText(message);
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = 0;
        labelConstraints.insets      = new Insets(3,0,4,0);
        labelConstraints.weightx     = 1.0;
        labelConstraints.weighty     = 1.0;
        // The label sits in row 0 and the button in row 1 of the inner grid; the label's weights
        // let it take any spare space.
        buttonPanel.add(messageLabel, labelConstraints);
        
        okButton.setLabel("OK");
        GridBagConstraints buttonConstraints = new GridBagConstraints();
        buttonConstraints.gridx      = 0;
        buttonConstraints.gridy      = 1;
        buttonConstraints.insets     = new Insets(4,0,3,0);

        okButton.addActionListener(new OkButtonListener(this));
        okButton.addKeyListener(new DialogKeyListener(this));
        okButton.requestFocus();
        buttonPanel.add(okButton, buttonConstraints);
        
        // The inner panel is added with default constraints, and pack sizes the dialog to fit the
        // message text.
        add(buttonPanel, new GridBagConstraints());
        pack();
    }

    // Event handler for the Ok button and for closing the dialog window
    final void onWindowClose(AWTEvent e) {
        // Release elements
        setVisible(false);
        dispose();
    }
}
