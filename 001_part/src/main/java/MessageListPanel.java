import com.meltatra.portalserver.netmail.protocol.Folder;
import com.meltatra.portalserver.netmail.protocol.Message;
import com.meltatra.portalserver.netmail.protocol.Preferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  A list of messages in a folder.
 */
class MessageListPanel extends SpreadGrid implements FolderListener, KeyListener
{
	public void keyPressed(KeyEvent event)
	{
		return;
	}

	// Column whose label depends on the kind of folder shown.
	static int selectedIndex = 4;

	/**
	 *  Find the next unread message in the list.
	 */
	Message findUnreadMessage()
	{
		return findMessage(2);
	}

	int sortKey = 0;
	private int sortDirection2 = 1;
	int viewKey = 0;
	/**
	 * Filled by loadLabels; columnHeaders length also fixes the column count given to the grid.
	 */
	static final String[] folderLabels = new String [7];
	static final String[] columnHeaders = new String [7];
	static final String[] sortNames = new String [7];
	static final String[] viewLabels = new String [7];
	static final int[] columnWidths2 = new int []
		{ 1, 1, 1, 14, 3, 8, 25 };
	// Text style bits for each column (see TextRenderer).
	static final int[] columnAlignments = new int []
		{
			2, 1, 1, 1025, 2, 1025, 1025
		};
	int lastWidth;
	int lastHeight;
	int lastScrollY;
	int lastY;
	private MailClient owner;
	Folder folder;
	private ColumnModel headerModel;
	private boolean initialized = false;
	private boolean updating = false;
	private boolean suppressRefresh = false;
	private boolean filterPending = false;
	private int filterKey = -1;
	long folderUid;
	Object lock;

	/**
	 *  Save the preferences for this list.
	 *
	 *  @param  prefs The preferences to save the layout to.
	 */
	void savePreferences(Preferences prefs)
	{
		prefs.gridHeight = getSize().height;
		prefs.gridColWidths = getColumnWidthsString();
		prefs.sortKey = sortKey;
		prefs.viewKey = viewKey;
	}

	/**
	 *  Update which folder is being shown.
	 */
	void setFolder(Folder folder)
	{
		// A null folder is replaced by an empty one so later calls on folder need no null checks.
		this.folder = (folder != null) ? folder : new Folder(null, "", false);
		folderUid = this.folder.UID;

		if( this.folder.isSentMessagesFolder(owner.mail.session.prefs) )
		{
			// Sent messages folder
			setColumnLabel(selectedIndex, NetMail.getString("fp.b"), true);
			headerModel.useToColumn = 1;
		}
		else
		{
			// Any other folder
			setColumnLabel(selectedIndex, columnHeaders[selectedIndex - 1], true);
			headerModel.useToColumn = 0;
		}

		// Discard this now-meaningless data.
		removeRows(1, getRowCount());
	}

	/**
	 *  Make sure no messages in the list are selected.
	 */
	void refreshMessages()
	{
		clearSelectionAll(true);
	}

	public void keyTyped(KeyEvent e)
	{
		if( (e.getKeyChar() == '\r') || (e.getKeyChar() == '\n') )
		{
			owner.openReadWindow(getSelectedMessage());
		}
	}

	public void selectionChanged(GridEvent e)
	{
		if( !updating )
		{
			owner.repaint();
		}
	}

	/**
	 *  Load preferences for the list view order and size.
	 *
	 *  @param  prefs The preferences to load.
	 */
	void loadPreferences(Preferences prefs)
	{
		if( prefs.sortKey != sortKey )
		{
			// Menu check states follow sortKey and viewKey, so the old item is cleared before the
			// key changes.
			owner.orderItems[sortKey].setState(false);
			sortKey = prefs.sortKey;
			owner.orderItems[sortKey].setState(true);
		}

		if( prefs.viewKey != viewKey )
		{
			owner.viewItems[viewKey].setState(false);
			viewKey = prefs.viewKey;
			owner.viewItems[viewKey].setState(true);
		}

		if( prefs.gridColWidths.length() > 0 )
		{
			setColumnWidths(prefs.gridColWidths, true, true);
		}

		// A saved height under 20 pixels is ignored and the current size kept.
		if( prefs.gridHeight >= 20 )
		{
			setSize(widthOfColumns(1, getColumnCount()), prefs.gridHeight);
		}
	}

	/**
	 *  Fill the message list with message items copied from the currently
	 *  selected folder.
	 */
	void reloadFromFolder()
	{
		synchronized( lock )
		{
			updating = true;

			// Sized for every message; only the first messageCount slots get filled by those
			// passing the view.
			Message[] messages = new Message [folder.size()];
			int messageCount = 0;
			Enumeration e = folder.getMessages();

			while( e.hasMoreElements() )
			{
				Message message = (Message)e.nextElement();

				if( matchesFilter(message, viewKey) )
				{
					messages[messageCount++] = message;
				}

				// Clear the displayIndex
				message.displayIndex = 0;
			}

			// A pending filter replaces the current selection instead of adding to it.
			if( filterPending )
			{
				refreshMessages();
			}

			// Mark all the selected rows as "retainable"
			int rowCount = getRowCount();

			for( int row = 1; row <= rowCount; row++ )
			{
				// Column 1 of each row holds the Message object the whole row shows.
				Message message = (Message)cellObject(1, row);

				// If we need to filter, then select each affected msg.
				if( filterPending && matchesFilter(message, filterKey) )
				{
					selectRow(row, false);
				}

				if( isRowSelected(row) )
				{
					message.displayIndex = 1;
				}
			}

			filterPending = false;

			// Surplus rows beyond the filtered count are dropped before refilling so no stale
			// messages remain.
			if( messageCount < rowCount )
			{
				removeRows(messageCount + 1, rowCount - messageCount);
			}

			for( int i = 1; i <= messageCount; i++ )
			{
				setMessageAt(i, messages[i - 1], false);
			}

			// Sort column index is zero-based, grid columns one-based.
			setSortColumn(sortKey + 1, false, sortDirection2);

			// Reselect the rows we previously marked as selected.
			for( int i = 1; i <= messageCount; i++ )
			{
				if( ((Message)cellObject(1, i)).displayIndex == 1 )
				{
					selectRow(i, false);
				}
			}

			updateLayout(false);

			try
			{
				repaint();
				owner.repaint();
			}
			catch( ArrayIndexOutOfBoundsException e2 )
			{
			}

			// Cleared last so selectionChanged stays quiet during the whole reload.
			updating = false;
		}
	}

	/**
	 *  Select the given message.
	 *
	 *  @param  message The message to select.
	 */
	boolean selectMessage(Message message)
	{
		if( message == null )
		{
			return false;
		}

		Message[] messages = new Message [1];

		messages[0] = message;

		return selectMessages(messages);
	}

	public void cellClicked(GridEvent e)
	{
		return;
	}

	/**
	 *  Load tables describing the interface labels.
	 */
	static void loadLabels()
	{
		for( int i = 0; i < folderLabels.length; i++ )
		{
			folderLabels[i] = NetMail.getString("fp.a" + i);
		}

		for( int i = 0; i < columnHeaders.length; i++ )
		{
			columnHeaders[i] = NetMail.getString("fp.c" + i);
		}

		for( int i = 0; i < sortNames.length; i++ )
		{
			sortNames[i] = NetMail.getString("fp.s" + i);
		}

		for( int i = 0; i < viewLabels.length; i++ )
		{
			viewLabels[i] = NetMail.getString("fp.v" + i);
		}
	}

	public void keyReleased(KeyEvent e)
	{
		if( e.getKeyChar() == '\177' )
		{
			owner.setMessagesRead(getSelectedMessages(), true);
		}
	}

	public void cellSelected(GridEvent e)
	{
		return;
	}

	/**
	 *  Find the next message marked as found.
	 */
	Message findFoundMessage()
	{
		return findMessage(1);
	}

	/**
	 *  Update which message is displayed at the given index.
	 *
	 *  @param  index The row number to place this message at.
	 *  @param  message The message to put in the list.
	 *  @param  redisplay If true then set the row even if it already holds
	 *  this message.
	 */
	public void setMessageAt(int index, Message message, boolean redisplay)
	{
		if( index > getRowCount() )
		{
			setRowCount(index, false);
		}

		// Skips rewriting rows that already show this same object unless forced.
		if( redisplay || (cellObject(1, index) != message) )
		{
			for( int i = 1; i <= getColumnCount(); i++ )
			{
				setCellObject(i, index, message, false);
			}
		}
	}

	public void editingStarted(GridEvent e)
	{
		return;
	}

	public void columnResized(GridEvent e)
	{
		updateLayout(true);
	}

	/**
	 *  Update the list after a message has been deleted by selecting the
	 *  message that follows it.
	 *
	 *  @param  message The message that was just deleted.
	 *  @return the message that is now selected, or null.
	 */
	Message deleteMessage(Message message)
	{
		synchronized( lock )
		{
			if( !selectMessage(message) )
			{
				return null;
			}

			// selectMessage picked the deleted message's row; findFirstMessage then moves to the
			// row after it.
			selectMessages(new Message[] { findFirstMessage() });

			return getSelectedMessage();
		}
	}

	public void editingStopped(GridEvent e)
	{
		return;
	}

	/**
	 *  Get the currently selected message. This routine will return null if
	 *  there is no selected message or if more than one message is selected.
	 *
	 *  @return the single message selected or null.
	 */
	Message getSelectedMessage()
	{
		Message[] retval = getSelectedMessages();

		if( retval.length == 1 )
		{
			return retval[0];
		}

		return null;
	}

	/**
	 *  Select the messages that match the given view key and reload the
	 *  folder contents.<p>
	 *
	 *  @param viewKey The view key to select by.
	 */
	void setFilter(int viewKey)
	{
		filterPending = true;
		filterKey = viewKey;
		reloadFromFolder();
	}

	/**
	 *  Check whether this message passes the given view filter.
	 */
	private boolean matchesFilter(Message message, int viewKey)
	{
		switch( viewKey )
		{
			default:
			case 0:
			{
				// All
				break;
			}
			case 1:
			{
				// statusweight 4 is the only value that passes view 1; view 6 likewise accepts
				// only 3.
				if( message.statusweight != 4 )
				{
					return false;
				}

				break;
			}
			case 2:
			{
				// Not deleted
				if( message.isDeleted() )
				{
					return false;
				}

				break;
			}
			case 3:
			{
				// Cached
				return message.isCached();
			}
			case 4:
			{
				// Not cached
				if( message.isCached() )
				{
					return false;
				}

				break;
			}
			case 5:
			{
				// Found
				return message.found;
			}
			case 6:
			{
				if( message.statusweight != 3 )
				{
					return false;
				}
			}
		}

		return true;
	}

	public void editingCanceled(GridEvent e)
	{
		return;
	}

	/**
	 *  Create a new message list panel for the given frame.
	 *
	 *  @param  owner The frame that the the panel is to be a part of.
	 */
	MessageListPanel(MailClient owner)
	{
		// Header labels are set through setRowLabel, so grid rows stand for the visible columns.
		super(0, MessageListPanel.columnHeaders.length);

		this.owner = owner;

		folder = new Folder(null, "", false);
		folderUid = folder.UID;
		headerModel = new ColumnModel(0, MessageListPanel.columnHeaders.length);
		setModel(headerModel, false);

		addListener(this);
		setSelectionColor(Color.blue);
		setRowSelectable(true);
		setMultiSelect(true);
		setCellSelectable(false);
		setColumnSelectable(false);
		setRaisedBorder(false);
		setHorizontalLinesVisible(false);
		setVerticalLinesVisible(false);
		setHorizontalPolicy(2);
		setCellPadding(new Point(2, 1));
		setRowResizable(false);
		setRowHeaderWidth(0);
		addKeyListener(this);

		for( int i = 1; i <= MessageListPanel.columnHeaders.length; i++ )
		{
			setColumnLabel(i, columnHeaders[i - 1], false);
		}

		setAllColumnsSortable(true);
		setSortColumn(sortKey + 1, false, 1);
		buildColumns();
		// The owner object serves as the shared lock for all list updates, matching other code
		// locking on it.
		lock = owner;
		initialized = true;
	}

	public void rowResized(GridEvent e)
	{
		return;
	}

	/**
	 *  Select the list of messages in the given array. If this list length
	 *  is 0, then un-select all.
	 *
	 *  @param  messages The array of messages to select.
	 *  @return true if any messages were selected.
	 */
	boolean selectMessages(Message[] messages)
	{
		synchronized( lock )
		{
			// Keeps ensureSelection from selecting a message while the selection is being rebuilt.
			suppressRefresh = true;

			boolean selectedAny = false;

			refreshMessages();

			// Each message selects at most its first matching row; null entries and absent
			// messages are skipped.
			for( int i = 0; i < messages.length; i++ )
			{
				if( messages[i] != null )
				{
					for( int row = 1; row <= getRowCount(); row++ )
					{
						if( messages[i] == cellObject(1, row) )
						{
							selectRow(row, true);
							scrollToRow(row);
							selectedAny = true;

							break;
						}
					}
				}
			}

			suppressRefresh = false;

			return selectedAny;
		}
	}

	/**
	 *  Handle an event notifying of a change in the column being sorted on.
	 *  Choosing the current sort column again reverses the direction.
	 *
	 *  @param  e The event carrying the chosen column.
	 */
	public void columnHeaderClicked(GridEvent e)
	{
		owner.orderItems[sortKey].setState(false);

		int sortDirection = 1;

		// Choosing the current column flips direction; a new column always starts ascending.
		if( (e.getCol() - 1) == sortKey )
		{
			sortDirection = (sortDirection2 == 1) ? -1 : 1;
		}

		sortDirection2 = sortDirection;
		sortKey = e.getCol() - 1;
		owner.orderItems[sortKey].setState(true);
		// Reloading the list rebuilds the rows in the new order.
		reloadFromFolder();
	}

	/**
	 *  Redistribute the current column widths to fit the space they are
	 *  in.
	 *
	 *  @param fullRedraw true to give all spare room to the last column and
	 *  resize even when nothing changed.
	 */
	void updateLayout(boolean fullRedraw)
	{
		Point bottom = getLastVisibleCell();
		int lastRowVisible = bottom.y;
		int firstRowVisible = getFirstVisibleCell().y;
		Dimension size = getSize();

		// Recomputes only when size or the visible rows changed, or a full redraw is asked.
		if( fullRedraw || (size.width != lastWidth) || (size.height != lastHeight) || (lastScrollY != lastRowVisible) || (lastY != firstRowVisible) )
		{
			int columnCount = getColumnCount();
			// 16 pixels are kept for the scroll bar when not all rows are in view.
			int scrollW = ((lastRowVisible < getRowCount()) || (firstRowVisible > 1)) ? 16 : 0;

			// Room left over once the widths of all columns are taken out.
			int avail = size.width - scrollW - widthOfColumns(1, columnCount);

			// Find how to redistribute the room between the resized columns.
			int midWidth = 0;
			int lastColumnWidth = 0;

			if( fullRedraw )
			{
				// A full redraw puts all spare room, even a negative amount, into the last column.
				lastColumnWidth = columnWidth(columnCount) + avail;
			}
			else
			{
				// Split the room between column 4 and the last column.
				int half = avail / 2;

				midWidth = columnWidth(4) + half;
				lastColumnWidth = columnWidth(columnCount) + (avail - half);
			}

			// If a resized column would get too narrow then don't
			// fix the widths.
			if( (lastColumnWidth < 20) || (!fullRedraw && (midWidth < 20)) )
			{
				// Below 20 pixels the fixed-width policy is dropped; exactly 20 changes no policy
				// or width.
				setHorizontalPolicy(1);
			}

			if( (lastColumnWidth > 20) && (fullRedraw || (midWidth > 20)) )
			{
				setHorizontalPolicy(2);
				resizeColumn(columnCount, lastColumnWidth, true, false);

				if( !fullRedraw )
				{
					resizeColumn(4, midWidth, true, false);
				}
			}

			try
			{
				repaint();
			}
			catch( NullPointerException e2 )
			{
			}

			// The size is read again after resizing so the next call compares with what was really
			// laid out.
			Dimension newSize = getSize();

			lastScrollY = lastRowVisible;
			lastY = firstRowVisible;
			lastWidth = newSize.width;
			lastHeight = newSize.height;
		}
	}

	/**
	 *  Find the next message after the single selected row (or from the top
	 *  when not exactly one row is selected) that meets the given criteria.
	 *
	 *  @param  kind 0 for any message, 1 for a found message, 2 for one
	 *  without flag bit 8.
	 *  @return null if none found, otherwise the first message matching.
	 */
	private Message findMessage(int kind)
	{
		// Find the selected Cell
		int selected = 0;
		Vector selectedRows = getSelectedRows();

		if( (selectedRows != null) && (selectedRows.size() == 1) )
		{
			selected = ((Integer)selectedRows.firstElement()).intValue();
		}

		// With zero or several rows selected the search begins at row 1.
		for( int i = selected + 1; i <= getRowCount(); i++ )
		{
			Message message = (Message)cellObject(1, i);

			// Skip rows without a message.
			if( message != null )
			{
				switch( kind )
				{
					case 0:
					{
						return message;
					}
					case 1:
					{
						if( message.found )
						{
							return message;
						}

						break;
					}
					case 2:
					{
						if( (message.flags & 8) == 0 )
						{
							return message;
						}

						break;
					}
					default:
					{
						break;
					}
				}
			}
		}

		return null;
	}

	/**
	 *  Make sure something is selected, choose the first unread message to
	 *  get the honor.
	 */
	void ensureSelection()
	{
		if( suppressRefresh )
		{
			// Don't do this if we are currently updating the selection
			// to avoid re-entrancy.
			return;
		}

		if( getSelectedMessages().length == 0 )
		{
			selectMessage(findUnreadMessage());
		}
	}

	/**
	 *  Set up the styles and widths of the columns of the message list.
	 */
	void buildColumns()
	{
		Font bodyFont = NetMail.dialogFont;
		Color bodyForegroundColor = NetMail.defaultTextColor;
		Color bodyBackgroundColor = NetMail.backgroundColor;

		Font headerFont = new Font(NetMail.dialogFont.getName(), 1, NetMail.dialogFont.getSize());
		FontMetrics headerFontMetrics = getFontMetrics(headerFont);
		Color headerForegroundColor = Color.black;
		Color headerBackgroundColor = Color.lightGray;

		CellStyle style = getHeaderStyle();

		style.setFont(headerFont);
		style.setForeground(headerForegroundColor);
		style.setBackground(headerBackgroundColor);
		style.setFlags(1);
		setHeaderStyle(style, false);
		setColumnHeaderHeight(headerFontMetrics.getHeight() + 4);

		setCellBackground(bodyBackgroundColor);

		for( int i = 1; i <= getColumnCount(); i++ )
		{
			style = styleAt(i, 0);
			style.setFont(bodyFont);
			style.setForeground(bodyForegroundColor);
			style.setBackground(bodyBackgroundColor);
			style.setFlags(columnAlignments[i - 1]);
			setColumnStyle(i, style, false);

			// Default widths unless saved ones exist.
			if( owner.mail.session.prefs.gridColWidths.length() <= 0 )
			{
				// Default width is the header label plus the given number of 'o' widths for that
				// column.
				resizeColumn(i, headerFontMetrics.stringWidth(columnLabel(i)) + (headerFontMetrics.charWidth('o') * MessageListPanel.columnWidths2[i - 1]), true, false);
			}
		}

		setDefaultRowHeight(-1);

		if( initialized )
		{
			repaint();
		}
		else
		{
			// Before construction finishes the panel is sized to all columns and 14 rows.
			setSize(widthOfColumns(1, MessageListPanel.columnHeaders.length), 14 * rowHeightOf(0));
		}
	}

	/**
	 *  Build an array of all the selected messages.
	 */
	Message[] getSelectedMessages()
	{
		synchronized( lock )
		{
			Vector indexes = getSelectedRows();

			if( indexes != null )
			{
				Message[] messages = new Message [indexes.size()];
				int i = 0;
				Enumeration e = indexes.elements();

				while( e.hasMoreElements() )
				{
					int index = ((Integer)e.nextElement()).intValue();

					// Rows without a message put null into the returned array.
					messages[i++] = (Message)cellObject(1, index);
				}

				return messages;
			}
			else
			{
				return new Message [0];
			}
		}
	}

	/**
	 *  Get the message in the next row in the list.
	 *
	 * @param  message The message that we are supposed to be using as the base record
	 *  of the search.
	 */
	Message getNextMessage(Message message)
	{
		// Stops before the last row, since the last message has no next; not found also returns
		// null.
		for( int i = 1; i < getRowCount(); i++ )
		{
			if( (Message)cellObject(1, i) == message )
			{
				// Once the message we are looking for is found, then
				// just return the next in the list.
				return (Message)cellObject(1, i + 1);
			}
		}

		return null;
	}

	/**
	 *  Handle the event of a message being selected by the user.
	 *
	 *  @param  e The event carrying the row the selection was made on.
	 */
	public void cellDoubleClicked(GridEvent e)
	{
		// Row 0 is the header row, so header clicks do not open a message.
		if( (e.getRow() > 0) )
		{
			owner.openReadWindow(getSelectedMessage());
		}
	}

	/**
	 *  Get the name of the currently shown folder.
	 *
	 *  @return the name of the folder.
	 */
	String getFolderName()
	{
		return folder.getName();
	}

	/**
	 *  Find the first message after the selected row.
	 */
	Message findFirstMessage()
	{
		return findMessage(0);
	}

	/**
	 *  Get the list entry of the given message.
	 *
	 *  @return the message if a row shows it, otherwise null.
	 */
	Message entryFor(Message message)
	{
		for( int row = 1; row <= getRowCount(); row++ )
		{
			if( cellObject(1, row) == message )
			{
				return message;
			}
		}

		return null;
	}

	/**
	 *  Forget the results of the last search and the selection.
	 */
	void clearResults()
	{
		for( Enumeration e = folder.getMessages(); e.hasMoreElements(); )
		{
			((Message)e.nextElement()).found = false;
		}

		refreshMessages();
	}
}
