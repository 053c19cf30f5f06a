/*
 * Closes the error dialog when the user closes its window, by passing the closing event to the
 * dialog's own close handler.
 */
package com.meltatra.portalserver.debug.applet;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class DialogCloseListener extends WindowAdapter {
        private final ErrorDialog dialog;

        public void windowClosing(WindowEvent e) {
            dialog.onWindowClose(e);
        }

        DialogCloseListener(ErrorDialog dialog) {
            this.dialog = dialog;
        }
    }
