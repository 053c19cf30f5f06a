/*
 * Forwards each key-typed event from the components it is attached to on to the DeleteDialog given
 * at construction.
 */
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class ComposeKeyListener extends KeyAdapter {
	private final DeleteDialog dialog;

	ComposeKeyListener(DeleteDialog info) {
		dialog = info;
	}

	/**
	 * From KeyListener interface
	 */
	public void keyTyped(KeyEvent evt) {
		dialog.handleKeyTyped(evt);
	}

}
