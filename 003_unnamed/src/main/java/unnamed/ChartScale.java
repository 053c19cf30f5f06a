package unnamed;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;

/**
 * Computes the scales and axis marks for the memory graph.
 */
public class ChartScale {
    // plot area dimensions
    int plotWidth;
    int plotHeight;

    // min. and max. values
    long minValue;
    long dataMax;
    // Min. and max. time
    long minTime;
    long maxTime;
    int margin;

    // maximum number of samples shown
    int totalSamples;

    // units per pixel on each axis
    double xScale;
    double yScale;

    public Rectangle getBounds() {
        return new Rectangle(timeToX(minTime),
                             valueToY(dataMax),
                             plotWidth,
                             plotHeight);
    }

    
    /**
     * Constructs a class for computing graphing parameters
     */
    public ChartScale(BufferedImage image, int margin, int samples) {
        this.margin = margin;
        totalSamples = samples;
        // The margin is taken on both sides; e.g. a 400x300 image with margin 20 leaves a 360x260
        // plot.
        plotWidth = image.getWidth() - 2 * margin;
        plotHeight = image.getHeight() - 2 * margin;
    }

    /**
     * Creates a list of points on the vertical axis.
     * @return if the maximum value is zero, then the list will be empty
     */
    public Object[] createSamplePoints() {
        // One mark per 40 pixels is about the most you would want
        long maxSamples = (long) (dataMax / (plotHeight / 40.0));
        long pingPong = 1;
        // Rounds the step up to a power of two, e.g. 100,000 becomes 131,072. The result is 1 when
        // maxSamples is 0 or less.
        while (pingPong < maxSamples) {
            pingPong = pingPong << 1;
        }
        ArrayList marks = new ArrayList();
        // No marks are produced when dataMax is 0, because the loop condition fails at once.
        for (long j = 0; j < dataMax; j += pingPong) {
            marks.add(new MemoryMark(margin, valueToY(j), j));
        }
        return marks.toArray();
    }

    /**
     * Rounds a value to one of the pre-defined steps,
     * unless the value exceeds them, in which case the
     * caller's value is returned.
     * @param value number of seconds
     * @param steps an array of steps to round to
     * @param unit number of seconds in one step unit
     * @return the chosen step, or the value if no step fits
     */
    public int roundStep(int value, int[] steps, int unit) {
        for (int i = 0; i < steps.length; i++) {
            // Returns the first step whose value in seconds exceeds the value, e.g. 100 with unit
            // 60 returns 2, because 100 < 120.
            if (value < steps[i] * unit)
                return steps[i];
        }
        return value;
    }

    private long getLong(int position, LinkedList l) {
        return ((Long) l.get(position)).longValue();
    }

    private static int[] minuteSteps = {1, 2, 3, 4, 5, 10, 15, 20, 30, 60};
    private static int[] hourSteps = {1, 2, 3, 4, 6, 8, 12, 24};
    private static int[] daySteps = {1, 2, 3, 4, 5, 7, 14, 28};
    private static int[] monthSteps = {1, 2, 3, 4, 6, 12};
    
    /**
     * Builds objects for the time axis, containing the
     * position and time of each mark.
     */
    public Object[] createTimeLabels() {
        int seconds = (int) ((maxTime - minTime) / 1000);
        // One mark per 90 pixels is about the most you would want
        int timeMarks = (int) (seconds / (plotWidth / 90.0));

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(new Date(minTime));
        int lastDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int increment = Calendar.SECOND;
        // This is the divisor used for the seconds case, when none of the branches below applies.
        int divisor = roundStep(timeMarks, minuteSteps, 1);
        // Pick seconds, minutes, hours, days, months or years
        if (timeMarks > 365 * 24 * 3600) {
            // Years
            increment = Calendar.YEAR;
            // Years are rounded with the minute step table, since there is no year table.
            divisor = roundStep(timeMarks, minuteSteps, 365 * 24 * 3600);
        } else if (timeMarks > 24 * 3600 * lastDayOfMonth) {
            // Months
            increment = Calendar.MONTH;
            divisor = roundStep(timeMarks, monthSteps, 30 * 24 * 3600);
        } else if (timeMarks > 24 * 3600) {
            // Days
            increment = Calendar.DAY_OF_MONTH;
            divisor = roundStep(timeMarks, daySteps, 24 * 3600);
        } else if (timeMarks > 3600) {
            // Hours
            increment = Calendar.HOUR;
            divisor = roundStep(timeMarks, hourSteps, 3600);
        } else if (timeMarks > 60) {
            // Minutes
            increment = Calendar.MINUTE;
            divisor = roundStep(timeMarks, minuteSteps, 60);
        }
        // Truncate the calendar to the chosen field
        truncateCalendar(calendar, increment);

        ArrayList marks = new ArrayList();

        final int y = margin + plotHeight;
        long originTime = calendar.getTime().getTime();
        // Marks are placed from the truncated start time at divisor-unit intervals up to maxTime;
        // a mark exactly at minTime is skipped.
        while (originTime < maxTime) {
            // Skip marks at or before the start time
            if (originTime > minTime) {
                marks.add(new TimeMark(timeToX(originTime),
                                       y,
                                       originTime));
            }
            // Advance to the next mark
            calendar.add(increment, divisor);
            originTime = calendar.getTime().getTime();
        }
        return marks.toArray();
    }

    /**
     * i must be at least 1, and samples and usage must be the same length, as i-1 and i are read
     * from both.
     */
    public Polygon createBarPolygon(int i, LinkedList samples, LinkedList usage) {
        final Polygon polygon = new Polygon();
        final long prevTime = getLong(i - 1, samples);
        final long prevUsage = getLong(i - 1, usage);
        final long nextTime = getLong(i, samples);
        final long nextUsage = getLong(i, usage);
        // Starting at the point for the previous relative time
        polygon.addPoint(timeToX(prevTime), valueToY(0));
        // Traverse to the left side's value
        polygon.addPoint(timeToX(prevTime), valueToY(prevUsage));
        // Draw a line to the right side's value
        polygon.addPoint(timeToX(nextTime), valueToY(nextUsage));
        // Complete the right edge of the new bar graph
        polygon.addPoint(timeToX(nextTime), valueToY(0));
        return polygon;
    }
    
    /**
     * Computes and sets the minimum and maximum vertical axis values
     */
    public void computeValueRange(LinkedList usage) {
        // Find the largest value as a maximum
        // and start at zero for a minimum
        minValue = 0;
        dataMax = 0;
        for (int i = 0; i < usage.size(); i++) {
            long usedAtTime = getLong(i, usage);
            // Compute the limits of the graph
            if (usedAtTime > dataMax)
                dataMax = usedAtTime;
        }
        // Add 10% slop over max.
        dataMax = (long) (dataMax * 1.1);
        // yScale is 0 when every value is 0, and valueToY then divides by zero.
        yScale = (dataMax - minValue) / (double) plotHeight;
    }

    public void computeTimeRange(LinkedList samples) {
        // The second axis is always time			
        minTime = getLong(0, samples);
        final int last = samples.size();
        // Pad the time range with empty space up to the full
        // maximum number of samples
        maxTime = getLong(last - 1, samples) +
            (long) (totalSamples - last) * (MemoryPanel.getRefreshSeconds() * 1000);
        xScale = (double) (maxTime - minTime) / (double) plotWidth;
    }

    private int timeToX(long time) {
        int xTime = (int) ((time - minTime) / xScale);
        return margin + xTime;
    }

    /**
     * Strips off the lower-significance portions of the
     * calendar e.g., the minutes and seconds for a one-hour
     * increment.
     */
    public void truncateCalendar(GregorianCalendar calendar, int increment) {
        // Fall-through is intentional, so starting at a
        // granularity level of a month will get to day, hour,
        // minute, second, and millisecond.
        switch (increment) {
        case Calendar.YEAR:
            calendar.set(Calendar.YEAR, 0);
            // No break here
        case Calendar.MONTH:
            calendar.set(Calendar.MONTH, 0);
            // No break here
        case Calendar.DAY_OF_MONTH:
            // Day 0 is taken leniently by Calendar as the last day of the previous month.
            calendar.set(Calendar.DAY_OF_MONTH, 0);
            // No break here
        case Calendar.HOUR:
            // HOUR is the 12-hour field; HOUR_OF_DAY is not reset here.
            calendar.set(Calendar.HOUR, 0);
            // No break here
        case Calendar.MINUTE:
            calendar.set(Calendar.MINUTE, 0);
            // No break here
        case Calendar.SECOND:
            calendar.set(Calendar.SECOND, 0);
            // No break here
        case Calendar.MILLISECOND:
            calendar.set(Calendar.MILLISECOND, 0);
            break;
        }
    }
    
    private int valueToY(long usage) {
        // if yScale is 2K per pixel, and minimum value 1K,
        // a value of 5K would be two lines higher than
        // the zero line.
        int yUsage = (int) ((usage - minValue) / yScale);
        // Screen y increases downward, so larger values are drawn higher by subtracting from the
        // plot's bottom edge.
        return margin + plotHeight - yUsage;
    }
}
