/*
 * A Vector of Location runs, each holding a start row (index), a row count (row) and a value
 * shared by those rows (column). The field total holds the number of rows covered. resize grows or
 * trims the runs to a new row count. findRun and findRunFrom locate the run that holds a row.
 * assignInRun changes one row's value by splitting a run or merging it into a neighbour with the
 * same value. sumThrough and indexAtOffset convert between a row and its cumulative offset, where
 * each row adds its value.
 */
import java.io.Serializable;
import java.util.Vector;

/* Run-length list of per-row values: each run covers consecutive rows that
 * share the same value */

class SizeList extends Vector implements Serializable {
  
  /**
   * set the rows within this list
   */
  void resize (int r, int defaultColumns)
  {
    int oldCount = total;
    total = r;
    if (total == 0)
      removeAllElements();
    else if (total < oldCount) {
      // remove any extra rows down to new count
      int count = findRun (total - 1);
      Location last = (Location) elementAt (count);
      // The run holding the new last row is cut to end there: a run starting at 8 with total 10
      // keeps 10 - 8 = 2 rows, and later runs are removed.
      last.row = (total - (last.index + 1) + 1);
      if (count < size())
	for (int j = size() - 1; j > count; j--)
	  removeElementAt (j);
    } else if (r > oldCount) {
      // add rows as needed to reach new total
      if (oldCount == 0)
	addElement (new Location (0, r, defaultColumns));
      else {
	Location last = (Location)
	  elementAt (size() - 1);
	// If the last run already has the default value it is lengthened, so 5 rows of 20 resized to 8
	// become one run of 8. Otherwise a new run starts at the old count.
	if (last.column == defaultColumns)
	  last.row += (total - oldCount);
	else addElement(new Location (oldCount, total - oldCount, defaultColumns));
      }
    }
  }
  
  /**
   * row at the given position, each row taking up its value in length
   */
  int indexAtOffset (int p)
  {
    int runStart = 0;
    if (size() > 0) {
      int length = 0;
      for (int i = 0; i < size(); i++) {
	Location l = (Location) elementAt (i);
	// The loop adds row * value per run until p falls inside one. For example, a single run from 0
	// of 3 rows with value 10 and p = 25 gives 0 + (25 + 10) / 10 = 3, capped by getTotal below.
	if (p <= length + l.row * l.column) {
	  runStart = l.index + (p - length + l.column) / l.column;
	  break;
	}
	length = length + l.row * l.column;
      }
    }
    return Math.min (runStart, getTotal());
  }

  int sumThrough (int index)
  {
    int count = findRun (index);
    Location l = (Location) elementAt (count);
    // The partial run counts rows up to and including index, and every earlier run is added in
    // full; runs 0-2 at 10 and 3-4 at 20 with index 4 give 40 + 30 = 70.
    int length = (index - l.index + 1) * l.column;
    if (count > 0) {
      for (int i = 0; i < count; i++) {
	Location last = (Location) elementAt (i);
	length = length + last.column * last.row;
      }
      return length;
    } else return length;
  }
  
  /**
   * sum of value times row count over all runs
   */
  int total ()
  {
    int length = 0;
    for (int i = 0; i < size(); i++) {
      Location l = (Location) elementAt (i);
      length = length + l.column * l.row;
    }
    return length;
  }

  /**
   * give every row the same value
   */
  void fill (int v)
  {
    // An empty list stays empty; otherwise all runs collapse into one covering total rows.
    if (size() > 0) {
      if (size() == 1) {
	Location l = (Location) elementAt (0);
	l.column = v;
      } else {
	removeAllElements();
	addElement (new Location (0, total, v));
      }
    }
  }
  
  /** use this constructor when the value that applies to all locations is
   * known.  This constructor sets total. */
  public SizeList (int c, int initWeight)
  {
    super (0, 10);
    total = c;
    if (c > 0) 
      addElement (new Location (0, c, initWeight));
  }
  /**
   * empty list
   */
  public SizeList () { super(); }
  
  /**
   * value at the given index (for all locations)
   */
  int valueAt (int index)
  {
    Location l = (Location) elementAt (findRun (index));
    return l.column;
  }
  
  int firstIndexOfValue (int value)
  {
    int result = -1;
    for (int i = 0; i < size(); i++) {
      Location l = (Location) elementAt (i);
      if (l.column == value) {
	// This returns the first row of the first run with the value, and lastIndexOfValue returns the
	// last row of the last such run; either returns -1 if no run has it.
	result = l.index;
	break;
      }
    }
    return result;
  }

  int lastIndexOfValue (int value)
  {
    int result = -1;
    for (int i = size() - 1; i >= 0; i--) {
      Location l = (Location) elementAt (i);
      if (l.column == value) {
	result = l.index + l.row - 1;
	break;
      }
    }
    return result;
  }
  
  void fillStrided (int start, int increment, int reps, int value)
  {
    int index = start;
    int run = findRun (index);
    for (int i = 0; i < reps; i++) {
      assignInRun (run, index, value);
      if (i < reps - 1) {
	index = index + increment;
	// The search resumes at the current run and scans forward only, so the later rows must lie at
	// or after it.
	run = findRunFrom (index, run);
      }
    }
  }

  int findRunFrom (int i, int startIndex)
  {
    // A row that no run contains maps to run 0.
    int run1 = 0; // first run when none contains i
    for (int j = startIndex; j < size(); j++) {
      Location l = (Location) elementAt (j);
      if (i >= l.index && i < l.index + l.row) {
	run1 = j;
	break;
      }
    }
    return run1;
  }
  
  private void assignInRun (int run, int index, int value)
  {
    Location loc = (Location) elementAt (run);
    if (loc.column != value) {
      if (loc.row > 1) {
	// in a run
	if (index == loc.index) {
	  // prepend -- new run
	  Location previous = null;
	  if (run > 0)
	    previous = (Location) elementAt (run - 1);
	  // When the first row of the run changes, it joins the previous run if that run has the
	  // value, or else becomes a new one-row run; in both cases loc loses its front row.
	  if (previous != null && previous.column == value) {
	    previous.row++;
	    loc.index++;
	    loc.row--;
	  } else {
	    insertElementAt (new Location (index, 1, value), run);
	    loc.index++;
	    loc.row--;
	  }
	}
	else if (index == loc.index + loc.row - 1) {
	  // append
	  Location next = null;
	  if (run + 1 < size())
	    next = (Location) elementAt (run + 1);
	  // When the last row changes, the same is done toward the next run.
	  if (next != null && next.column == value) {
	    loc.row--;
	    next.index--;
	    next.row++;
	  } else {
	    loc.row--;
	    insertElementAt (new Location (index, 1, value), run + 1);
	  }
	} else {
	  // middle
	  removeElement (loc);
	  insertElementAt (new Location (loc.index, index - loc.index,
					 loc.column),
			   run);
	  insertElementAt (new Location (index, 1, value), run + 1);
	  insertElementAt (new
			   Location (index + 1,
				     loc.row - (index - loc.index) - 1,
				     loc.column),
			   run + 2);
	}
      } else {
	Location previous = null;
	if (run > 0)
	  previous = (Location) elementAt (run - 1);
	Location next = null;
	if (run + 1 < size())
	  next = (Location) elementAt (run + 1);
	// A one-row run is absorbed into an equal previous run, which also swallows an equal next run
	// so that three runs join into one. Failing that it joins an equal next run, or else it only
	// changes its value.
	if (previous != null && previous.column == value) {
	  previous.row++;
	  removeElement (loc);
	  if (next != null && next.column == value) {
	    previous.row += next.row;
	    removeElement (next);
	  }
	} else if (next != null && next.column == value) {
	  next.index--;
	  next.row++;
	  removeElement (loc);
	} else loc.column = value;
      }
    }
    
  }
  
  void assignValue (int index, int value) {
    assignInRun (findRun (index), index, value);
  }

  /**
   * run containing index
   */
  int findRun (int index)
  {
    return findRunFrom (index, 0);
  }
  
  int getTotal() { return total; }

  /**
   * This is the row count; total() instead sums value times rows.
   */
  int total = 0;
}
