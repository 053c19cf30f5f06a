import com.meltatra.portalserver.netmail.protocol.Message;

import java.util.Calendar;
import java.util.Date;

/**
 * Grid model whose rows are messages; formats and compares message fields
 * by column for display or sort.
 */
class ColumnModel extends DefaultGridModel {
  public String getText (int col, int row)
  {
    return formatColumn (col, (Message) getValueAt (col, row));
  }
    
  ColumnModel (int r, int c) { super (r, c); }

  /** 0 shows the From field in column 4, any other value the To field */
  int useToColumn = 0;

  /** Used to translate the status weight to an NetMail-specific status */
  public static String[] statusLabels = new String[5];
  
  /**
   * Output to the column display
   */
  String formatColumn (int col, Message m)
  {
    try {
      switch (col) {
      case 2:
	// statusWeight indexes statusLabels, which has 5 entries. initStatusLabels must run first, or
	// the text is null.
	return statusLabels[m.statusWeight()];
      case 1:
	// A trailing "*" marks a message with attachments.
	return (Integer.toString (m.IMAPnumber()) +
		(m.hasAttachments() ? "*" : ""));
      case 3:
	if (m.isCached()) 
	  return NetMail.cachedFlag;
	return "";
      case 4:
	if (useToColumn == 0) {	  
	  if (m.from == null)
	    return "";
	  return m.from.formattedList (true, false);
	}
	if (m.to == null)
	  return "";
	return m.to.formattedList (true, false);
      case 7: // subject
	if (m.subj == null)
	  return "";
	return m.subj;
      case 6: {
	// The formatted date is computed once and kept on the message. Same-year messages use
	// thisYearFormat, others olderDateFormat.
	if (m.griddate == null) {
	  Calendar now = Calendar.getInstance (NetMail.locale);
	  now.setTime (m.date);
	  int mYear = now.get (Calendar.YEAR);
	  now.setTime (new Date());
	  int gYear = now.get (Calendar.YEAR);
	  if (mYear == gYear)
	    m.griddate = NetMail.thisYearFormat.format (m.date);
	  else m.griddate = NetMail.olderDateFormat.format (m.date);
	}
	return (m.griddate);
      }
      case 5:{
	String s = "";
	int size = m.intsize;
	// Sizes over 500 show as thousands with one decimal: 1234 gives "1.2K" and 600 gives "0.6K".
	// 123456 gives "123.4", which is cut to "123K". 12345678 stays over 4 characters and shows
	// "big".
	if (size > 500) {
	  String s1 = (size > 1000) ? (Integer.toString (size / 1000)) : "0";
	  s = s1 + ".";
	  s1 = Integer.toString (size % 1000 / 100);
	  s += s1;
	  if (s.length() > 4)
	    s = s.substring (0, s.length() - 2);
	  if (s.length() > 4)
	    s = "big";
	  else s = s + "K";
	} else s = Integer.toString (size);
	return (s);
      }
      }
      return ("");
    } catch (NullPointerException e) {
      return "";
    }
  }
    
  /** Compare different rows
   * @param sortField column whose value is used as the sort key
   * @return a negative number if m1 is less than m2
   */
  public int compareRows (Object p1, Object p2, int sortField)
  {
    Message m1 = (Message) p1;
    Message m2 = (Message) p2;
    switch (sortField) {
    case 1:
      return (m1.IMAPnumber() - m2.IMAPnumber());
    case 2:
      return (m1.statusWeight() - m2.statusWeight());
    case 3:
      // Cached messages sort apart from uncached ones by the flag text.
      return formatColumn (sortField, m1).compareTo (formatColumn (sortField, m2));
    case 4: {
      String s1 = formatColumn (sortField, m1).toLowerCase();
      String s2 = formatColumn (sortField, m2).toLowerCase();
      return s1.compareTo (s2);
    }
    case 5:
      return (m1.intsize - m2.intsize);
    case 6:
      // A message without a date sorts before one with a date.
      if (m1.date == null)
	return -1;
      else if (m2.date == null)
	return 1;
      else if (m1.date.before (m2.date))
	return -1;
      else if (m1.date.after (m2.date))
	return 1;
      return 0;
    case 7: { // subject without a leading "re: ", then date
      String s1 = formatColumn (sortField, m1).toLowerCase();
      String s2 = formatColumn (sortField, m2).toLowerCase();
      // Strips only one lowercase-compared "re: " prefix. Equal subjects fall back to date order.
      if (s1.startsWith ("re: "))
	s1 = s1.substring (4);
      if (s2.startsWith ("re: "))
	s2 = s2.substring (4);
      int test = s1.compareTo (s2);
      if (test != 0)
	return test;
      else  return compareRows (p1, p2, 6);
      }
    }
    return (0);
  }

  static void initStatusLabels ()
  {
    // Keys are "fpd.a0" to "fpd.a4", one per status weight.
    for (int i = 0; i < statusLabels.length; i++)
      statusLabels[i] = NetMail.getString ("fpd.a" + Integer.toString (i));
  }
}
