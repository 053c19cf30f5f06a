import java.io.Serializable;

class Location implements Serializable {
    /**
     * Position as index, row and column. toString prints them in that order.
     */
    int fCol=0, fIndex=0, fRow=0;
    
    public Location() {
	super();
    }
    
    public String toString() {
	return "["+fIndex+", "+fRow+", "+fCol+"]";
    }
    
    public Location(int idx, int row, int col) {
	super();
	fIndex = idx;
	fRow = row;
	fCol = col;
    }
}
