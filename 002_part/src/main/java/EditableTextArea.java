import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class EditableTextArea extends TextComponentBase
{
    // Fields
    boolean followCaret = true;
    int preferredColumn = -1;
    boolean multiLine = true;
    // cursor columns visited on each row, keyed by the row number
    Hashtable columnHistory = new Hashtable();

    // Internal utility methods
    protected void recordColumn(int row, int column)
    {
        Vector l = null;
        if (columnHistory.containsKey(String.valueOf(row))) {
            l = (Vector) columnHistory.get(String.valueOf(row));
        } else {
            l = new Vector();
        }
        l.addElement(new Integer(column));
        columnHistory.put(String.valueOf(row), l);
    }

    // Event handling
    protected void processMouseEvent(MouseEvent evt)
    {
        super.processMouseEvent(evt);

        if (evt.getID() == MouseEvent.MOUSE_PRESSED) {
            columnHistory.clear(); // clear column history
            preferredColumn = -1;
        }
    }

    protected void processMouseMotionEvent(MouseEvent evt)
    {
        evt.getPoint();

        if (evt.getID() == MouseEvent.MOUSE_DRAGGED) {
            super.processMouseMotionEvent(evt);
            ensureCaretVisible();
        } else {
            super.processMouseMotionEvent(evt);
        }
    }

    // Keyboard handling methods
    protected void moveUp(int mode)
    {
        TextLine current = (TextLine) lines.elementAt(caret.y);
        int column = current.getCursor();

        // check if there is anywhere to move
        if (column == 0) {
            if (current.getOffsetX() > 0) {
                setHorizontalScroll(0);
                repaint();
                return;
            }
            if (caret.y == 0) {
                return; // first visual line
            }
        }

        columnHistory.clear(); // clear column history
        preferredColumn = -1;

        clearSelectionAnchor();

        Point start = selectionStart;
        Point end = selectionEnd;

        if ((end.y < start.y) || ((end.y == start.y) && (end.x < start.x))) {
            Point tmp = end;
            end = start;
            start = tmp;
        }

        TextLine prev = null;
        if (column == 0) {
            // move anchor
            caret.y--;
            prev = (TextLine) lines.elementAt(caret.y);
            // put cursor at end of last visual line
            prev.placeCursor(true, getSize().width, KeyEvent.VK_LEFT);
            // change selection if necessary
            if (mode == 1) {
                if (current.getSelectionMode() == 0) {
                    current.setSelectionMode(1);
                    current.setSelectionStart(0);
                    selectionStart.y = caret.y + 1;
                    selectionStart.x = 0;
                }
                if (prev.getSelectionMode() == 0) {
                    // set selection on previous
                    prev.setSelectionMode(1);
                    prev.setSelectionStart(prev.getCursor());
                }
                int col = (prev.getText().length() > 0) ? prev.getCursor() - 1 : prev.getCursor();
                prev.setCursor(col);
                selectionEnd.x = col;
                selectionEnd.y = caret.y;
                prev.setSelectionEnd(col);
            } else { // we are simply moving
                if (hasSelection()) {
                    caret.y = start.y;
                    caret.x = start.x;
                    TextLine destinationLine = (TextLine) lines.elementAt(caret.y);
                    destinationLine.setCursor(start.x);
                    extendSelection();
                }
                updateCaret();
            }
        } else {
            // move anchor locally
            column--;
            current.setCursor(column);

            // change selection if necessary
            if (mode == 1) {
                if (current.getSelectionMode() == 0) {
                    // set selection locally
                    current.setSelectionMode(1);
                    current.setSelectionStart(column + 1);
                    selectionStart.y = caret.y;
                    selectionStart.x = column + 1;
                }
                // extend local selection
                selectionEnd.x = column;
                selectionEnd.y = caret.y;
                current.setSelectionEnd(column);
            } else { // we are simply moving
                if (hasSelection()) {
                    caret.y = start.y;
                    caret.x = start.x;
                    TextLine destinationLine = (TextLine) lines.elementAt(caret.y);
                    destinationLine.setCursor(start.x);
                    extendSelection();
                }
                updateCaret();
            }
            if (!isLocked() && current.getLocation().x < (margins.left + 2)) {
                int xpos = current.getOffsetX() - getSize().width / 2;
                xpos = (xpos < 0) ? 0 : xpos;
                setHorizontalScroll(xpos);
            }
        }
        if (followCaret) {
            ensureCaretVisible();
        }

        repaint();
    }

    protected void moveDown(int mode)
    {
        TextLine current = (TextLine) lines.elementAt(caret.y);

        if (current.isLastVisualLine() && caret.y == lines.size() - 1) {
            moveToLineEnd(mode);
            return; // last visual line
        }

        clearSelectionAnchor();

        TextLine next = null;
        if (current.isLastVisualLine()) {
            // move anchor
            recordColumn(caret.y, current.getCursor());
            int last = 0;
            if (preferredColumn == -1) {
                last = current.getLocation().x;
                preferredColumn = last;
            } else {
                last = preferredColumn;
            }
            caret.y++;
            next = (TextLine) lines.elementAt(caret.y);
            int newColumn = findNextColumn(caret.y, 0);
            if (newColumn == -1) {
                next.placeCursor(false, last, KeyEvent.VK_DOWN);
            } else {
                next.setCursor(newColumn);
            }
            // change selection if necessary
            if (mode == 1) {
                if (current.getSelectionMode() == 0) {
                    // set selection on current
                    current.setSelectionMode(1);
                    current.setSelectionStart(current.getCursor());
                    selectionStart.x = current.getCursor();
                    selectionStart.y = caret.y - 1;
                    if (followCaret) {
                        lastScrollOffset = scrollOffset;
                    }
                }
                current.setSelectionEnd(current.getText().length());
                if (next.getSelectionMode() == 0) {
                    // set selection on next
                    next.setSelectionMode(1);
                    next.setSelectionStart(0);
                }
                selectionEnd.x = next.getCursor();
                selectionEnd.y = caret.y;
                next.setSelectionEnd(next.getCursor());
            } else { // we are simply moving
                if (current.getSelectionMode() != 0) {
                    extendSelection();
                }
                updateCaret();
            }
        } else {
            // move anchor locally
            int column = current.getCursor();
            recordColumn(caret.y, column);
            int newColumn = findNextColumn(caret.y, column);
            if (newColumn == -1) {
                current.moveCursorRight();
            } else {
                current.setCursor(newColumn);
            }
            // get current position
            int pos = current.getCursor();
            // change selection if necessary
            if (mode == 1) {
                if (current.getSelectionMode() == 0) {
                    // set selection on current
                    current.setSelectionMode(1);
                    current.setSelectionStart(column);
                    selectionStart.x = column;
                    selectionStart.y = caret.y;
                    if (followCaret) {
                        lastScrollOffset = scrollOffset;
                    }
                }
                selectionEnd.x = pos;
                selectionEnd.y = caret.y;
                current.setSelectionEnd(pos);
            } else { // we are simply moving
                if (current.getSelectionMode() != 0) {
                    extendSelection();
                }
                updateCaret();
            }
        }
        if (followCaret) {
            ensureCaretVisible();
        }

        repaint();
    }

    protected void moveLeft(int mode)
    {
        TextLine current = (TextLine) lines.elementAt(caret.y);
        int pos = 0;

        if (current.isFirstVisualLine() && caret.y == 0) {
            moveToLineStart(mode);
            return; // first visual line
        }

        clearSelectionAnchor();

        TextLine prev = null;
        if (current.isFirstVisualLine()) {
            // move anchor
            int newx = 0;
            if (preferredColumn == -1) {
                newx = current.getLocation().x;
                preferredColumn = newx;
            } else {
                newx = preferredColumn;
            }
            recordColumn(caret.y, current.getCursor());
            caret.y--;
            prev = (TextLine) lines.elementAt(caret.y);
            pos = findPreviousColumn(caret.y, prev.getText().length());
            if (pos == -1) {
                prev.placeCursor(true, newx, KeyEvent.VK_UP);
            } else {
                prev.setCursor(pos);
            }
            // change selection if necessary
            if (mode == 1) {
                if (current.getSelectionMode() == 0) {
                    // set selection on current
                    current.setSelectionMode(1);
                    current.setSelectionStart(current.getCursor());
                    selectionStart.x = current.getCursor();
                    selectionStart.y = caret.y + 1;
                }
                current.setSelectionEnd(0);
                if (prev.getSelectionMode() == 0) {
                    // set selection on previous
                    prev.setSelectionMode(1);
                    prev.setSelectionStart(prev.getText().length());
                }
                selectionEnd.x = prev.getCursor();
                selectionEnd.y = caret.y;
                prev.setSelectionEnd(prev.getCursor());
            } else { // we are simply moving
                if (current.getSelectionMode() != 0) {
                    extendSelection();
                }
                updateCaret();
            }
        } else {
            int column = current.getCursor();
            recordColumn(caret.y, column);
            int newColumn = findPreviousColumn(caret.y, column);
            if (newColumn == -1) {
                current.moveCursorLeft();
            } else {
                current.setCursor(newColumn);
            }
            // get current position
            pos = current.getCursor();
            // change selection if necessary
            if (mode == 1) {
                if (current.getSelectionMode() == 0) {
                    // set selection on current
                    current.setSelectionMode(1);
                    current.setSelectionStart(column);
                    selectionStart.x = column;
                    selectionStart.y = caret.y;
                }
                selectionEnd.x = pos;
                selectionEnd.y = caret.y;
                current.setSelectionEnd(pos);
            } else {
                if (current.getSelectionMode() != 0) {
                    extendSelection();
                }
                updateCaret();
            }
        }
        if (followCaret) {
            ensureCaretVisible();
            lastScrollOffset = scrollOffset;
        }

        repaint();
    }

    protected void moveRight(int mode)
    {
        TextLine current = (TextLine) lines.elementAt(caret.y);
        int column = current.getCursor();

        // move right
        if (caret.y == lines.size() - 1 && column == current.getText().length()) {
            return;
        }

        columnHistory.clear(); // clear column history
        preferredColumn = -1;

        clearSelectionAnchor();

        Point start = selectionStart;
        Point end = selectionEnd;

        if ((end.y < start.y) || ((end.y == start.y) && (end.x < start.x))) {
            Point tmp = end;
            end = start;
            start = tmp;
        }

        // Eventually set anchor on next visual line
        TextLine next = null;
        if (column == current.getText().length()) {
            // move anchor
            caret.y++;
            next = (TextLine) lines.elementAt(caret.y);
            next.placeCursor(false, 0, KeyEvent.VK_RIGHT);
            if (mode == 1) {
                if (current.getSelectionMode() == 0) {
                    // set selection on current
                    current.setSelectionMode(1);
                    current.setSelectionStart(column);
                    selectionStart.x = column;
                    selectionStart.y = caret.y - 1;
                }
                if (next.getSelectionMode() == 0) {
                    // set selection on next
                    next.setSelectionMode(1);
                    next.setSelectionStart(0);
                }
                int offset = (next.getText().length() > 0) ? 1 : 0;
                selectionEnd.x = offset;
                selectionEnd.y = caret.y;
                next.setCursor(offset);
                next.setSelectionEnd(offset);
            } else { // we are simply moving
                if (hasSelection()) {
                    caret.y = end.y;
                    caret.x = end.x;
                    TextLine destinationLine = (TextLine) lines.elementAt(caret.y);
                    destinationLine.setCursor(end.x);
                    extendSelection();
                }
                updateCaret();
            }
        } else {
            // move anchor locally
            column++;
            current.setCursor(column);
            if (mode == 1) {
                // modify current selection locally
                if (current.getSelectionMode() == 0) {
                    // set selection locally
                    current.setSelectionMode(1);
                    current.setSelectionStart(column - 1);
                    selectionStart.x = column - 1;
                    selectionStart.y = caret.y;
                }
                // extend local selection
                selectionEnd.x = column;
                selectionEnd.y = caret.y;
                current.setSelectionEnd(column);
            } else { // we are simply moving
                if (hasSelection()) {
                    caret.y = end.y;
                    caret.x = end.x;
                    TextLine destinationLine = (TextLine) lines.elementAt(caret.y);
                    destinationLine.setCursor(end.x);
                    extendSelection();
                }
                updateCaret();
            }
        }
        if (followCaret) {
            ensureCaretVisible();
        }

        repaint();
    }

    public void handleMouseButton(int which)
    {
        if (which != 1) {
            setSelectionVisible(false);
        }
        super.handleMouseButton(which);
    }

    protected int findPreviousColumn(int row, int col)
    {
        if (columnHistory.size() == 0) {
            return -1;
        }
        if (columnHistory.containsKey(String.valueOf(row))) {
            int previous = -1;
            Vector v = (Vector) columnHistory.get(String.valueOf(row));
            for (int i = 0; i < v.size(); i++) {
                int next = ((Integer) v.elementAt(i)).intValue();
                if (next < col) {
                    previous = Math.max(previous, next);
                }
            }
            return previous;
        }
        return -1;
    }

    protected int findNextColumn(int row, int col)
    {
        if (columnHistory.size() == 0) {
            return -1; // no history
        }
        if (columnHistory.containsKey(String.valueOf(row))) {
            int previous = -1;
            Vector v = (Vector) columnHistory.get(String.valueOf(row));
            for (int i = 0; i < v.size(); i++) {
                int next = ((Integer) v.elementAt(i)).intValue();
                if (next > col) {
                    previous = (previous == -1) ? next : Math.min(previous, next);
                }
            }
            return previous;
        }
        return -1; // not in column history for this line
    }

    protected boolean insertCharacter(char c)
    {
        if (c == '\u0000') { // null character
            return false;
        }

        if (lines == null || caret.y < 0 || caret.y > lines.size() - 1) {
            return false;
        }

        columnHistory.clear(); // clear column history
        preferredColumn = -1;

        if (hasSelection()) {
            setSelectionActive(false);
            if (textListener != null) {
                textListener.textValueChanged(eventSource);
            }
            if (followCaret) {
                ensureCaretVisible();
            }
            updateCaret();
        }

        TextLine current = (TextLine) lines.elementAt(caret.y);
        if (current.insertChar(c, (!isLocked() && !selectionVisible))) {
            if (textListener != null) {
                textListener.textValueChanged(eventSource);
            }
            if (followCaret) {
                ensureCaretVisible();
            }
            updateSelection();
            return true;
        }
        return false;
    }

    protected void insertLineBreak()
    {
        if (!isMultiLineActive()) {
            super.insertLineBreak();
            return;
        }

        if (hasSelection()) {
            setSelectionActive(false);
            if (textListener != null) {
                textListener.textValueChanged(eventSource);
            }
            updateCaret();
        }

        TextLine newLine = null;
        TextLine currentLine = (TextLine) lines.elementAt(caret.y);
        String value = currentLine.getString();
        columnHistory.clear(); // clear column history
        if (value != null && value.length() >= 1) {
            newLine = new TextLine(this, value);
        } else {
            newLine = new TextLine(this, "");
        }
        newLine.setFont(getFont());
        newLine.setFontMetrics(getFontMetrics(getFont()));
        newLine.setWidth(getSize().width - margins.left - margins.right);
        newLine.setForeground(getForeground());
        newLine.setBackground(getBackground());
        newLine.setMargins(margins);
        newLine.setColumnWidth(columnWidth);
        newLine.setSelectionVisible(isWordWrap());
        newLine.setReadOnly(isLocked());
        lines.insertElementAt(newLine, caret.y + 1);
        caret.y++;
        newLine.setCursor(0);
        if (followCaret) {
            ensureCaretVisible();
        }
        setHorizontalScroll(0);

        if (textListener != null) {
            textListener.textValueChanged(eventSource);
        }
        repaint();
    }

    protected void deleteBackward()
    {
        columnHistory.clear(); // clear column history
        if (hasSelection()) {
            setSelectionActive(false);
            if (textListener != null) {
                textListener.textValueChanged(eventSource);
            }
            updateCaret();
        } else {
            TextLine current = (TextLine) lines.elementAt(caret.y);
            if (!isLocked() && current.getCursor() == 0) {
                if (current.getOffsetX() > 0) {
                    setHorizontalScroll(0);
                    repaint();
                    return;
                }
                if (caret.y == 0) {
                    return; // first visual line
                }
            } else if (caret.y == 0 && current.getCursor() == 0) {
                return;
            }

            clearSelectionAnchor();

            if (current.getCursor() == 0) {
                String value = current.getText();
                TextLine prev = (TextLine) lines.elementAt(caret.y - 1);
                prev.setCursor(prev.getText().length());
                String newValue = prev.getText() + value;
                prev.setText(newValue);
                lines.removeElement(current);
                caret.y--;
            } else {
                current.removeCharBefore();
            }
            if (textListener != null) {
                textListener.textValueChanged(eventSource);
            }
            updateCaret();
        }

        if (followCaret) {
            ensureCaretVisible();
        }

        repaint();
    }

    protected void deleteForward()
    {
        columnHistory.clear(); // clear column history
        if (hasSelection()) {
            setSelectionActive(false);
            if (textListener != null) {
                textListener.textValueChanged(eventSource);
            }
            updateCaret();
        } else {
            TextLine current = (TextLine) lines.elementAt(caret.y);
            if (current.isAtEnd() && caret.y >= lines.size() - 1) {
                return; // end of last line
            }
            if (current.isAtEnd()) {
                String value = current.getText();
                TextLine next = (TextLine) lines.elementAt(caret.y + 1);
                String newValue = value + next.getText();
                lines.removeElement(next);
                current.setText(newValue);
            } else {
                current.removeCharAfter();
            }
            if (textListener != null) {
                textListener.textValueChanged(eventSource);
            }
        }

        if (followCaret) {
            ensureCaretVisible();
        }

        repaint();
    }

    protected void moveToLineStart(int mode)
    {
        TextLine current = (TextLine) lines.elementAt(caret.y);
        columnHistory.clear(); // clear column history
        preferredColumn = -1;

        clearSelectionAnchor();

        int previous = current.getCursor();
        current.moveToStart();
        int pos = current.getCursor();
        if (mode == 1) {
            // change selection if necessary
            if (current.getSelectionMode() == 0) {
                // set selection on current
                current.setSelectionMode(1);
                current.setSelectionStart(previous);
                selectionStart.x = previous;
                selectionStart.y = caret.y;
            }
            selectionEnd.x = pos;
            selectionEnd.y = caret.y;
            current.setSelectionEnd(pos);
        } else { // we are simply moving
            if (current.getSelectionMode() != 0) {
                extendSelection();
            }
            updateCaret();
        }
        repaint();
    }

    protected void moveToLineEnd(int mode)
    {
        TextLine current = (TextLine) lines.elementAt(caret.y);
        columnHistory.clear(); // clear column history
        preferredColumn = -1;

        clearSelectionAnchor();

        int previous = current.getCursor();
        current.moveToEnd();
        int pos = current.getCursor();
        if (mode == 1) {
            // change selection if necessary
            if (current.getSelectionMode() == 0) {
                // set selection on current
                current.setSelectionMode(1);
                current.setSelectionStart(previous);
                selectionStart.x = previous;
                selectionStart.y = caret.y;
            }
            selectionEnd.x = pos;
            selectionEnd.y = caret.y;
            current.setSelectionEnd(pos);
        } else { // we are simply moving
            if (current.getSelectionMode() != 0) {
                extendSelection();
            }
            updateCaret();
        }

        repaint();
    }

    // Configuration methods
    public void setMultiLine(boolean v)
    {
        multiLine = v;
    }

    public void setSelectionVisible(boolean selectionVisible)
    {
        this.selectionVisible = (selectionVisible && columnCount() == 1 && lineCount() == 1 && !isLocked());
        for (int i = 0; i < lines.size(); i++) {
            TextLine current = (TextLine) lines.elementAt(i);
            current.setSelectionVisible(this.selectionVisible);
        }
    }

    public boolean isMultiLineActive()
    {
        if (multiLine && lineCount() == 1) {
            return true;
        }
        return false;
    }

    // Position methods
    protected void ensureCaretVisible()
    {
        TextLine current = null;
        int y = 0;
        int itemPos = 0;
        for (int i = 0; i <= caret.y; i++) {
            current = (TextLine) lines.elementAt(i);
            y += current.getLineOffset();
            if (y > scrollOffset) {
                // position relative to the scrolled view
                itemPos = y - scrollOffset;
            }
        }

        current = (TextLine) lines.elementAt(caret.y);
        itemPos = (itemPos - current.getLineOffset()) + current.getLocation().y;
        int border = 2;
        if (borderType == 0) {
            border = 0;
        } else if (borderType == 3) {
            border = 1;
        }

        // If the caret line lies below the visible area,
        // scroll down by one line height.
        if (itemPos + current.getMetrics().getHeight() + margins.top + margins.bottom + (2 * border) > getSize().height) {
            scrollOffset += current.getMetrics().getHeight();
            return;
        }

        // If the caret line lies above the visible area,
        // scroll up by one line height.
        if (itemPos < 0 && scrollOffset > 0) {
            scrollOffset -= current.getMetrics().getHeight();
        }
    }

    public void setHorizontalScroll(int pos)
    {
        int count = lines.size();
        TextLine item = null;
        for (int i = 0; i < count; i++) {
            item = (TextLine) lines.elementAt(i);
            item.setOffsetX(pos);
        }
    }

    // Constructors
    public EditableTextArea(String content)
    {
        super(content);
    }

    public EditableTextArea()
    {
        this("");
    }

    // Initialization
    public void setContent(String text, boolean invalidate)
    {
        if (text == null) {
            text = "";
        }
        if (lines.size() > 0) {
            lines.removeAllElements();
        }
        if (!text.equals("")) {
            StringTokenizer lineTokenizer = new StringTokenizer(text, "\n", true);
            boolean lastWasBreak = true;
            while (lineTokenizer.hasMoreTokens() || lastWasBreak) {
                String item = lineTokenizer.hasMoreTokens() ? lineTokenizer.nextToken() : "";
                if (item.equals("\n") && !lastWasBreak) {
                    lastWasBreak = true;
                    continue;
                }
                lastWasBreak = item.equals("\n");
                if (lastWasBreak) {
                    item = "";
                }
                TextLine line = new TextLine(this, item);
                line.setFont(getFont());
                line.setFontMetrics(getFontMetrics(getFont()));
                line.setBackground(getBackground());
                line.setForeground(getForeground());
                line.setWidth(getSize().width - borderWidth);
                line.setMargins(margins);
                line.setColumnWidth(columnCount());
                line.setSelectionVisible(isWordWrap());
                line.setReadOnly(isLocked());
                lines.addElement(line);
            }
        } else { // no content
            // Create empty line
            TextLine line = new TextLine(this, text);
            line.setFont(getFont());
            line.setFontMetrics(getFontMetrics(getFont()));
            line.setBackground(getBackground());
            line.setForeground(getForeground());
            line.setWidth(getSize().width - borderWidth);
            line.setMargins(margins);
            line.setColumnWidth(columnCount());
            line.setSelectionVisible(isWordWrap());
            line.setReadOnly(isLocked());
            lines.addElement(line);
            caret = new Point(0, 0);
            selectionStart = new Point(0, 0);
            selectionEnd = new Point(0, 0);
        }
        scrollOffset = 0;
        caret = new Point(0, 0);
        selectionStart = new Point(0, 0);
        selectionEnd = new Point(0, 0);

        if (invalidate) { // force repaint
            repaint();
        }
    }
}
