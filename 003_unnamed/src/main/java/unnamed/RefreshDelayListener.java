/*
 * Applies the refresh interval typed into the owner's field: a whole number of at least one second
 * becomes MemoryPanel.refreshSeconds and the refreshTimer's delay in milliseconds.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class RefreshDelayListener implements ActionListener {
	private final MemoryPanel owner;

	public RefreshDelayListener(MemoryPanel owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event) {
		String intervalString = owner.intervalField.getText();
		int intervalValue = 0;

		try {
			intervalValue = Integer.parseInt(intervalString);

			if (intervalValue < 1) {
				throw new NumberFormatException();
			}

		} catch (NumberFormatException exception) {
			// Non-numbers and values below 1 restore the field to the current interval and leave
			// the timer untouched.
			owner.intervalField.setText(Integer.toString(MemoryPanel.refreshSeconds));
			intervalValue = 0;
		}

		// e.g. "5" sets a 5000 ms delay; the timer is stopped and restarted around the change.
		if (intervalValue != 0) {
			MemoryPanel.refreshSeconds = intervalValue;
			owner.refreshTimer.stop();
			owner.refreshTimer.setDelay(intervalValue * 1000);
			owner.refreshTimer.start();
		}

		owner.intervalField.setEnabled(false);
		owner.intervalField.setEnabled(true);
	}
}
