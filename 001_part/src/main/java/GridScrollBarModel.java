/*
 * Holds a scroll bar's value, visible amount, minimum and maximum, and sends every setter for
 * those four through setValues, which clamps them into a consistent range before storing them. The
 * increments are stored exactly as given. Listener registration does nothing, so no change is ever
 * announced.
 */
import java.awt.Adjustable;
import java.awt.event.AdjustmentListener;

/**
 * Simple Adjustable model that keeps its values within range.
 * Adjustment listeners are not supported.
 */
class GridScrollBarModel implements Adjustable
{

    /**
     * Default step sizes. The setters below store any int, including zero or a negative one.
     */
    int blockIncrement = 10;
    int unitIncrement = 1;

    int value;
    int visibleAmount;
    int minimum;
    int maximum;

    int orientation;

    public void setValue(int value)
    {
	setValues(value, visibleAmount, minimum, maximum);
    }

    /**
     * Steps run in order. First, maximum is forced above minimum. Next, visibleAmount is fitted
     * into 1 through maximum - minimum. Last, value is fitted into minimum through maximum -
     * visibleAmount. Example: (50, 30, 0, 40) keeps a span of 40 and a visible amount of 30, and
     * value drops to 10. Example: (5, 3, 10, 10) raises maximum to 11, caps visible at 1, and
     * raises value to 10.
     */
    void setValues(int value, int visibleAmount, int minimum, int maximum)
    {
	if (maximum <= minimum) {
	    maximum = minimum + 1;
	}
	if (visibleAmount > maximum - minimum) {
	    visibleAmount = maximum - minimum;
	}
	if (visibleAmount < 1) {
	    visibleAmount = 1;
	}

	if (value < minimum) {
	    value = minimum;
	}

	// Since visibleAmount cannot exceed maximum - minimum by now, this upper bound is never below
	// minimum.
	if (value > maximum - visibleAmount) {
	    value = maximum - visibleAmount;
	}

	this.value = value;
	this.visibleAmount = visibleAmount;
	this.minimum = minimum;
	this.maximum = maximum;
    }

    public void setMinimum(int minimum)
    {
	setValues(value, visibleAmount, minimum, maximum);
    }

    public int getVisibleAmount()
    {
	return this.visibleAmount;
    }

    /**
     * All range fields start at zero and are not clamped until a setter runs.
     */
    public GridScrollBarModel(int orientation)
    {
	this.orientation = orientation;
    }

    public String toString()
    {
	return new StringBuffer("GridSB,val=")
	    .append(value).append(",vis=").append(visibleAmount)
	    .append(",min=")
	    .append(minimum).append(",max=").append(maximum)
	    .append(",")
	    .append((orientation == Adjustable.VERTICAL) ? "vert" : "horz")
	    .toString();
    }

    public int getOrientation()
    {
	return this.orientation;
    }

    public int getMinimum()
    {
	return this.minimum;
    }

    public int getValue()
    {
	return this.value;
    }

    public int getUnitIncrement()
    {
	return this.unitIncrement;
    }

    /**
     * Listeners are dropped, so nothing is notified of changes.
     */
    public void addAdjustmentListener(AdjustmentListener l)
    {
    }

    public void setVisibleAmount(int visibleAmount)
    {
	setValues(value, visibleAmount, minimum, maximum);
    }

    public int getBlockIncrement()
    {
	return this.blockIncrement;
    }

    public void setMaximum(int maximum)
    {
	setValues(value, visibleAmount, minimum, maximum);
    }

    public void removeAdjustmentListener(AdjustmentListener l)
    {

    }

    public void setUnitIncrement(int unit)
    {
	this.unitIncrement = unit;
    }

    public void setBlockIncrement(int block)
    {
	this.blockIncrement = block;
    }

    public int getMaximum()
    {
	return this.maximum;
    }
}
