/*
 * Draws a tree as a flat, scrollable list of rows and turns mouse and arrow-key input into
 * selection changes and open/close actions. The list is rebuilt from root by a depth-first walk
 * each time it is needed, so a row number is only a position in that walk; nothing stores it.
 * paint, getNode, updateView and the key handler all work from that walk. The scrollbar value is
 * the index of the first painted row. Three fields hold node state: selected is the highlighted
 * row, actionItem is the node last acted on (it falls back to root), and clicked is the node under
 * the last press.
 */
import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Scrollable tree of DirectoryView nodes, one row per visible node: expander box, icon and
 * label. A click selects a row; a double click (or a click on the box of a closed node) opens it
 * and sends "Double_Clicked", a click on the box of an open node closes it and sends
 * "Item_Collapsed". The source of the ActionEvent is the view.
 */
public class ListItemView extends Panel implements AdjustmentListener
{
    /**
     * ROW is the pixel height of one row, used both to place rows when painting and to map a mouse
     * y back to a row; INDENT is the pixels per depth level, so a node at depth 2 has its box at x
     * = 2 + 32 = 34.
     */
    static final int ROW = 18, INDENT = 16;

    DirectoryView root, selected, actionItem, clicked;
    /**
     * Indexed by each node's getEffectiveIndex(); paint never draws index 0 or an empty slot.
     */
    Image[] images = new Image[6];
    Font itemFont;
    /**
     * Each of these is passed to NetFileUtil.parseColor as the second argument, as the current
     * value.
     */
    Color selBg = Color.blue, selText = Color.white, fg = Color.black;
    boolean horizontalScrolling, editable, multipleSelection, showLines;
    Scrollbar scroll = new Scrollbar(Scrollbar.VERTICAL);
    ActionListener listener;

    public ListItemView() {
        setLayout(new BorderLayout());
        add("East", scroll);
        scroll.addAdjustmentListener(this);
        // Enabling these events makes processMouseEvent and processKeyEvent receive input even
        // though no listener is registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
    }

    void setHorizontalScrolling(boolean b) { horizontalScrolling = b; }
    void setEditable(boolean b) { editable = b; }
    void setMultipleSelection(boolean b) { multipleSelection = b; }
    void setShowLines(boolean b) { showLines = b; }
    void setItemFont(Font f) { itemFont = f; }

    void setColors(String selectedBg, String selectedText, String foreground) {
        selBg = NetFileUtil.parseColor(selectedBg, selBg);
        selText = NetFileUtil.parseColor(selectedText, selText);
        fg = NetFileUtil.parseColor(foreground, fg);
    }

    /**
     * The node must not be null; it becomes the fallback actionItem that removeNode restores.
     */
    void setRoot(DirectoryView node) {
        root = node;
        root.parentLinked = true;
        actionItem = root;
    }

    /**
     * index must lie in 0..5 or the array store throws.
     */
    void setImage(Image image, int index) {
        images[index] = image;
    }

    public void addActionListener(ActionListener l) {
        // The multicaster chains any number of listeners into one, which fire calls once.
        listener = AWTEventMulticaster.add(listener, l);
    }

    /**
     * The visible nodes in display order: a node's children show while it is expanded.
     */
    Vector rows() {
        Vector v = new Vector();
        // With no root the list is empty, so paint draws only the frame and getNode returns null.
        if (root != null)
            addRows(root, v);
        return v;
    }

    private void addRows(TreeNode node, Vector v) {
        v.addElement(node);
        // Children are listed only while the node's isSelected() is true, and every node in the
        // tree must be a LocationNode for this cast to succeed.
        if (((LocationNode) node).isSelected())
            for (TreeNode c = node.getFirstChild(); c != null; c = c.getNextSibling())
                addRows(c, v);
    }

    LocationNode getNode(int row) {
        Vector v = rows();
        // Rows past the end give null, which the mouse handler treats as a click on empty space.
        return row < v.size() ? (LocationNode) v.elementAt(row) : null;
    }

    LocationNode getSelectedNode() { return selected; }
    LocationNode getActionItem() { return actionItem; }
    LocationNode getObject() { return clicked; }
    // the selected node, the host whose settings are edited
    LocationNode getUserObject() { return selected; }

    void setNodeState(DirectoryView node, int state) {
        node.setExpandState(state);
        // State 1 means expanded; updateView then recounts the rows and clamps the scrollbar.
        node.setExpanded(state == 1);
        updateView();
    }

    void insertNode(DirectoryView node, LocationNode parent, DirectoryView after) {
        // Nothing is recomputed here, so callers must call updateView afterwards for the new row
        // to be counted and shown.
        parent.insertAfter(node, after);
        node.parentLinked = true;
    }

    void removeNode(DirectoryView node, boolean redraw) {
        if (node.getParent() != null)
            node.removeFromParent();
        // Only the removed node itself is compared, not its descendants.
        if (selected == node)
            selected = null;
        if (actionItem == node)
            actionItem = root;
        if (redraw)
            updateView();
    }

    void removeBranch(DirectoryView node, boolean redraw) { removeNode(node, redraw); }
    void deleteNode(DirectoryView node) { removeNode(node, true); }
    void redraw() { repaint(); }

    void updateView() {
        // page is the number of whole rows that fit, at least 1. With a height of 180 and 25 rows,
        // page is 10, the maximum is 25 and the value is limited to 15; if the rows shrink to 8,
        // the maximum becomes 10 and the value is clamped to 0.
        int n = rows().size(), page = Math.max(1, (getSize().height) / ROW);
        scroll.setValues(Math.min(scroll.getValue(), Math.max(0, n - page)), page, 0, Math.max(n, page));
        repaint();
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        // paint reads the scrollbar value directly, so a repaint is enough.
        repaint();
    }

    public Dimension getPreferredSize() {
        return new Dimension(200, 300);
    }

    public boolean isFocusTraversable() {
        return true;
    }

    public void paint(Graphics g) {
        Vector v = rows();
        int first = scroll.getValue(), width = getSize().width;
        for (int i = first; i < v.size(); i++) {
            DirectoryView node = (DirectoryView) v.elementAt(i);
            // Layout from left to right: box, then 12 px later the icon, then 20 px later the
            // text. At depth 1 the box is at 18, the icon at 30 and the text at 50.
            int y = (i - first) * ROW, x = 2 + node.getDepth() * INDENT;
            g.setColor(fg);
            if (node.directory || node.hasChildren()) {
                g.drawRect(x, y + 5, 8, 8);
                g.drawLine(x + 2, y + 9, x + 6, y + 9);
                // The vertical bar turns the minus sign into a plus on nodes whose isSelected() is
                // false.
                if (!node.isSelected())
                    g.drawLine(x + 4, y + 7, x + 4, y + 11);
            }
            x += 12;
            int icon = node.getEffectiveIndex();
            if (icon > 0 && icon < images.length && images[icon] != null)
                g.drawImage(images[icon], x, y + 1, 16, 16, this);
            x += 20;
            // The node's own font comes first, then itemFont, then the panel's font.
            g.setFont(node.getFont() != null ? node.getFont() : itemFont != null ? itemFont : getFont());
            FontMetrics fm = g.getFontMetrics();
            if (node == selected) {
                g.setColor(selBg);
                // Only the label is highlighted, with 2 px of padding on each side, not the whole
                // row.
                g.fillRect(x - 2, y, fm.stringWidth(node.getName()) + 4, ROW);
                g.setColor(selText);
            }
            g.drawString(node.getName(), x, y + ROW - 4);
        }
        g.setColor(fg);
        g.drawRect(0, 0, width - 1, getSize().height - 1);
    }

    void fire(String command) {
        if (listener != null)
            listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
    }

    /**
     * Opens the node (or closes it if open and the box was hit) and tells the listeners.
     */
    void toggle(DirectoryView node, boolean box) {
        // actionItem is set before any event fires, so listeners calling getActionItem see this
        // node.
        actionItem = node;
        if (box && node.isSelected()) {
            node.setExpanded(false);
            updateView();
            fire("Item_Collapsed");
            return;
        }
        node.setExpanded(true);
        // Listeners run before updateView, so children they insert while handling the event are
        // counted in the new row total.
        fire("Double_Clicked");
        updateView();
    }

    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            requestFocus();
            // The press y is converted to a row and offset by the first visible row: with a scroll
            // value of 4 and y = 40, the row is 4 + 40/18 = 6.
            int row = scroll.getValue() + e.getY() / ROW;
            clicked = (DirectoryView) getNode(row);
            if (clicked != null) {
                selected = clicked;
                actionItem = clicked;
                repaint();
                int boxX = 2 + clicked.getDepth() * INDENT;
                // The box toggles only on a single press inside its 12 px strip, and only for a
                // directory or a node with children.
                if (e.getClickCount() == 1 && e.getX() >= boxX && e.getX() < boxX + 12
                        && (clicked.directory || clicked.hasChildren()))
                    toggle(clicked, true);
            }
        }
        // Passing the event on afterwards lets registered mouse listeners still receive it.
        super.processMouseEvent(e);
        // A double click acts on the node kept in clicked by the preceding press.
        if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2 && clicked != null)
            toggle(clicked, false);
    }

    protected void processKeyEvent(KeyEvent e) {
        if (e.getID() == KeyEvent.KEY_PRESSED && selected != null
                && (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN)) {
            Vector v = rows();
            // Moves one row through the visible list; a move past either end is ignored, and
            // actionItem follows the selection.
            int i = v.indexOf(selected) + (e.getKeyCode() == KeyEvent.VK_UP ? -1 : 1);
            if (i >= 0 && i < v.size()) {
                selected = actionItem = (DirectoryView) v.elementAt(i);
                repaint();
            }
        }
        super.processKeyEvent(e);
    }
}
