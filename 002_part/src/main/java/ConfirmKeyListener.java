import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

// Forwards typed keys to the dialog
final class ConfirmKeyListener extends KeyAdapter {
	private final CompressDialog dialog;

	/**
	 * From KeyListener interface
	 */
	public void keyTyped(KeyEvent evt) {
		// Every typed key is passed on unfiltered.
		dialog.handleKey(evt);
	}

	ConfirmKeyListener(CompressDialog d) {
		dialog = d;
	}
}
