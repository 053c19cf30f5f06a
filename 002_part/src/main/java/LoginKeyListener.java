import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

// Forwards typed keys to the new-folder dialog
final class LoginKeyListener extends KeyAdapter {
	private final NewFolderDialog dialog;

	/**
	 * From KeyListener interface
	 */
	public void keyTyped(KeyEvent evt) {
		dialog.handleKeyPress(evt);
	}

	/**
	 * The dialog is fixed at construction, and every typed key goes to it.
	 */
	LoginKeyListener(NewFolderDialog curs) {
		dialog = curs;
	}

}
