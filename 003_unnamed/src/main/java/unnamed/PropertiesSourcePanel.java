/*
 * Shows one source of properties as sorted key and value rows, with radio buttons to switch
 * between System, Platform and Ldap. Selecting a button stores its action command in the static
 * propertiesSource, reloads through loadData("get" + source + "Properties"), e.g.
 * getLdapProperties, and replaces the scroll pane's view with a new table. Because the source is
 * static, a new panel opens on the source chosen last in any panel.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import com.meltatra.portalserver.debug.applet.DebugUtil;
import com.meltatra.portalserver.debug.applet.StatsPanel;

public class PropertiesSourcePanel extends StatsPanel implements ActionListener {
	/**
	 * Also decides which radio button starts selected.
	 */
	public static String propertiesSource = "System";
	private JScrollPane scrollPane = new JScrollPane();

	public void actionPerformed(ActionEvent evt) {
		propertiesSource = evt.getActionCommand();
		scrollPane.setViewportView(createPropertiesPanel());
	}

	private void addRadioButton(JComponent comp, ButtonGroup group, String text) {
		String label = DebugUtil.getString(text);
		JRadioButton button = new JRadioButton(label);
		// The action command stays the untranslated key, since it forms the loadData name; only
		// the label is translated.
		button.setActionCommand(text);
		button.addActionListener(this);
		if (text.equals(propertiesSource)) {
			button.setSelected(true);
		}
		comp.add(button);
		group.add(button);
	}

	private JComponent createSourcePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		ButtonGroup group = new ButtonGroup();

		addRadioButton(panel, group, "System");
		addRadioButton(panel, group, "Platform");
		addRadioButton(panel, group, "Ldap");

		return panel;
	}

	private JPanel createPropertiesPanel() {
		loadData("get" + propertiesSource + "Properties");

		JPanel table = new JPanel();
		table.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 2, 2, 2);

		// With no values the table is returned empty.
		if (values != null) {
			int y = 0;
			for (Iterator iterator = new TreeSet(values.keySet()).iterator(); iterator.hasNext(); y++) {
				String key = (String) iterator.next();
				String value = (String) values.get(key);

				JLabel keyLabel = new JLabel(key + ":");
				JLabel valueLabel = new JLabel(value);

				gbc.gridx = 0;
				gbc.gridy = y;
				gbc.anchor = GridBagConstraints.EAST;
				table.add(keyLabel, gbc);

				gbc.gridx = 1;
				gbc.anchor = GridBagConstraints.WEST;
				table.add(valueLabel, gbc);
			}
		}

		return table;
	}

	public PropertiesSourcePanel(DebugTreeNode node) {
		super(node);

		// Filled before the buttons are added, using the current propertiesSource.
		scrollPane.setViewportView(createPropertiesPanel());

		setLayout(new BorderLayout());
		add(createSourcePanel(), BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
	}
}
