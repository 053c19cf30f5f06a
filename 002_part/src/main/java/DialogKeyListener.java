import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

// Forwards typed keys to the dialog
final class DialogKeyListener extends KeyAdapter {
	private final MachineConfirmDialog dialog;

	/**
	 * From KeyListener interface
	 */
	public void keyTyped(KeyEvent evt) {
		// Every typed key is passed on unfiltered.
		dialog.handleEnterKey(evt);
	}

	DialogKeyListener(MachineConfirmDialog d) {
		dialog = d;
	}
}
