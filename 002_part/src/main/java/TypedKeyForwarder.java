/*
 * Passes each typed key event to handleKey of the MailDialog given to its constructor.
 */
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class TypedKeyForwarder extends KeyAdapter {
	private final MailDialog controller;

	TypedKeyForwarder(MailDialog controller) {
		this.controller = controller;
	}

	@Override
    public void keyTyped(KeyEvent event) {
		controller.handleKey(event);
	}
}
