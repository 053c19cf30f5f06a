/*
 * Handles a change in one category's log-level combo box: it sends
 * "setDebugLogLevels?<key>=<level>" through the panel's openDataStream and treats a first reply
 * line containing OK as success, then records the new level in the panel's values. On failure it
 * reports it and puts the combo back to the level last stored for the key.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JComboBox;

import com.meltatra.portalserver.debug.applet.DebugUtil;

public class LogLevelListener implements ActionListener {
	String key;

	private void closeQuietly(BufferedReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
	}

	private String buildRequestUrl(String level) {
		StringBuffer buffer = new StringBuffer("setDebugLogLevels?");
		buffer.append(key);
		buffer.append("=");
		buffer.append(level);
		return buffer.toString();
	}

	private boolean sendLogLevel(String level) {
		boolean ok = false;

		InputStream stream = null;
		BufferedReader reader = null;
		try {
			stream = panel.openDataStream(buildRequestUrl(level));
			reader = new BufferedReader(new InputStreamReader(stream));

			String line = reader.readLine();

			if (line != null && line.indexOf("OK") != -1) {
				ok = true;
			}
		} catch (Exception ioe) {
			DebugUtil.showError("logChangeException", ioe);
		}
		// The reader is closed first; the stream is closed separately because the reader is never
		// created if openDataStream fails.
		closeQuietly(reader);
		panel.closeQuietly(stream);
		return ok;
	}
	private final LogLevelPanel panel;

	public void actionPerformed(ActionEvent evt) {
		JComboBox comboBox = (JComboBox) evt.getSource();
		String level = (String) comboBox.getSelectedItem();
		if (sendLogLevel(level)) {
			panel.getValues().put(key, level);
			DebugUtil.showMessage("LogChangeOK", key + "="
					+ level);
		} else {
			DebugUtil.showMessage("LogChangeFailed", key
					+ "=" + level);
			// Reverts to the stored level; an unknown stored level maps to index 0.
			int index = LogLevelPanel.indexOfLevel((String) panel.getValues().get(key));
			comboBox.setSelectedIndex(index);
		}
	}

	public LogLevelListener(LogLevelPanel store, String key) {
		panel = store;
		this.key = key;
	}
}
