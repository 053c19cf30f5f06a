/*
 * Calls selectNode on the given panel when a newline or carriage return is typed, so Enter selects
 * the node.
 */
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class NewlineKeyListener extends KeyAdapter {
	ShareBrowserPanel anchor;
	private final ShareBrowserPanel window;

	public void keyTyped(KeyEvent event) {
		char key = event.getKeyChar();
		if (key == '\n' ||
			key == '\r' ) {
			window.selectNode();
		}
	}

	NewlineKeyListener(ShareBrowserPanel window, ShareBrowserPanel anchor) {
		this.window = window;
		this.anchor = anchor;
	}
}
