/*
 * Key listener tied to one ErrorDialog when it is built: Enter or Escape passes the key event to
 * that dialog's onWindowClose, and every other key is ignored.
 */
package com.meltatra.portalserver.debug.applet;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Closes the dialog when Enter or Escape is pressed.
 */
final class DialogKeyListener extends KeyAdapter {
        private final ErrorDialog dialog;

        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dialog.onWindowClose(e);
            }
        }

        DialogKeyListener(ErrorDialog dialog) {
            this.dialog = dialog;
        }
    }
