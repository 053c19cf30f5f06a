/*
 * Keeps a named panel's scroll position and saved scrollbar settings, and writes them back to a
 * Scrollbar of the matching orientation. Both apply methods return false until a setter has run or
 * when the orientation differs. One hasValues flag covers both axes, so after only
 * setVerticalValues, applyHorizontal writes zeros.
 */
import java.awt.Panel;
import java.awt.Scrollbar;

/** The ScrollState class holds onto scrolling state */
class ScrollState {
    boolean hasValues = false;
    
    int position;
    int unit;
    int vMax,vMin,vValue,vVisible;
    int hMax,hMin,hValue,hVisible;

    Panel panel;
    String name;

    public ScrollState(Panel panel, String name, int position, int unit) {
	this.name= name;
	this.position= position;
	this.panel= panel;
	this.unit= unit;
    }

    public void setVerticalValues(int value, int visible, int min, int max) {
	hasValues = true;
	vMax = max;
	vMin = min;
	vValue = value;
	vVisible = visible;
    }

    public boolean applyVertical(Scrollbar sb) {
	if (!hasValues)
	    return false;

	if (sb.getOrientation() == Scrollbar.VERTICAL) {
	    // The arguments follow the Scrollbar.setValues order of value, visible, minimum and
	    // maximum, the same order the setters take.
	    sb.setValues(vValue,vVisible,vMin,vMax);
	    return true;
	} else {
	    return false;
	}
    }

    public boolean applyHorizontal(Scrollbar sb) {
	if (!hasValues)
	    return false;

	if (sb.getOrientation() == Scrollbar.HORIZONTAL) {
	    sb.setValues(hValue,hVisible,hMin,hMax);
	    return true;
	}
	return false;
    }

    public void setHorizontalValues(int value, int visible, int min, int max) {
	hasValues = true;
	hMax = max;
	hMin = min;
	hValue = value;
	hVisible = visible;
    }
}
