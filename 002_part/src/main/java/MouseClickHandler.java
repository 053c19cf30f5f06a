/*
 * Updates the ShareBrowserPanel's buttons and the frame's menu items to suit the selected object
 * each time a list item is clicked. Directories and VmsSession objects enable the buttons and tree
 * items, a NetworkMachine enables the machine items, and other selections disable them. A
 * NullPointerException in the block is ignored.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseClickHandler extends MouseAdapter {
	ShareBrowserPanel window;
	FileManagerFrame frame;

	MouseClickHandler(ShareBrowserPanel window, FileManagerFrame frame) {
		this.window = window;
		this.frame = frame;
	}

	public void mouseClicked(MouseEvent ev) {
		try {
			DirectoryView loc = (DirectoryView)
					 ((ListItemView) ev.getSource()).getObject();
			RemoteRegistrar obj = window.getSelectedObject();
			if ((obj == null) || (obj instanceof LocationManager)) {
				window.disableButtons();
				frame.disableTreeMenuItems();
				frame.addShareItem.setEnabled(false);
				frame.removeMachineItem.setEnabled(false);
				frame.hostDataItem.setEnabled(false);
				frame.disableOptionalItems();
			}
			if ((obj instanceof RemoteDirectory) || (obj instanceof VmsSession)) {
				window.enableButtons();
				frame.enableTreeMenuItems();
				frame.addShareItem.setEnabled(false);
				frame.hostDataItem.setEnabled(false);
				frame.disableOptionalItems();
			} else {
				window.disableButtons();
				frame.disableTreeMenuItems();
			}
			// This check must come last. For a NetworkMachine the preceding else has already
			// disabled the tree items, and this block then enables its add-share, remove and
			// host-data items.
			if (obj instanceof NetworkMachine) {
				window.disableButtons();
				frame.disableTreeMenuItems();
				frame.addShareItem.setEnabled(true);
				frame.removeMachineItem.setEnabled(true);
				frame.hostDataItem.setEnabled(true);
				frame.enableOptionalItems();
			}
		} catch (NullPointerException e) {
		}
	}

}
