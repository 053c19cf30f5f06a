/*
 * Shows one row per debug log category, fetched with loadData("getDebugLogLevels"), each with a
 * combo box of the five levels. Rows are sorted by category name, and each combo has its own
 * LogLevelListener that pushes changes to the server and updates values.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import com.meltatra.portalserver.debug.applet.StatsPanel;

public class LogLevelPanel extends StatsPanel {
	/**
	 * Combo indices are positions in this array, so its order is what indexOfLevel and the
	 * listener's revert depend on.
	 */
	private static final String[] levels = new String[] { "off", "error",
			"warning", "message", "on" };

	/**
	 * Returns 0, the "off" entry, for any level not in the list, e.g. "debug".
	 */
	static int indexOfLevel(String level) {
		for (int i = 0; i < levels.length; i++) {
			if (level.equals(levels[i])) {
				return i;
			}
		}
		return 0;
	}

	public LogLevelPanel(DebugTreeNode node) {
		super(node);

		loadData("getDebugLogLevels");

		// If loading gave no values, the panel stays empty.
		if (values != null) {
			setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(2, 2, 2, 2);

			int y = 0;
			for (Iterator iterator = (new TreeSet(values.keySet()))
					.iterator(); iterator.hasNext(); y++) {

				String category = (String) iterator.next();
				String level = (String) values.get(category);
				int selectedIndex = indexOfLevel(level);

				JLabel categoryLabel = new JLabel(category + ":");
				JComboBox levelBox = new JComboBox(levels);
				levelBox.setSelectedIndex(selectedIndex);
				levelBox.addActionListener(new LogLevelListener(this, category));

				gbc.gridx = 0;
				gbc.gridy = y;
				gbc.anchor = GridBagConstraints.EAST;
				add(categoryLabel, gbc);

				gbc.gridx = 1;
				gbc.anchor = GridBagConstraints.WEST;
				add(levelBox, gbc);
			}
		}
	}

	public JComponent asComponent() {
		// The panel itself is the scroll pane's view, sized to defaultSize.
		JScrollPane scroll = new JScrollPane(this);
		scroll.setPreferredSize(defaultSize);
		return scroll;
	}
}
