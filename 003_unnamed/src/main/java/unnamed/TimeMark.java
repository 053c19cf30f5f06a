/*
 * Time-axis label: its constructor formats a millisecond timestamp into separate date and time
 * strings with the default DateFormat instances, and getTickLine gives a 2-pixel tick running down
 * from the point. GraphPanel draws the two strings on lines below the tick.
 */
package unnamed;

import java.awt.geom.Line2D;
import java.text.DateFormat;
import java.util.Date;

public class TimeMark {
	private int tickY;
	private int tickX;
	private String dateText;
	private String timeText;

	private static DateFormat dateFormat = DateFormat.getDateInstance();
	private static DateFormat timeFormat = DateFormat.getTimeInstance();

	public String getDateText() {
		return dateText;
	}

	public String getTimeText() {
		return timeText;
	}

	public TimeMark(int x, int y, long time) {
		this.tickX = x;
		this.tickY = y;

		Date date = new Date(time);

		dateText = dateFormat.format(date);
		timeText = timeFormat.format(date);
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
		return new Line2D.Double(x, y, x, y + 2);
	}
}
