import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Vector;

/**
 * Base of the text widgets: a Vector of TextLine, the caret (x = column, y = line index) and
 * the selection from selectionStart to selectionEnd (same form). It paints the lines, keeps
 * their widths in step with its own, and turns keys and mouse presses into the editing calls
 * that a subclass implements. Of those, moveUp and moveRight step along the text (left and
 * right arrow), moveLeft and moveDown go across visual lines (up and down arrow).
 */
public abstract class TextComponentBase extends Canvas
{
    Vector lines = new Vector();
    Point caret = new Point(), selectionStart = new Point(), selectionEnd = new Point();
    TextListener textListener;
    /**
     * One event object is reused for every notification.
     */
    TextEvent eventSource = new TextEvent(this, TextEvent.TEXT_VALUE_CHANGED);
    int scrollOffset, lastScrollOffset;
    Insets margins = new Insets(2, 2, 2, 2);
    // border: 0 none, 3 one pixel, else two pixels
    int borderType = 1, borderWidth = 4, columnWidth = 1;
    boolean selectionVisible, locked, scrollable;
    Font defaultFont = new Font("Dialog", Font.PLAIN, 12);

    TextComponentBase(String content) {
        setFont(defaultFont);
        enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        // Runs before the subclass's field initialisers, so setContent must not rely on them.
        setContent(content, false);
    }

    public abstract void setContent(String text, boolean invalidate);
    protected abstract void moveUp(int mode);
    protected abstract void moveDown(int mode);
    protected abstract void moveLeft(int mode);
    protected abstract void moveRight(int mode);
    protected abstract void moveToLineStart(int mode);
    protected abstract void moveToLineEnd(int mode);
    protected abstract boolean insertCharacter(char c);
    protected abstract void deleteBackward();
    protected abstract void deleteForward();
    protected abstract void ensureCaretVisible();

    // a single-line widget takes no line break
    protected void insertLineBreak() {
    }

    // called with the button (1 = left) of each mouse press
    public void handleMouseButton(int which) {
    }

    boolean isLocked() { return locked; }
    // a scrollable widget scrolls its lines sideways instead of wrapping them
    boolean isWordWrap() { return !scrollable; }
    public void setScrollable(boolean b) { scrollable = b; }
    // text columns, and visual rows per line of the layout: this base has one layout
    int columnCount() { return columnWidth; }
    int lineCount() { return 1; }

    TextLine line(int i) {
        return (TextLine) lines.elementAt(i);
    }

    public String getText() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.size(); i++)
            sb.append(i > 0 ? "\n" : "").append(line(i).getText());
        return sb.toString();
    }

    public void setMargins(Insets m) {
        margins = m;
        for (int i = 0; i < lines.size(); i++)
            line(i).setMargins(m);
        updateLayout();
    }

    public void updateLayout() {
        for (int i = 0; i < lines.size(); i++)
            line(i).setWidth(getSize().width - margins.left - margins.right);
        repaint();
    }

    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // Every resize re-wraps all lines.
        updateLayout();
    }

    /**
     * The caret follows the cursor of its line, and no selection remains.
     */
    void updateCaret() {
        // caret.y must be a valid line index.
        caret.x = line(caret.y).getCursor();
        extendSelection();
        // Copies, so later caret changes do not move the selection ends.
        selectionStart = new Point(caret);
        selectionEnd = new Point(caret);
    }

    // ends the selection on every line
    void extendSelection() {
        for (int i = 0; i < lines.size(); i++)
            line(i).setSelectionMode(0);
    }

    boolean hasSelection() {
        return !selectionStart.equals(selectionEnd);
    }

    /**
     * Before a move: if the caret's line holds no selection, the selection starts anew at the
     * cursor.
     */
    void clearSelectionAnchor() {
        if (line(caret.y).getSelectionMode() == 0) {
            selectionStart = new Point(line(caret.y).getCursor(), caret.y);
            selectionEnd = new Point(selectionStart);
        }
    }

    /**
     * false takes the selected text out and leaves the cursor where it began; either way the
     * selection ends.
     */
    void setSelectionActive(boolean active) {
        Point s = selectionStart, e = selectionEnd;
        // Orders the two ends so s comes first in the text.
        if (e.y < s.y || (e.y == s.y && e.x < s.x)) {
            s = selectionEnd;
            e = selectionStart;
        }
        if (!active && hasSelection()) {
            TextLine first = line(s.y);
            // Keeps the text before s and after e. Example: lines "abc","def" with selection (1,0)
            // to (2,1) become "af".
            first.setText(first.getText().substring(0, s.x) + line(e.y).getText().substring(e.x));
            // Removed from the end down, so the indexes still to remove stay valid. The first line
            // is kept.
            for (int i = e.y; i > s.y; i--)
                lines.removeElementAt(i);
            caret.y = s.y;
            first.setCursor(s.x);
        }
        updateCaret();
    }

    void updateSelection() {
        updateCaret();
        repaint();
    }

    // the line index and column under a point
    Point pointAt(int x, int y) {
        int top = margins.top - scrollOffset, i = 0;
        // Stops at the last line, so a point below all text lands on it. Needs at least one line.
        while (i < lines.size() - 1 && y >= top + line(i).getLineHeight())
            top += line(i++).getLineHeight();
        TextLine l = line(i);
        // The visual row is clamped, so points above or below a line land on its first or last
        // visual line.
        int k = Math.max(0, Math.min((y - top) / l.getMetrics().getHeight(), l.breaks().size() - 1));
        return new Point(l.columnAt(k, x), i);
    }

    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            requestFocus();
            // Button 1 is the left button.
            handleMouseButton(e.getButton());
            Point p = pointAt(e.getX(), e.getY());
            caret.y = p.y;
            line(p.y).setCursor(p.x);
            // The press collapses the selection to the caret, so a drag starts from the press
            // point.
            updateCaret();
            repaint();
        }
        super.processMouseEvent(e);
    }

    // dragging selects from the press point to the mouse
    protected void processMouseMotionEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
            // selectionStart stays at the press point; only the end follows the mouse.
            selectionEnd = pointAt(e.getX(), e.getY());
            caret.y = selectionEnd.y;
            line(caret.y).setCursor(selectionEnd.x);
            Point s = selectionStart, t = selectionEnd;
            if (t.y < s.y || (t.y == s.y && t.x < s.x)) {
                s = selectionEnd;
                t = selectionStart;
            }
            for (int i = 0; i < lines.size(); i++) {
                // Lines in range are flagged. The first starts at s.x, the last ends at t.x, and
                // middle lines are selected whole.
                line(i).setSelectionMode(i >= s.y && i <= t.y ? 1 : 0);
                line(i).setSelectionStart(i == s.y ? s.x : 0);
                line(i).setSelectionEnd(i == t.y ? t.x : line(i).getText().length());
            }
            repaint();
        }
        super.processMouseMotionEvent(e);
    }

    protected void processKeyEvent(KeyEvent e) {
        // Shift turns a move into a selection extension (mode 1).
        int mode = e.isShiftDown() ? 1 : 0;
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            switch (e.getKeyCode()) {
            // Arrow keys reach differently named methods; see the class comment before renaming.
            case KeyEvent.VK_LEFT: moveUp(mode); break;
            case KeyEvent.VK_RIGHT: moveRight(mode); break;
            case KeyEvent.VK_UP: moveLeft(mode); break;
            case KeyEvent.VK_DOWN: moveDown(mode); break;
            case KeyEvent.VK_HOME: moveToLineStart(mode); break;
            case KeyEvent.VK_END: moveToLineEnd(mode); break;
            case KeyEvent.VK_BACK_SPACE: deleteBackward(); break;
            case KeyEvent.VK_DELETE: deleteForward(); break;
            case KeyEvent.VK_ENTER: insertLineBreak(); break;
            }
        } else if (e.getID() == KeyEvent.KEY_TYPED && e.getKeyChar() >= ' ' && e.getKeyChar() != 127) {
            if (insertCharacter(e.getKeyChar()))
                repaint();
        }
        super.processKeyEvent(e);
    }

    public void paint(Graphics g) {
        Dimension d = getSize();
        int border = (borderType == 0) ? 0 : (borderType == 3) ? 1 : 2;
        g.setColor(getBackground());
        g.fillRect(0, 0, d.width, d.height);
        g.setColor(getForeground());
        for (int i = 0; i < border; i++)
            g.drawRect(i, i, d.width - 1 - 2 * i, d.height - 1 - 2 * i);
        // scrollOffset moves every line up by that many pixels.
        int y = border + margins.top - scrollOffset;
        for (int i = 0; i < lines.size(); i++) {
            TextLine l = line(i);
            l.paint(g, y);
            if (i == caret.y) {
                Point p = l.getOrigin();
                g.setColor(getForeground());
                // The caret is one font height tall, on the cursor's visual line.
                g.drawLine(p.x, y + p.y, p.x, y + p.y + l.getMetrics().getHeight() - 1);
            }
            y += l.getLineHeight();
        }
    }
}
