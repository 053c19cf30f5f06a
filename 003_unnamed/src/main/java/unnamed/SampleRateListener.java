/*
 * Applies a new maximum sample count to the memory graph when Enter is pressed in the panel's
 * sample field.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class SampleRateListener implements ActionListener {
    private final MemoryPanel panel;
            
    public SampleRateListener(MemoryPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent ev) {
        boolean process = false;
        int numSamples = 0;
        String text = panel.sampleField.getText();
        
        try {
            // Show at least 2 data points
            numSamples = Integer.parseInt(text);
            // Values below 2 take the same path as text that is not a number, so 1 or abc both
            // restore the graph's current count and change nothing.
            if (numSamples < 2)
                throw new NumberFormatException();
            process = true;
        } catch (NumberFormatException ex) {
            // Bad input puts back the current number of samples
            panel.sampleField.setText(Integer.toString
                                        (panel.graph.getMaxSamples()));
        }
        if (process) {
            // The timer is stopped while the graph's sample limit changes and started again
            // afterwards.
            panel.refreshTimer.stop();
            panel.graph.setMaxSamples(numSamples);
            panel.refreshTimer.start();
        }
        // Disable and re-enable the sample field
        panel.sampleField.setEnabled(false);
        panel.sampleField.setEnabled(true);
    }
}
