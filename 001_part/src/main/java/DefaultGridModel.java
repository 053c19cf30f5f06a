import java.io.Serializable;
import java.util.Vector;

/**
 * Cells are 1-based. Cell (x, y) is element x-1 of row vector y-1. Only the upper bounds are
 * checked, so indexes of 0 or less throw from Vector.
 */
public class DefaultGridModel implements GridDataModel, Serializable 
{

    /**
    *	DefaultGridModel	constructor.
    */

    public DefaultGridModel() {
	super();
    }

    public void fillRange(int x, int y, Object val) {
	// Writes one cell, x as the column and y as the row. Indexes above the counts are silently
	// ignored.
	if (rows == null || y > rowCount || x > colCount ) return;

	Vector row = (Vector) rows.elementAt(y - 1);
	row.setElementAt(val, x - 1);

    }
    /**
    *	fillRange
    *
    *	Sets a value for the cell at (row, col).
    */


    public void setTextAt(int col, int row, String text) {
	fillRange(col, row, text);
    }

    /**
    *	setTextAt
    *
    *	Sets a value for the cell at (row, col).
    */
    public DefaultGridModel( int r, int c, boolean isReadOnly, boolean isRowCntrlComp ) {

	// The third argument turns on row objects and the fourth turns on column objects. Every row
	// starts as colCount null cells.
	rowCount = r;
	colCount = c;
	hasRowObjects = isReadOnly;
	hasColumnObjects =isRowCntrlComp;

	if (hasRowObjects) { 
	    rowObjects = new Vector(rowCount,20);
	    rowObjects.setSize(rowCount); 
	}
	if (hasColumnObjects) { 
	    columnObjects = new Vector(colCount,5);
	    columnObjects.setSize(colCount);
	}

	rows = new Vector(rowCount,20);
	rows.setSize(rowCount);
	for (int i = 0; i < rowCount; i++) {
	    Vector col = new Vector(colCount,5);
	    col.setSize(colCount);
	    rows.setElementAt(col,i);
	}			
    }
    /**
    *	DefaultGridModel	constructor specifying the highest row and column index 
    *				and stating whether or not there are row or column objects
    *				associated with the model.
    */

    public DefaultGridModel( int r, int c ) {
	// Both row objects and column objects are enabled.
	this(r, c, true, true);
    }

    /**
    *	DefaultGridModel	constructor with both row and column objects.
    */


    public String getHeaderAt(int col) {
	Object temp;
	// Returns an empty string when the model has no column objects or the column has none.
	if ((temp = getColumnObject(col)) != null)
	    return temp.toString();
	return new String("");
    }

    /**
    *	getHeaderAt
    *
    *	Returns a text label for the column at column index col.
    */


    public String getText(int x,int y) {
	Object temp;
	if ((temp = getValueAt(x,y)) != null)
	    return temp.toString();
	return new String("");
    }

    /**
    *	getText
    *
    *	Returns text string for the cell at (row, col).
    */

    public Object getObjectAt(int row) {
	// Returns null when row objects are off or row exceeds rowCount.
	if (rowObjects == null || row > rowCount)return null;
	return rowObjects.elementAt(row - 1);			
    }		

    public void setObjectAt(int row, Object obj) {
	if (rowObjects == null || row > rowCount)return;
	rowObjects.setElementAt(obj, row - 1);			
    }		

    /**
    *	getObjectAt
    *
    *	Returns an attached object associated with the specified row.
    */

    public String getLabelAt(int row) {
	Object temp;
	if ((temp = getObjectAt(row)) != null)
	    return temp.toString();
	return new String("");
    }

    /**
    *	getLabelAt
    *
    *	Returns the label of the row object at row.
    */

    public Object getValueAt(int x, int y) {
	Vector row;
	if (rows == null || y > rowCount || x > colCount ) return null;
	if ((row = (Vector) rows.elementAt(y - 1)) != null)	
	    return (row.elementAt(x - 1));
	return null;
    }

    /**
    *	getValueAt
    *
    *	Returns an attached object associated with the specified cell.
    */


    public Vector getRowVector(int y) {
	// No bounds check. Returns the stored row vector itself, not a copy.
	return (Vector)rows.elementAt(y - 1);
    }
    /**
    *	getRowVector
    *
    *	Returns the aray of cells in the row indexed at 'y'.
    */

    public void setRowVector(int y,Vector v) {
	rows.setElementAt(v,y - 1);
    }

    /**
    *	setRowVector
    *
    *	Replaces the array of cells in the row indexed at 'y'.
    */

    public Object getColumnObject(int col) {

	if (columnObjects == null  || col > colCount)
	    return null;
	return columnObjects.elementAt(col - 1);
    }
    /**
    *	getColumnObject
    *
    *	Returns the object attached to the specified column. If there are no
    *	column objects associated with the model, null is returned.
    */

    public void setColumnObject(int col, Object value) {

	if (columnObjects == null  || col > colCount)
	    return;
	columnObjects.setElementAt(value,col - 1);
    }
    /**
    *	setColumnObject
    *
    *	Attaches an object to the specified column, if the model has
    *	column objects.
    */

    protected void finalize() {
	int i;

	for (i=0;i<rowCount;i++) 
	    ((Vector)(rows.elementAt(i))).removeAllElements();
	rows.removeAllElements();

	if (hasRowObjects)
	    rowObjects.removeAllElements();

	if (hasColumnObjects)
	    columnObjects.removeAllElements(); 
    }

    /**
     * Sets the row count, growing or shrinking. New rows get colCount null cells. Going from 3 to
     * 5 rows adds two empty rows, and going from 5 to 3 drops the last two.
     */
    public void removeRow(int size) {

	int oldRowCount = rowCount;
	rowCount = size;

	if( hasRowObjects){
	    if (rowObjects == null) rowObjects = new Vector(rowCount, 20); 
	    rowObjects.setSize(rowCount); 
	}

	if (rows == null) rows = new Vector(rowCount, 20);
	rows.setSize(rowCount);

	for (int i=0; i < rowCount; i++) {
	    Vector col = (Vector) rows.elementAt(i);
	    if (col==null) {
		col = new Vector(colCount, 5);
		rows.setElementAt(col, i);
	    }
	    col.setSize(colCount);
	}			
    }
    /**
    *	removeRow
    *
    *	Sets the number of rows in the grid.
    */

    public void setSelectedRow(int size) {

	// Sets the column count. Every existing row is padded with nulls or truncated to the new
	// width.
	int oldColCount =  colCount;
	colCount = size;

	if( hasColumnObjects){
	    if (columnObjects == null)columnObjects = new Vector(colCount, 5);
	    columnObjects.setSize(colCount);
	}
	if( rowCount > 0){
	    if (rows == null) rows = new Vector(rowCount, 20);
	    rows.setSize(rowCount);
	    for (int i=0; i < rowCount; i++) {
		Vector row = (Vector) rows.elementAt(i);
		if (row==null) {
		    row = new Vector(colCount, 5);
		    rows.setElementAt(row, i);
		}
		row.setSize(colCount);
	    }
	}
    }

    /**
    *	setSelectedRow
    *
    *	Sets the number of columns in the grid.
    */

    public  void resize(int startRow,int noOfRows) {

	// Removes noOfRows rows starting at the 1-based startRow. The same index is removed each time
	// because later rows shift down. startRow+noOfRows-1 must not exceed rowCount. For example,
	// startRow 2 with 3 rows removes rows 2 to 4, and 10 rows become 7. Column objects are
	// untouched.
	if (startRow > 0 && startRow <= rowCount && noOfRows > 0){
	    int indexToRemove = startRow-1;
	    for(int i=0;i<noOfRows;i++){
		((Vector)rows.elementAt(indexToRemove)).removeAllElements();
		Vector currentRow = null;
		rows.removeElementAt(indexToRemove);
		if (hasRowObjects) rowObjects.removeElementAt(indexToRemove);
		rowCount--;
	    }
	}
    }

    /**
    * 	resize
    *
    * 	Removes number of specified rows starting at specified startRow.
    */

    /**
    *  @hidden
    */

    public int getCount() {
	return rowCount;
    }

    /**
    * 	Returns 1-indexed number of rows.
    */

    public void setLabel(int index, String s) {
	setColumnObject(index, s);
    }

    /**
    *	@hidden
    */

    public int compareRows(Object firstRow, Object secondRow, int col) {

	// A null first row sorts before anything, including a null second row. An ItemMeasurer decides
	// for itself. Otherwise the rows are compared by their string forms.
	if (firstRow == null) return -1;
	if (secondRow == null) return 1;

	if (firstRow instanceof ItemMeasurer) 
	    return (((ItemMeasurer)firstRow).measure(secondRow));

	String firstString = firstRow.toString();
	String secondString = secondRow.toString();
	return firstString.compareTo(secondString);  	
    }

    /**
    *	@hidden
    */

    private boolean hasRowObjects = true;
    private boolean hasColumnObjects = true;		
    int colCount = 0;
    int rowCount = 0;
    Vector rows = null;
    Vector columnObjects = null;
    Vector rowObjects = null;
}
