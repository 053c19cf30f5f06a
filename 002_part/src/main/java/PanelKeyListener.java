import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

// Forwards typed keys to the info dialog
final class PanelKeyListener extends KeyAdapter {
	private final InfoDialog dialog;

	/**
	 * From KeyListener interface
	 */
	public void keyTyped(KeyEvent evt) {
		dialog.handleKeyPress(evt);
	}

	/**
	 * Only typed keys reach the dialog; KeyAdapter leaves press and release empty.
	 */
	PanelKeyListener(InfoDialog info) {
		dialog = info;
	}
}
