/*
 * A serializable holder for an index, row and column, all zero by default, printed as "[index,
 * row, column]".
 */
import java.io.Serializable;

class Location implements Serializable {
    int column=0, index=0, row=0;
    
    public Location() {
	super();
    }
    
    public String toString() {
	return "["+index+", "+row+", "+column+"]";
    }
    
    public Location(int idx, int row, int col) {
	super();
	index = idx;
	this.row = row;
	column = col;
    }
}
