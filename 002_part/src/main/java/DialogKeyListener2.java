import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

// Forwards typed keys to the dialog
final class DialogKeyListener2 extends KeyAdapter {
	private final WarningDialog dialog;

	/**
	 * From KeyListener interface
	 */
	public void keyTyped(KeyEvent evt) {
		// Every typed key is passed on unfiltered.
		dialog.handleKeyEvent(evt);
	}

	DialogKeyListener2(WarningDialog d) {
		dialog = d;
	}
}
