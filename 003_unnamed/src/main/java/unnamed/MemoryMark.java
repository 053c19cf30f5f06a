/*
 * Value-axis label: its constructor converts a byte count to whole megabytes formatted as four
 * digits, and getTickLine gives a 2-pixel tick to the left of the point.
 */
package unnamed;

import java.awt.geom.Line2D;
import java.text.DecimalFormat;

public class MemoryMark {
	private int tickX;
	private int tickY;
	private String text;

	private static DecimalFormat megabyteFormat = new DecimalFormat("0000");

	public String getText() {
		return text;
	}

	public MemoryMark(int x, int y, long value) {
		tickX = x;
		tickY = y;
		// Truncates rather than rounds: 268435456 bytes is 256 MB and prints "0256".
		text = megabyteFormat.format((int) (value / 1024d / 1024d));
	}
	public int getTickX() {
		return tickX;
	}

	public int getTickY() {
		return tickY;
	}

	public Line2D getTickLine() {
		double x = tickX;
		double y = tickY;
		return new Line2D.Double(x, y, x - 2, y);
	}
}
