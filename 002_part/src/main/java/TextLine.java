import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.util.Vector;

/**
 * One line (paragraph) of an EditableTextArea: its text, the cursor column in it and its
 * selection. While the owner wraps words and a width is set, the text breaks into visual lines
 * after the last space that fits (mid-word if none does); otherwise it is one visual line that
 * scrolls sideways by offsetX.
 */
class TextLine extends ListCell {
    EditableTextArea owner;
    String text;
    int cursor, selectionMode, selectionStart, selectionEnd, width, columnWidth, offsetX;
    boolean readOnly, selectionVisible;
    Insets margins = new Insets(0, 0, 0, 0);
    Color foreground = Color.black, background = Color.white;
    Font font;

    TextLine(EditableTextArea owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    int getCursor() { return cursor; }
    /**
     * Clamped to 0..text length.
     */
    void setCursor(int column) { cursor = Math.max(0, Math.min(column, text.length())); }
    int getSelectionMode() { return selectionMode; }
    void setSelectionMode(int mode) { selectionMode = mode; }
    void setSelectionStart(int column) { selectionStart = column; }
    void setSelectionEnd(int column) { selectionEnd = column; }
    String getText() { return text; }
    void setSelectionVisible(boolean b) { selectionVisible = b; }
    void setWidth(int w) { width = w; }
    void setReadOnly(boolean b) { readOnly = b; }
    void setMargins(Insets m) { margins = m; }
    void setForeground(Color c) { foreground = c; }
    void setBackground(Color c) { background = c; }
    void setFontMetrics(FontMetrics fm) { metrics = fm; }
    void setFont(Font f) { font = f; }
    void setColumnWidth(int w) { columnWidth = w; }
    int getOffsetX() { return offsetX; }
    void setOffsetX(int x) { offsetX = x; }
    int getLineOffset() { return getLineHeight(); }
    Point getLocation() { return getOrigin(); }

    void setText(String s) {
        text = s;
        // Re-clamps the cursor when the new text is shorter.
        setCursor(cursor);
    }

    /**
     * Cuts the text after the cursor off this line and returns it, for a line break.
     */
    String getString() {
        String rest = text.substring(cursor);
        text = text.substring(0, cursor);
        return rest;
    }

    /**
     * Start columns of the visual lines; the first is 0.
     */
    Vector breaks() {
        Vector v = new Vector();
        // There is always one entry, so even empty text has a visual line and a height.
        v.addElement(new Integer(0));
        // No wrapping while the owner scrolls, without a width, or without metrics.
        if (!owner.isWordWrap() || width <= 0 || metrics == null)
            return v;
        int start = 0, space = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ')
                space = i;
            // i > start keeps at least one character per visual line. Example: if only three
            // characters fit, "ab cd" breaks at [0,3] into "ab " and "cd".
            if (i > start && metrics.stringWidth(text.substring(start, i + 1)) > width) {
                // The space stays at the end of the upper visual line; with no space since start,
                // the break falls mid-word.
                start = (space >= start) ? space + 1 : i;
                // Reset so a space before the new start cannot be used again.
                space = -1;
                v.addElement(new Integer(start));
            }
        }
        return v;
    }

    int start(Vector b, int k) { return ((Integer) b.elementAt(k)).intValue(); }

    int visualLine(Vector b, int column) {
        int k = b.size() - 1;
        // The last visual line whose start is at or before column; a column at a break belongs to
        // the lower line.
        while (k > 0 && start(b, k) > column)
            k--;
        return k;
    }

    boolean isFirstVisualLine() { return visualLine(breaks(), cursor) == 0; }
    boolean isLastVisualLine() { Vector b = breaks(); return visualLine(b, cursor) == b.size() - 1; }
    boolean isAtEnd() { return cursor == text.length(); }

    int getLineHeight() {
        // metrics must be set first, or this throws NullPointerException.
        return breaks().size() * metrics.getHeight();
    }

    /**
     * The cursor's place: x in the widget, y from the top of this line.
     */
    Point getOrigin() {
        Vector b = breaks();
        int k = visualLine(b, cursor);
        // x includes the left margin and the sideways scroll; y is a whole number of font heights.
        return new Point(margins.left - offsetX + metrics.stringWidth(text.substring(start(b, k), cursor)),
                         k * metrics.getHeight());
    }

    /**
     * The column of visual line k nearest to the left of x.
     */
    int columnAt(int k, int x) {
        Vector b = breaks();
        // A non-last visual line ends one before the next start, so the cursor never lands on a
        // column that belongs to the line below.
        int p = start(b, k), end = (k < b.size() - 1) ? start(b, k + 1) - 1 : text.length();
        while (p < end && margins.left - offsetX + metrics.stringWidth(text.substring(start(b, k), p + 1)) <= x)
            p++;
        return p;
    }

    /**
     * Puts the cursor on the first or the last visual line, at pixel x.
     */
    void placeCursor(boolean last, int x, int key) {
        cursor = columnAt(last ? breaks().size() - 1 : 0, x);
    }

    // to the visual line above, at the same x
    void moveCursorLeft() {
        int k = visualLine(breaks(), cursor);
        if (k > 0)
            cursor = columnAt(k - 1, getOrigin().x);
    }

    // to the visual line below, at the same x
    void moveCursorRight() {
        Vector b = breaks();
        int k = visualLine(b, cursor);
        if (k < b.size() - 1)
            cursor = columnAt(k + 1, getOrigin().x);
    }

    void moveToStart() { cursor = 0; }
    void moveToEnd() { cursor = text.length(); }

    void removeCharBefore() {
        if (cursor > 0) {
            text = text.substring(0, cursor - 1) + text.substring(cursor);
            // At column 0 nothing happens.
            cursor--;
        }
    }

    void removeCharAfter() {
        if (cursor < text.length())
            text = text.substring(0, cursor) + text.substring(cursor + 1);
    }

    /**
     * Inserts c at the cursor unless the line is read-only; with scroll set, the line scrolls
     * sideways to keep the cursor inside its width.
     */
    boolean insertChar(char c, boolean scroll) {
        if (readOnly)
            return false;
        text = text.substring(0, cursor) + c + text.substring(cursor);
        cursor++;
        int x = getOrigin().x;
        // Scrolls just far enough for the caret to sit at the right edge. Example: margin 2, width
        // 76, x 90 gives offsetX += 12. This never scrolls back left.
        if (scroll && width > 0 && x > margins.left + width)
            offsetX += x - margins.left - width;
        return true;
    }

    void paint(Graphics g, int top) {
        Vector b = breaks();
        int h = metrics.getHeight();
        g.setFont(font);
        for (int k = 0; k < b.size(); k++) {
            // e is the next break's start, so the space at a break is drawn at the end of the
            // upper line.
            int s = start(b, k), e = (k < b.size() - 1) ? start(b, k + 1) : text.length();
            int x = margins.left - offsetX, y = top + k * h;
            // The selection is clipped to this visual line; the order of its two ends does not
            // matter.
            int from = Math.max(s, Math.min(selectionStart, selectionEnd));
            int to = Math.min(e, Math.max(selectionStart, selectionEnd));
            // Selected text is drawn inverted: a foreground fill with the text redrawn in the
            // background colour.
            if (selectionMode != 0 && selectionVisible && from < to) {
                g.setColor(foreground);
                g.fillRect(x + metrics.stringWidth(text.substring(s, from)), y,
                           metrics.stringWidth(text.substring(from, to)), h);
            }
            g.setColor(foreground);
            g.drawString(text.substring(s, e), x, y + metrics.getAscent());
            if (selectionMode != 0 && selectionVisible && from < to) {
                g.setColor(background);
                g.drawString(text.substring(from, to), x + metrics.stringWidth(text.substring(s, from)),
                             y + metrics.getAscent());
            }
        }
    }
}
