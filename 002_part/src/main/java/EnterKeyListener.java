import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/*
 KeyListener used in the "enter" Dialog.
 */
final class EnterKeyListener extends KeyAdapter {
	private final DataEntryDialog dialog;

	EnterKeyListener(DataEntryDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * React to "enter" key by submitting the dialog.
	 */
	@Override
    public void keyTyped(KeyEvent event) {
		// The dialog filters for line feed or return itself, so other keys have no effect here.
		dialog.handleKey(event);
	}
}
