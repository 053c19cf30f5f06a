/*
 * Sparse per-cell storage in which each row slot holds a Hashtable from column Integer to value,
 * or null when the row has none. Row numbers are shifted by one into the vector, so rows -1
 * through rowCount fit its rowCount + 2 slots. set creates a row's table on the first non-null
 * value and removes the column entry when given null. setRowCount and setColumnCount drop entries
 * beyond the new bounds.
 */
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class StyleCache extends Object implements Serializable {
    Vector rows=null;
    int colCount, rowCount=0;
    
    public Object get(int col, int row) {
	Hashtable r = getRowStyles(row);
	if (r != null)
	    return r.get(new Integer(col));
	else
	    return null;
    }

    public int size() {
	return rows.size();
    }
    
    public void setRowCount(int n) {
	if (n != rowCount) {
	    int x, tmp = rowCount;
	    rowCount = n;
	    if (rowCount < tmp) {
		// Shrinking from 8 rows to 5 clears rows 6, 7 and 8 before the vector is cut.
		for (x = rowCount + 1; x <= tmp; x++) {
		    Hashtable r;
		    r = removeRow(x);		
		    if (r != null) {
			r.clear();
			r = null;
		    }

		}
	    }

	    // Keeps rowCount + 2 slots: rowCount 5 gives slots 0 to 6 for rows -1 to 5.
	    rows.setSize(rowCount + 2);
	}
    }

    public StyleCache(int rowCount, int colCount) {
	this.rowCount = rowCount;
	this.colCount = colCount;
	rows = new Vector(this.rowCount + 2, 20);
	rows.setSize(this.rowCount + 2);
    }

    public StyleCache() {
	colCount = 0;
	rows = new Vector(2, 20);
	rows.setSize(2);
    }
    
    public String toString() {
	StringBuffer b = new StringBuffer("AttributesMatrix  fNumRows: ");
	Enumeration e;
	Hashtable h;
	b.append(rowCount).append("  fNumCols: ").append(colCount).append("\nfRows:  [\n");

	e = rows.elements();
	while (e.hasMoreElements()) {
	    h = (Hashtable)e.nextElement();
	    b.append(String.valueOf(h)).append("\n");
	}
	b.append("\n]");
	return b.toString();
    }

    public void set(int col, int row, Object o) {
	Integer c = new Integer(col);

	Hashtable r = getRowStyles(row);

	if ((o != null) && (r == null)) {
	    // Initial capacity is half the column count but at least 5, so 20 columns gives 10.
	    r = new Hashtable(Math.max(colCount / 2, 5));
	    setRowStyles(r, row);
	}
	if (r != null) {
	    if (o != null)
		r.put(c, o);
	    else
		r.remove(c);

	    if ((o == null) && (r.size() == 0)) {
		setRowStyles(null, row);
		r = null;
	    } 
	}
    }
    
    public void setRowStyles(Hashtable r, int row) {
	// A null table is ignored, so this never clears a row; removeRow does that.
	if (r != null)
	    rows.setElementAt(r, row + 1);
    }

    public void setColumnCount(int n) {
	if (n != colCount) 	{
	    int i, j, tmp = colCount;
	    Hashtable r;
	    colCount = n;
	    if (colCount < tmp) {
		// Walks rows 0 through rowCount and drops column keys from colCount+1 up to the old count.
		// Shrinking from 6 columns to 4 removes keys 5 and 6.
		for (i = 0; i <= rowCount; i++) {
		    r = getRowStyles(i);
		    if (r != null)
			for (j = colCount + 1; j <= tmp; j++){
			    r.remove(new Integer(j));
			}
		}
	    }
	}
    }

    public Hashtable removeRow(int row) 	{
	Hashtable ht = (Hashtable)rows.elementAt(row + 1);
	rows.setElementAt(null, row + 1);
	return ht;
    }
    
    public Hashtable getRowStyles(int row) {
	return (Hashtable)rows.elementAt(row + 1);
    }
}
