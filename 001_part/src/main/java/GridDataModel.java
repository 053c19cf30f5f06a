import java.util.Vector;

/** Abstracted interface to data model for GridView objects.  Includes drawing 
 * and sorting support
 */
public interface GridDataModel {
  /** Set the number of rows */
  public void resize (int count, int defaultColumns);
  /** get the number of rows */
  public int getCount();
  /** inform model of currently selected row */
  public void setSelectedRow (int i);
  /** object stored at a specific row */
  public Object getObjectAt (int i);
  /** column vector at a specific row */
  public Vector getRowVector (int i);
  /** label at a specific index */
  public String getLabelAt (int labelIndex);
  /** set the label at a specific index */
  public void setLabel (int index, String label);
  /** remove the specified row -- anything in this row is removed too. */
  public void removeRow (int i);
  /** return greater than, equal to, or less than depending on whether m1 is
   * bigger, equal or smaller depending on the sort field */
  public int compareRows (Object m1, Object m2, int sortField);
  /** set a range of indices to the same object */
  public void fillRange (int rangeRow, int rangeCount, Object defColumn);
  /** set the object stored at a specific row */
  public void setObjectAt (int r, Object value);
  /** set the column vector at a specific row */
  public void setRowVector (int r, Vector v);
  public Object getValueAt (int rowIndex, int colIndex);
  /** column header at a specific index */
  public String getHeaderAt (int index);
  /**
   * Arguments are column then row, the reverse of getValueAt and setTextAt.
   */
  public String getText (int col, int row);

  /**
   * Row then column, as in getValueAt.
   */
  public void setTextAt (int row, int col, String txt);
}
