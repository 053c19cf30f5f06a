/*
 * Plots a rolling memory chart: addSample appends a timestamp and the used and total values to
 * three parallel lists, and refresh renders either the chart or a status message into a fresh
 * off-screen image. The finished image is swapped into displayImage under lock, and paintComponent
 * draws it, so painting sees only a completed image. Resizing recomputes the drawable area and
 * redraws. The sample cap and the refresh flag are static, so every GraphPanel shares them.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import com.meltatra.portalserver.debug.applet.DebugUtil;

public class GraphPanel extends JPanel implements ComponentListener {
	private static int maxSamples = 100;

	public int getMaxSamples() {
		return maxSamples;
	}
	/**
	 * Static, so enabling or disabling refresh on one panel affects every panel.
	 */
	private static boolean refreshEnabled = false;

	public void setRefreshEnabled(boolean enabled) {
		refreshEnabled = enabled;
		// Turning refresh off discards all collected samples, so the chart starts empty when it is
		// turned back on.
		if (!enabled) {
			timestamps = new LinkedList();
			usedValues = new LinkedList();
			totalValues = new LinkedList();
		}
		// width and height stay zero until the first resize, and a BufferedImage cannot have zero
		// size, so drawing waits for it.
		if (width > 0 && height > 0) {
			refresh();
		}
	}
	private Insets insets;
	private int width;
	private int height;
	/**
	 * The three lists are kept the same length; index i in each describes one sample.
	 */
	private LinkedList timestamps;
	private LinkedList usedValues;
	private LinkedList totalValues;

	public GraphPanel() {
		super();
		timestamps = new LinkedList();

		usedValues = new LinkedList();
		totalValues = new LinkedList();
		setBorder(BorderFactory.createEtchedBorder());
		// Read after setBorder so the stored insets include the etched border; the image is drawn
		// offset by them.
		insets = getInsets();

		addComponentListener(this);
	}

	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentResized(ComponentEvent evt) {
		// The drawable area excludes the border on both sides.
		width = getWidth() - insets.left - insets.right;
		height = getHeight() - insets.top - insets.bottom;
		refresh();
	}

	public void componentShown(ComponentEvent e) {
	}
	private BufferedImage buffer;
	private BufferedImage displayImage;
	private Graphics2D graphics;
	private Object lock = new Object();

	private void createBuffer() {
		buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		graphics = buffer.createGraphics();
		graphics.setColor(Color.white);
		graphics.fillRect(0, 0, width, height);
	}

	private void drawChart() {
		createBuffer();

		ChartScale scale = new ChartScale(buffer, 40, maxSamples);
		scale.computeTimeRange(timestamps);
		scale.computeValueRange(totalValues);

		graphics.setColor(Color.green);
		// Bars start at index 1, so n samples give n - 1 bars per series.
		for (int i = 1; i < timestamps.size(); i++) {
			Shape bar = scale.createBarPolygon(i, timestamps, totalValues);
			graphics.fill(bar);
		}

		// Used is drawn after total, so red overlays green where they overlap.
		graphics.setColor(Color.red);
		for (int i = 1; i < timestamps.size(); i++) {
			Shape bar = scale.createBarPolygon(i, timestamps, usedValues);
			graphics.fill(bar);
		}

		graphics.setColor(Color.black);
		graphics.draw(scale.getBounds());

		graphics.drawString("Mb", 4, 35);
		Object[] timeLabels = scale.createTimeLabels();
		for (int i = 0; i < timeLabels.length; i++) {
			TimeMark timeLabel = (TimeMark) timeLabels[i];
			graphics.draw(timeLabel.getTickLine());
			graphics.drawString(timeLabel.getDateText(), timeLabel.getTickX()
					- 38, timeLabel.getTickY() + 16);
			graphics.drawString(timeLabel.getTimeText(), timeLabel.getTickX()
					- 36, timeLabel.getTickY() + 32);
		}

		Object[] marks = scale.createSamplePoints();
		for (int i = 0; i < marks.length; i++) {
			MemoryMark mark = (MemoryMark) marks[i];
			graphics.draw(mark.getTickLine());
			graphics.drawString(mark.getText(), mark.getTickX() - 36, mark
					.getTickY() + 5);
		}

		// The legend sits 88 pixels in from the right edge of the drawable area.
		int legendX = width - 40 - 48;
		int totalY = 4;
		int usedY = totalY + 18;
		Rectangle totalLegendRect = new Rectangle(legendX, totalY, 14, 14);
		Rectangle usedLegendRect = new Rectangle(legendX, usedY, 14, 14);

		graphics.setColor(Color.green);
		graphics.fill(totalLegendRect);

		graphics.setColor(Color.red);
		graphics.fill(usedLegendRect);

		graphics.setColor(Color.black);
		graphics.draw(totalLegendRect);
		graphics.draw(usedLegendRect);

		graphics.drawString(DebugUtil.getString("Total"), legendX + 18, totalY + 12);
		graphics.drawString(DebugUtil.getString("Used"), legendX + 18, usedY + 12);

		// Swapped in only after drawing finishes; paintComponent holds the same lock, so it shows
		// either the old or the new image, never a half-drawn one.
		synchronized (lock) {
			displayImage = buffer;
		}
	}

	private void drawMessage(String message) {
		createBuffer();

		graphics.setColor(Color.black);
		graphics.drawString(DebugUtil.getString(message), 20, height / 2);

		synchronized (lock) {
			displayImage = buffer;
		}
	}

	public void paintComponent(Graphics g) {
		synchronized (lock) {
			if (displayImage != null)
				g.drawImage(displayImage, insets.left, insets.top, this);
		}
	}

	public void refresh() {
		if (refreshEnabled) {
			// With no samples or one sample a message is shown instead, its key naming how many
			// more are needed; the chart needs at least two.
			if (timestamps.size() == 0) {
				drawMessage("need2samples");
			} else if (timestamps.size() == 1) {
				drawMessage("need1sample");
			} else {
				drawChart();
			}
		} else {
			// Disabled refresh shows the enableRefresh message whatever samples exist.
			drawMessage("enableRefresh");
		}
		repaint();
	}

	public void addSample(Long used, Long total) {
		// At the cap the oldest entry leaves all three lists, so with maxSamples 100 the lists
		// stay at 100 after each add.
		if (timestamps.size() == maxSamples) {
			timestamps.removeFirst();
			usedValues.removeFirst();
			totalValues.removeFirst();
		}

		timestamps.addLast(new java.lang.Long(System.currentTimeMillis()));
		usedValues.addLast(used);
		totalValues.addLast(total);

		// Samples still collect while hidden; the redraw waits until the panel shows.
		if (isShowing()) {
			refresh();
		}
	}

	public void setMaxSamples(int max) {
		// Shrinking trims the oldest samples, e.g. 80 samples and a max of 50 drop the first 30;
		// growing only raises the cap.
		if (max < maxSamples) {
			while (timestamps.size() > max) {
				timestamps.removeFirst();
				usedValues.removeFirst();
				totalValues.removeFirst();
			}
		}
		maxSamples = max;
	}
}
