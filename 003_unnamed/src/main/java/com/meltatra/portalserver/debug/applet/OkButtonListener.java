/*
 * Closes the error dialog when its OK button is pressed, routing the action event into the
 * dialog's shared close handler.
 */
package com.meltatra.portalserver.debug.applet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkButtonListener implements ActionListener {
        private final ErrorDialog dialog;

        public void actionPerformed(ActionEvent e) {
            dialog.onWindowClose(e);
        }
    
        OkButtonListener(ErrorDialog dialog) {
            this.dialog = dialog;
        }
    }
