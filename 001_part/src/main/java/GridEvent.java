/*
 * An AWT event carrying the column, row and modifier flags of a grid action. paramString turns the
 * numeric id into a readable name for debug output. The four-argument constructor delegates with
 * modifiers set to zero.
 */
import java.awt.AWTEvent;

public class GridEvent extends AWTEvent {

    /** Returns the Columm for this event 	*/

    public int getCol() {
	return col;
    }

    /** Returns the Row for this event 	*/

    public int getRow() {
	return row;
    }


    public GridEvent(Object source, int id, int col, int row) {
	this(source, id, 0, col, row);
    }

    public String paramString() {

	String msg="";

	// Ids 1001 through 1010 each map to a name. Any other id, for example 1011, yields "unknown
	// type".
	switch (id) {

	case 1001	: msg = "CELLS_CLICKED";
		break;
	case 1002	: msg = "DOUBLE_CLICKED";
		break;
	case 1003	: msg = "CELLS_RELEASED";
		break;
	case 1004	: msg = "START_EDIT";
		break;
	case 1005	:msg= "COMMIT_EDIT";
		break;
	case 1006	:msg = "CANCEL_EDIT";
		break;
	case 1007	: msg = "RESIZE_ROW";
		break;
	case 1008	: msg = "RESIZE_COL";
		break;
	case 1009	: msg = "SORT_COL";
		break;
	case 1010	: msg = "SEL_CHANGED";
		break;
	default			: msg = "unknown type";
	} 

	return ( msg + ", fModifiers=" + 
	modifiers + ", fRow=" +
	row + ", fCol=" + col );
    }

    /**
    *  @hidden
    */

    public GridEvent(Object source, int id, int modifiers, int col, int row) {

	super( source, id);
	this.modifiers = modifiers;
	this.col = col;
	this.row = row;
    }

    private int col;
    private int row;

    private int modifiers;
}
