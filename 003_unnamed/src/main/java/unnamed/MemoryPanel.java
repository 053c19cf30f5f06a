/*
 * Shows used, free and total heap figures for a tree node and, while refreshing is on, feeds the
 * used and total values into a graph. The constructor puts the figures on top, the graph in the
 * centre and the refresh and sample controls below, then loads the figures once. The checkbox
 * handler starts and stops a Swing timer whose ticks reload the data from getMemoryUsage. The
 * refreshing flag and interval are static, so a panel rebuilt when the tab is selected again keeps
 * the earlier on or off state and restarts its timer. After refresh the timer field is null, so no
 * timer call may follow it.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

import com.meltatra.portalserver.debug.applet.DebugFrame;
import com.meltatra.portalserver.debug.applet.StatsPanel;

/**
 * Displays the heap usage of a given leaf node.
 */
public class MemoryPanel extends StatsPanel
    implements ActionListener, ItemListener {

    /**
     * Input fields for the sample count and the refresh interval; they are enabled only while
     * refreshing is on, and the listener classes read them through this panel.
     */
    JTextField sampleField, intervalField;
    /**
     * Labels that refreshValues fills with the formatted byte counts, or clears when no values
     * have been loaded.
     */
    JLabel totalValue, usedValue, freeValue;


    /**
     * Set the default number of seconds between refreshing metrics.
     */
    static int refreshSeconds = 5;

    /**
     * Timer for updating the graph
     */
    Timer refreshTimer = new Timer(refreshSeconds * 1000, this);

    /**
     * True if periodic refreshing is enabled.
     */
    private static boolean refreshing = false;

    /**
     * Graph that receives used and total samples; its maximum sample count is set through the
     * sample field.
     */
    GraphPanel graph = new GraphPanel();

    /**
     * Groups digits by thousands, so 1234567 appears as 1,234,567 with a comma-separator locale.
     */
    private static DecimalFormat format = new DecimalFormat("###,###,###");

    /**
     * Builds the panel showing the used, free and total memory.
     */
    public JPanel buildStatsPanel() {
        JPanel statsPanel = new JPanel();
        statsPanel.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        final Insets insets = new Insets(2,2,2,2);
        gbc.insets = insets;
        // Build the rows from left to right
        final JLabel usedLabel = new JLabel(DebugFrame.getResource("Used") + ":");
        final JLabel freeLabel = new JLabel(DebugFrame.getResource("Free") + ":");
        final JLabel totalLabel = new JLabel(DebugFrame.getResource("Total") + ":");
        usedValue = new JLabel();
        freeValue = new JLabel();
        totalValue = new JLabel();
        final JLabel usedUnit = new JLabel(DebugFrame.getResource("bytes"));
        final JLabel freeUnit = new JLabel(DebugFrame.getResource("bytes"));
        final JLabel totalUnit = new JLabel(DebugFrame.getResource("bytes"));
        // Layout is:
        //      column 0 = left labels
        //      column 1 = values
        //      column 2 = unit
        gbc.gridx = 0;
        // EAST right-aligns each cell; a single constraints object is reused, with gridx and gridy
        // changed before each add.
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridy = 0;
        statsPanel.add(usedLabel, gbc);
        gbc.gridy = 1;
        statsPanel.add(freeLabel, gbc);
        gbc.gridy = 2;
        statsPanel.add(totalLabel, gbc);
        gbc.gridx = 1;
        gbc.gridy = 0;
        statsPanel.add(usedValue, gbc);
        gbc.gridy = 1;
        statsPanel.add(freeValue, gbc);
        gbc.gridy = 2;
        statsPanel.add(totalValue, gbc);
        gbc.gridx = 2;
        gbc.gridy = 0;
        statsPanel.add(usedUnit, gbc);
        gbc.gridy = 1;
        statsPanel.add(freeUnit, gbc);
        gbc.gridy = 2;
        statsPanel.add(totalUnit, gbc);

        // Return a panel that will head the left-aligned box
        JPanel headerPanel = new JPanel();
        // The FlowLayout wrapper keeps the grid at its preferred size and aligned left instead of
        // stretched across the north area.
        headerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        headerPanel.add(statsPanel);
        
        return headerPanel;
    }

    /**
     * Read by the chart scale to pad the time axis out to the full sample count.
     */
    public static int getRefreshSeconds() {return refreshSeconds;}
    
    /**
     * Checking the box enables the fields and the graph's refresh before starting the timer;
     * unchecking stops the timer first, then disables the rest.
     */
    public void itemStateChanged(ItemEvent ev) {
        if (ev.getStateChange() == ItemEvent.SELECTED) {
            intervalField.setEnabled(true);
            sampleField.setEnabled(true);
            graph.setRefreshEnabled(true);
            refreshing = true;
            refreshTimer.start();
        } else {
            refreshTimer.stop();
            refreshing = false;
            graph.setRefreshEnabled(false);
            sampleField.setEnabled(false);
            intervalField.setEnabled(false);
        }
    }

    /**
     * Fetches the figures through loadData; values is replaced only when a load succeeds, so after
     * one success a later failed load leaves the older figures shown.
     */
    private void refreshValues() {
        loadData("getMemoryUsage");
        // The used, free and total entries are each parsed as a decimal long; a missing key or a
        // non-number throws a NumberFormatException out of this method.
        if (values != null) {
            // Read the loaded values
            long used = Long.parseLong((String) values.get("used"));
            long free = Long.parseLong((String) values.get("free"));
            long total = Long.parseLong((String) values.get("total"));
            // Display the stats
            usedValue.setText(format.format(used));
            freeValue.setText(format.format(free));
            totalValue.setText(format.format(total));
            // The graph only gets samples while refreshing is on, so the first load in the
            // constructor feeds it only if refreshing was already enabled.
            if (refreshing) {
                graph.addSample(new Long(used), new Long(total));
            }        
        } else {
            usedValue.setText("");
            freeValue.setText("");
            totalValue.setText("");
        }
    }
                                  
    /**
     * The checkbox and the interval field start from the static state, so a rebuilt panel shows
     * the last chosen interval and on or off setting.
     */
    public JPanel buildRefreshPanel() {        
        AbstractButton refreshBox =
            new JCheckBox(DebugFrame.getResource("RefreshEvery"));
        refreshBox.setSelected(refreshing);
        refreshBox.addItemListener(this);
        intervalField =
            new JTextField(Integer.toString(refreshSeconds), 4);
        intervalField.setNextFocusableComponent(intervalField);
        intervalField.setEnabled(refreshing);
        // Pressing Enter in the interval field fires an action event to RefreshDelayListener,
        // which is given this panel.
        intervalField.addActionListener(new RefreshDelayListener(this));
        final JLabel refreshLabel =
            new JLabel(DebugFrame.getResource("seconds"));
        JPanel refreshPanel = new JPanel();
        refreshPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        refreshPanel.add(refreshBox);
        refreshPanel.add(intervalField);
        refreshPanel.add(refreshLabel);
        return refreshPanel;
    }

    public MemoryPanel(DebugTreeNode node) {
        super(node);
        
        /**
         * Create the components for the north, center and
         * south parts of the border layout
         */
        JPanel refreshPanel = buildRefreshPanel();
        // The refresh controls go at the lower left and the sample-count controls at the lower
        // right.
        JPanel samplePanel = buildSampleRatePanel();
        JPanel southPanel = new JPanel();
        southPanel.setLayout (new BorderLayout());
        southPanel.add(refreshPanel, BorderLayout.WEST);
        southPanel.add(samplePanel, BorderLayout.EAST);
        JPanel statsPanel = buildStatsPanel();
        setLayout (new BorderLayout());
        add(statsPanel, BorderLayout.NORTH);
        add(graph, BorderLayout.CENTER);
        add(southPanel, BorderLayout.SOUTH);

        // Loads the figures once so the labels are filled even when the timer is off.
        refreshValues();

        // Restart the timer if refreshing was enabled
        if (refreshing) refreshTimer.start();
    }
    
    /**
     * Stops the refresh timer and releases it
     */
    public void refresh() {
        // Stopping and unregistering the timer keeps a replaced panel from loading data after
        // DebugFrame swaps in a new one.
        if (refreshTimer.isRunning()) {
            refreshTimer.stop();
        }
        refreshTimer.removeActionListener(this);
        refreshTimer = null;
    }

    /**
     * Handler for the timer's processing cycles
     */
    public void actionPerformed(ActionEvent e) {
        // Each tick reloads the figures; the delay is refreshSeconds times 1000 ms as it stood
        // when the timer was made, 5 seconds by default.
        refreshValues();
    }
    
    /**
     * The field starts at the graph's current maximum sample count and is editable only while
     * refreshing; SampleRateListener checks the value when Enter is pressed.
     */
    public JPanel buildSampleRatePanel() {
        // Allow the user to adjust how many data points appear
        // on the display
        sampleField = new JTextField(Integer.toString(graph.getMaxSamples()), 4);
        sampleField.setNextFocusableComponent(sampleField);
        sampleField.setEnabled(refreshing);
        sampleField.addActionListener(new SampleRateListener(this));
        final JLabel leftLabel =
            new JLabel(DebugFrame.getResource("Record"));
        final JLabel rightLabel =
            new JLabel(DebugFrame.getResource("samples"));

        // Position the text fields as far right as possible
        JPanel samplePanel = new JPanel();
        samplePanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        samplePanel.add(leftLabel);
        samplePanel.add(sampleField);
        samplePanel.add(rightLabel);
        return samplePanel;
    }
}
