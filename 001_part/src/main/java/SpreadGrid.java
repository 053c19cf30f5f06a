/*
 * Draws and drives an AWT grid of 1-based rows and columns with optional headers, keeping cell
 * text in a GridDataModel, sizes in SizeList objects and per-cell style overrides in a StyleCache.
 * Painting goes through an offscreen back buffer: scrolling shifts the buffered pixels and
 * repaints only the uncovered strip, and selection changes repaint only cells whose bit differs
 * between before and after BitSet snapshots of the visible cells. A mouse press is tested against
 * header borders first (resizing with XOR guide lines), then selection, editing, sorting and
 * links; drags and releases finish whatever the press started. Selection is a flat column-major
 * list, so setRowCount, setColumnCount and removeRows rebuild it empty.
 */
import java.applet.Applet;
import java.awt.Adjustable;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class SpreadGrid extends Panel
    implements GridContract, AdjustmentListener, KeyListener, FocusListener, Serializable {

    /**
     * Pixel step for vertical scrolling. At 0 the vertical Adjustable counts whole rows and the
     * pixel offset is derived from row heights; when positive the Adjustable value is a pixel
     * offset and this is its unit increment.
     */
    private transient int rowScrollStep;
    /**
     * Vertical scroll model read by all offset code: the vertical Scrollbar when one exists,
     * otherwise a GridScrollBarModel assigned in layoutScrollbars or readObject.
     */
    transient Adjustable vAdjustable;
    /**
     * Height of each data row at index row-1; the column header row is not stored here.
     */
    private SizeList rowHeights;
    private Color selectionColor;
    // 1 = dragging the row header width, 2 = dragging the column header height
    private transient int resizeMode;
    private transient boolean hasHScrollbar;
    private transient Vector columnWeights;
    /**
     * Option bits read through hasOption and setOption; the accessors below give their meanings,
     * for example 1, 2 and 4 enable cell, row and column selection and 8 enables multi-select.
     */
    private int flags;
    private static int reservedCount;
    private Scrollbar hScrollbar;
    private int borderWidth;
    private transient Point dragOrigin;
    /**
     * Cell currently open in the editor, or null when no edit is in progress; most input paths
     * commit or check it first.
     */
    private transient Point editCell;
    /**
     * Clip used by paintCell, paintRowHeader and paintColumnHeader in place of the Graphics clip
     * while useClipOverride is set; paint also bypasses the back buffer then.
     */
    transient Rectangle clipOverride;
    // 1 = Mac, 2 = Windows, 3 = other
    private static int osKind;
    private transient String[] choiceItems;
    private Vector columnSortable;
    private transient int sortDirection;
    private int columnCount;
    private int horizontalPolicy;
    private transient Frame ownerFrame;
    /**
     * Arbitrary per-row user values at index row-1, moved along with their rows by sortByColumn
     * and removeRows.
     */
    private Vector rowValues;
    private boolean autoHeaderHeight;
    private Color gridColor;
    private Color selectionTextColor;
    private transient Vector listeners;
    /**
     * Component shown over editCell: the shared TextArea for type 2 cells or the shared Choice for
     * type 5 cells.
     */
    private transient Component editor;
    private int spareCounter;
    /**
     * Grid that last gained focus, shared by all instances so focusGained can commit an edit left
     * open in another grid.
     */
    private static SpreadGrid focusOwner;
    // 1 = next column, 2 = last column, 3 = all columns absorb a resize
    private int columnResizeMode;
    private transient int sortColumn;
    /**
     * Pixel step for horizontal scrolling; 0 means the horizontal Adjustable counts whole columns,
     * mirroring rowScrollStep.
     */
    private transient int horizontalBlock;
    /**
     * Current scroll position in pixels, subtracted from content coordinates (cellBounds,
     * columnRect, rowBounds) to get on-screen positions.
     */
    private Point scrollOffset;
    /**
     * Cell where a selection drag began: x 0 marks a row drag, y 0 a column drag, both non-zero a
     * cell drag. Cleared on release.
     */
    private transient Point anchorCell;
    private transient boolean horizontalOverflow;
    /**
     * Selection entries, 1 selected and 0 not, in column-major order: cell (c,r) sits at index
     * (c-1)*rowCount+(r-1). With 5 rows, cell (3,2) is entry 11.
     */
    private SizeList cellSelection;
    transient Applet applet;
    private transient boolean printing;
    /**
     * Area inside the border and scrollbars where headers and cells are drawn; recomputed by
     * layoutScrollbars.
     */
    private Rectangle dataArea = null;
    private Point cellPadding;
    private Scrollbar vScrollbar;
    private transient TextArea textEditor;
    private transient boolean verticalOverflow;
    /**
     * Bounding box of the selection in cell units (x column, y row); an all-zero rectangle means
     * nothing is selected.
     */
    private Rectangle selectionRect;
    private transient Cursor currentCursor;
    private int rowCount;
    private GridDataModel model;
    private transient int hScrollHeight;
    /**
     * Last clicked or keyboard-moved cell: the fixed end for Shift extension and, with y 0, the
     * header a sort click must be released on.
     */
    private transient Point lastCell;
    /**
     * Spare image the size of backBuffer; scrollBuffer draws the scrolled frame into it and then
     * swaps the two.
     */
    private transient Image backBuffer2;
    private CellStyle cellStyle;
    private static String javaVendor;
    private transient Choice choiceEditor;
    private SizeList columnWidths;
    /**
     * Distance between the pointer and the dragged border measured at press time, so the new edge
     * follows the pointer without jumping.
     */
    private transient int dragOffset;
    /**
     * Total width of all columns and height of all data rows, headers excluded; setColumnWidth and
     * setRowHeight adjust it by differences.
     */
    private Dimension contentSize;
    /**
     * Row height as last requested; a negative value means heights follow the fonts, and
     * rowHeightOf(0) recomputes it in that case.
     */
    private int defaultRowHeight;
    private CellStyle headerStyle;
    /**
     * Cell the pointer was last over during a multi-select drag, so staying inside one cell
     * doesn't reselect on every motion event.
     */
    private transient Point dragCell;
    transient boolean useClipOverride;
    private int rowHeaderWidth;
    private SizeList columnMinWidths;
    private int verticalPolicy;
    /**
     * Resolved default row height in pixels, given to new rows and used as the one-line unit when
     * wrapped rows are sized.
     */
    int rowHeight = 0;
    private static String javaVersion = null;
    private transient int resizingColumn;
    private transient int resizingRow;
    private int columnHeaderHeight;
    /**
     * Style overrides keyed by (column,row): (c,0) a column style, (0,r) a row style, (c,r) a
     * cell, and (c,-1) or (-1,r) header styles.
     */
    private StyleCache cellStyles;
    /**
     * Set while distributeWidths applies new widths, so resizeColumn doesn't redistribute them a
     * second time.
     */
    private transient boolean adjustingLayout;
    private Color highlightColor;
    transient Adjustable hAdjustable;
    /**
     * Offscreen image of the data area in component coordinates; paint and scrolling draw it at
     * (borderWidth, borderWidth).
     */
    private transient Image backBuffer;
    /**
     * Width kept on the right for the vertical scrollbar: 16 when it is shown, 0 otherwise.
     */
    private transient int cornerWidth;
    private transient boolean hasVScrollbar;

    static {
        // Static fields start empty; initEnvironment fills javaVendor, javaVersion and osKind on
        // each construction and deserialisation.
        javaVendor = null;
        reservedCount = 0;
        osKind = 0;
        focusOwner = null;
    }

    /**
     * Looks up an explicit override for (column,row), skipping the cache lookup when no override
     * was ever stored.
     */
    private final CellStyle findCachedStyle(int column, int row) {
        if (cellStyles.size() > 0) {
            return (CellStyle) cellStyles.get(column, row);
        }
        return null;
    }

    /**
     * Hit-tests one pixel inside the top-left of the visible data area, so the result is the first
     * cell at least partly shown.
     */
    public Point getFirstVisibleCell() {
        Rectangle bounds = visibleBounds(false, false);
        return cellAt(bounds.x + 1, bounds.y + 1);
    }

    /**
     * Writes the text through the model; when auto-height (0x800000) is on and the cell's style
     * wraps (0x800), the row is re-sized so every line fits.
     */
    public void setCellText(int col, int row, String text, boolean draw) {
        if (model != null) {
            model.setTextAt(col, row, text);
            if (draw && isShowing()) repaintCell(new Point(col, row));

            if ((flags & 0x800000) != 0 && (styleAt(col, row).getFlags() & 0x800) != 0) {
                autoSizeRow(row, draw);
            }
        }
    }

    /**
     * Brings the horizontal pixel offset in line with the horizontal Adjustable, shifting the
     * buffered image instead of repainting the whole view.
     */
    protected void updateHorizontalScroll() {

        int dx = 0;
        Point scrollVelocity = new Point(0, 0);
        Graphics g = getGraphics();

        Rectangle visibleContentRect = visibleBounds(true, false);
        Rectangle copyRect = new Rectangle(visibleContentRect);
        Rectangle dirtyRect = new Rectangle(visibleContentRect);

        // In pixel mode the Adjustable value is the offset; in column mode it counts the leading
        // columns skipped, turned into pixels and capped so the last column ends at the right
        // edge. With 100 pixel columns, value 2 gives 200 unless the cap is smaller.
        if (horizontalBlock > 0) {
            dx = hAdjustable.getValue();
        }
        else {
            dx = Math.min(widthOfColumns(1, hAdjustable.getValue()),
                    contentSize.width - visibleContentRect.width + 1);
        }

        if (scrollOffset.x != dx) {
            // Velocity is old minus new offset, negative when scrolling right. Going from 0 to 30
            // gives -30: the copy source starts 30 pixels further right and is 30 narrower, and
            // the 30 pixel strip at the right edge is what must be repainted.
            scrollVelocity.x = scrollOffset.x - dx;

            if (scrollVelocity.x < 1) {
                copyRect.x = copyRect.x - scrollVelocity.x;
                copyRect.width = copyRect.width + scrollVelocity.x;
                dirtyRect.x = visibleContentRect.x + copyRect.width;
                dirtyRect.width = visibleContentRect.width - copyRect.width;
            }
            else {
                // Scrolling left: the kept pixels move right, so the copy keeps the left part and
                // the dirty strip is the uncovered band at the left, as wide as the velocity.
                copyRect.width = copyRect.width - scrollVelocity.x;
                dirtyRect.width = visibleContentRect.width - copyRect.width;
            }

            scrollOffset.x = dx;
        }

        if (scrollVelocity.x != 0) {
            int testWidth = scrollVelocity.x < 0 ? -scrollVelocity.x : scrollVelocity.x;

            // A jump wider than the view leaves nothing worth copying, so the whole visible area
            // is repainted into the buffer.
            if (testWidth > visibleContentRect.width) {
                scrollBuffer(visibleContentRect, null, scrollVelocity);

                // The blit is clipped to the data area so the border and scrollbars are not
                // overdrawn.
                g.setClip(dataArea.x, dataArea.y, dataArea.width, dataArea.height);
                g.drawImage(backBuffer, borderWidth, borderWidth, null);
            }
            else {

                scrollBuffer(dirtyRect, copyRect, scrollVelocity);

                g.setClip(dataArea.x, dataArea.y, dataArea.width, dataArea.height);
                g.drawImage(backBuffer, borderWidth, borderWidth, null);
            }
        }

        g.dispose();
        g = null;
    }

    public void setHorizontalPolicy(int hPolicy) {
        horizontalPolicy = hPolicy;
        layoutScrollbars(getSize().width, getSize().height);
    }

    /**
     * On-screen rectangle taken by grid content, starting at the border and capped so it never
     * extends past the last column or row, optionally without the header bands. With dataArea 400
     * wide, a 50 pixel row header and 200 pixels of columns, the width is 250 before the header is
     * removed.
     */
    private Rectangle visibleBounds(boolean includeColumnHeader, boolean includeRowHeader) {

        Rectangle bounds = new Rectangle(dataArea.x - borderWidth, dataArea.y - borderWidth,
                dataArea.width + borderWidth, dataArea.height + borderWidth);

        bounds.width = Math.min(bounds.width, rowHeaderWidth + contentSize.width);
        bounds.height = Math.min(bounds.height, columnHeaderHeight + contentSize.height);

        if (!includeColumnHeader && hasColumnHeader()) {
            bounds.y = bounds.y + columnHeaderHeight;
            bounds.height = bounds.height - columnHeaderHeight;
        }
        if (!includeRowHeader && hasRowHeader()) {
            bounds.x = bounds.x + rowHeaderWidth;
            bounds.width = bounds.width - rowHeaderWidth;
        }
        return bounds;
    }

    private boolean finishMouseDrag(MouseEvent e, int x, int y) {

        if (resizingColumn != 0) {

            // Column rectangle in content coordinates, shifted by the scroll offset to match the
            // pointer position.
            Rectangle cr = columnRect(resizingColumn);

            if (hAdjustable != null) {
                int hOffset = -scrollOffset.x;

                if (hOffset != 0) cr.translate(hOffset, 0);
            }

            // Guides are drawn in XOR mode, so drawing again at the last position erases the line
            // before the size changes.
            drawColumnDragLine(dragOrigin.x, dragOrigin.y);

            // x plus dragOffset is where the right border should land. A column at 150 with its
            // right edge at 250, pressed at 248 (offset 2) and released at 298, gets 298+2-150 =
            // 150, never less than its minimum width.
            int newWidth = Math.max((x + dragOffset) - cr.x, columnMinWidths
                    .valueAt(resizingColumn - 1));

            int first_column = firstFullColumn();
            int last_column = lastFullColumn();

            // With resize-selected on and the dragged column inside the fully selected block,
            // every fully selected column gets the new width, and layout and repaint run once
            // after the loop rather than per column.
            if (isResizeSelected() && !isAutoSizeColumns() && first_column != 0
                    && resizingColumn >= first_column && resizingColumn <= last_column) {
                for (int col = first_column; col <= last_column; col++) {
                    if (isColumnSelected(col)) {
                        resizeColumn(col, newWidth, false, false);
                        fireEvent(new GridEvent(this, 1008, e.getModifiers(), col, 0));
                    }
                }
                layoutScrollbars(getSize().width, getSize().height);
                updateScrollbars(dataArea.width, dataArea.height);
                repaint();
            }
            else {
                // A single column lays itself out and repaints through resizeColumn.
                resizeColumn(resizingColumn, newWidth, true, true);

                fireEvent(new GridEvent(this, 1008, e.getModifiers(), resizingColumn, 0));
            }

            // Clearing the index makes later motion events stop counting as a resize drag.
            resizingColumn = 0;
            dragOffset = 0;

            updateCursor(e);
            return true;

        }
        if (resizingRow != 0) {

            Rectangle rr = rowRect(resizingRow);

            int vOffset = 0;

            if (vAdjustable != null)
                vOffset = -scrollOffset.y;

            if (vOffset != 0)
                rr.translate(0, vOffset);

            drawRowDragLine(dragOrigin.x, dragOrigin.y);

            // Same arithmetic as for columns, with the default row height as the lower bound.
            int newHeight = Math.max((y + dragOffset) - rr.y, rowHeight);

            int first_row = firstFullRow();
            int last_row = lastFullRow();

            // Unlike columns, resizing a group of rows doesn't depend on auto-sized columns being
            // off.
            if (isResizeSelected() && first_row != 0
                    && resizingRow >= first_row && resizingRow <= last_row) {
                for (int row = first_row; row <= last_row; row++) {
                    if (isRowSelected(row)) {
                        setRowHeight(row, newHeight, false, false);
                        fireEvent(new GridEvent(this, 1007, e.getModifiers(), 0, row));
                    }
                }
                layoutScrollbars(getSize().width, getSize().height);
                updateScrollbars(dataArea.width, dataArea.height);
                repaint();
            }
            else {
                setRowHeight(resizingRow, newHeight, true, true);
                fireEvent(new GridEvent(this, 1007, e.getModifiers(), 0, resizingRow));
            }

            resizingRow = 0;
            dragOffset = 0;

            updateCursor(e);
            return true;

        }
        // Mode 1 moves the row header's right edge and mode 2 the column header's bottom edge;
        // both stay at least 10 pixels.
        if (resizeMode != 0) {
            if (resizeMode == 1) {
                drawColumnDragLine(dragOrigin.x, dragOrigin.y);
                setRowHeaderWidth(Math.max(x + dragOffset, 10));
            } else if (resizeMode == 2) {
                drawRowDragLine(dragOrigin.x, dragOrigin.y);
                setColumnHeaderHeight(Math.max(y + dragOffset, 10));
            }

            resizeMode = 0;
            dragOffset = 0;

            updateCursor(e);
            return true;

        }

        int column = columnAt(e.getX());
        int row = rowAt(e.getY());

        // Edit-on-click opens the editor only when exactly one cell is selected, which makes the
        // first and last selected cells equal.
        if (column > 0 && row > 0 && isEditOnClick() && getLastSelectedCell().equals(
        getFirstSelectedCell()) && isCellEditable(column, row) && startEditCell(e, column, row))
            return true;

        // A sort happens only when the release lands on the same sortable header that
        // handleMousePress recorded in lastCell; clicking the current sort column again flips the
        // direction between 1 and -1.
        if (column > 0 && row == 0 && isColumnSortable(column) && lastCell.x == column
            && lastCell.y == row) {
            int direction = 1;

            if (column == sortColumn) direction = sortDirection * -1;
            setSortColumn(column, true, direction);
            fireEvent(new GridEvent(this, 1009, e.getModifiers(), column, 0));
        }

        // A release beyond the content reports the last dragged cell instead of whatever lies
        // under the pointer.
        int widthLimit = getRowHeaderWidth() + contentSize.width;
        int heightLimit = getColumnHeaderHeight() + contentSize.height;

        if (e.getX() + scrollOffset.x <= widthLimit
                && e.getY() + scrollOffset.y <= heightLimit)
            fireEvent(new GridEvent(this, 1003, e.getModifiers(), column, row));
        else if (dragCell != null) {
            fireEvent(new GridEvent(this, 1003, e.getModifiers(), dragCell.x,
                dragCell.y));
        }

        // Ends the selection drag so further motion is not treated as extending it.
        if (anchorCell != null) {
            anchorCell = null;
            dragCell = null;
        }

        return false;
    }

    public CellStyle getHeaderStyle() {
        return headerStyle;
    }

    /**
     * Adds one cell to the selection, grows the selection rectangle and fires event 1010; when
     * drawing, only cells whose state differs between the before and after snapshots are
     * repainted.
     */
    public void selectCell(int column, int row, boolean draw) {

        // An empty selection list means the grid has no cells, so nothing changes.
        if (cellSelection.size() > 0) {
            BitSet before = null;
            if (draw && isShowing()) before = captureSelection();
            int q = ((column - 1) * rowCount) + (row - 1);
            cellSelection.assignValue(q, 1);

            markDirty(column, row);

            fireEvent(new GridEvent(this, 1010, 0, column, row));

            if (draw && isShowing()) {
                BitSet after = captureSelection();
                BitSet tr = (BitSet) before.clone();
                tr.xor(after);
                paintSelection(tr);
            }
        }
    }

    /**
     * Resizes every row-indexed store together so they keep the same length; new rows get the
     * current default height and a null value.
     */
    private void setRowCountInternal(int newCount) {

        rowCount = newCount;
        rowHeights.resize(newCount, rowHeight);

        cellStyles.setRowCount(rowCount);

        rowValues.ensureCapacity(rowCount);
        rowValues.setSize(rowCount);
    }

    public Color getSelectionColor() {
        return selectionColor;
    }

    /**
     * Adds an http scheme when the text starts with neither http nor https, then asks the hosting
     * applet's context to show it in a new window. Any failure, a malformed URL included, is
     * printed and swallowed.
     */
    public void openLink(String link) {

        try {
            if (!link.startsWith("http://") && !link.startsWith("https://"))
                link = "http://" + link;
            URL url = new URL(link);
            getHostApplet().getAppletContext().showDocument(url, "_blank");
        } catch (Exception error) {
            System.out.println("Error: " + error);
        }
    }

    /**
     * Header hit tests run first and may start a resize or a selection; a second click inside the
     * content is then a double click, after any edit in a different cell has been committed.
     */
    public void handleMousePressed(MouseEvent e) {
        if (!isEnabled()) return;

        requestFocus();

        handlePressOnHeader(e);

        if (e.getClickCount() > 1
                && visibleBounds(hasColumnHeader(), hasRowHeader()).contains(e.getX(), e.getY())) {

            if (editCell != null && !cellAt(e.getX(), e.getY()).equals(editCell)
                    && !stopEditing(true)) return;

            handleDoubleClick(e, columnAt(e.getX()), rowAt(e.getY()));
        }
    }

    /**
     * Scrolls so the cell is visible along one axis. Pixel mode aligns the cell's edge with the
     * view; block mode changes the index of the first shown column or row.
     */
    private final void ensureVisible(Point cell, boolean horizontal) {

        if (horizontal && hAdjustable != null) {

            if (horizontalBlock > 0) {
                Rectangle visibleBounds = visibleBounds(false, false);
                Rectangle sell = columnRect(cell.x);
                // Cell past the right edge: align its right side with the view when more than one
                // scroll step of room remains beside it, otherwise bring its left side to the
                // view's left.
                if (sell.x + sell.width > scrollOffset.x + visibleBounds.x + visibleBounds.width) {
                    if (visibleBounds.width - sell.width > horizontalBlock)
                        hAdjustable.setValue(sell.x + sell.width - visibleBounds.width);
                    else hAdjustable.setValue(sell.x - visibleBounds.x);
                } else if (sell.x < scrollOffset.x + visibleBounds.x) {
                    hAdjustable.setValue(sell.x - visibleBounds.x);
                }
                updateHorizontalScroll();
            } else {
                // Column mode: a target at or before the first shown column becomes the first
                // shown column; the value is zero-based, so column 3 gives 2.
                if (cell.x - 1 <= hAdjustable.getValue()) {
                    hAdjustable.setValue(cell.x - 1);
                    updateHorizontalScroll();
                } else {
                    Rectangle visibleBounds = visibleBounds(false, false);
                    int first = columnAt(visibleBounds.x);
                    int last = cell.x;
                    if (last == 0) last = columnCount;

                    // acp is how many pixels the span from the first shown column to the target
                    // overshoots the view. With first column 3, target 6, 100 pixel columns and a
                    // 350 pixel view, 400-350 = 50, so the loop skips one column.
                    int acp = widthOfColumns(first, last - first + 1) - visibleBounds.width;

                    if (acp > 0) {
                        int effm = 0;
                        int m = 0;
                        while (m < acp) {
                            m += widthOfColumns(first + effm, 1);
                            effm++;
                        }
                        hAdjustable.setValue(hAdjustable.getValue() + effm);
                        updateHorizontalScroll();
                        return;
                    }
                }
            }
        } else if (!horizontal && vAdjustable != null) {

            if (rowScrollStep > 0) {
                Rectangle visibleBounds = visibleBounds(false, false);
                Rectangle sell = rowRect(cell.y);
                if (sell.y + sell.height > scrollOffset.y + visibleBounds.y + visibleBounds.height) {
                    if (visibleBounds.height - sell.height > rowScrollStep)
                        vAdjustable.setValue(sell.y + sell.height
                                - (visibleBounds.y + visibleBounds.height));
                    else vAdjustable.setValue(sell.y - visibleBounds.y);
                } else if (sell.y < scrollOffset.y + visibleBounds.y) {
                    vAdjustable.setValue(sell.y - visibleBounds.y);
                }
                updateVerticalScroll();
            } else {
                // Row mode: scroll up to the row, or down so it lands within one block increment
                // of the top; when the last shown row is cut off (verticalOverflow) that row also
                // forces a scroll.
                if (cell.y - 1 <= vAdjustable.getValue()) { vAdjustable.setValue(cell.y - 1); }
                else if (verticalOverflow
                        && cell.y > vAdjustable.getValue() + vAdjustable.getBlockIncrement()) {
                    vAdjustable.setValue(cell.y - vAdjustable.getBlockIncrement());
                } else if (cell.y - 1 > vAdjustable.getValue() + vAdjustable.getBlockIncrement()) {
                    vAdjustable.setValue(cell.y - 1 - vAdjustable.getBlockIncrement());
                }
                updateVerticalScroll();
            }

        }
    }

    /**
     * Column header band in unscrolled content coordinates: one pixel in from the top, right of
     * the row header, spanning all columns.
     */
    public Rectangle columnHeaderRect() {
        return new Rectangle(1 + rowHeaderWidth, 1, contentSize.width, columnHeaderHeight);
    }

    /**
     * Selects whole columns; with column-major storage each column is one contiguous run of
     * rowCount entries. extend false clears the previous selection first.
     */
    void selectColumns(int fromColumn, int toColumn, boolean extend, boolean repaint) {

        if (cellSelection.size() > 0) {

            BitSet before = null;

            if (repaint && isShowing()) before = captureSelection();

            if (!extend) cellSelection.fill(0);

            for (int c = fromColumn; c <= toColumn; c++)
                for (int q = (c - 1) * rowCount; q < c * rowCount; q++)
                    cellSelection.assignValue(q, 1);

            markRegion(fromColumn, 1, toColumn - fromColumn + 1, rowCount);

            fireEvent(new GridEvent(this, 1010, 0, fromColumn, 0));

            if (repaint && isShowing()) {
                BitSet after = captureSelection();
                BitSet tr = (BitSet) before.clone();
                tr.xor(after);
                paintSelection(tr);
            }
        }
    }

    /**
     * Applies widths to columns 1..n, growing the column count when the array is longer; columns
     * beyond the array get 100 pixels. Layout and repaint happen once after all widths are set.
     */
    public void setColumnWidths(int[] widths, boolean layout, boolean repaint) {

        if (widths != null) {

            if (columnCount < widths.length) setColumnCount(widths.length, false);

            for (int l = 1; l <= columnCount; l++) {
                if (l <= widths.length) setColumnWidth(l, widths[l - 1], false, false, false);
                else setColumnWidth(l, 100, false, false, false);
            }
        }

        // Widths change where wrapped text breaks, so row heights are recomputed when auto-height
        // is on.
        if ((flags & 0x800000) != 0)
            refreshLayout(false, false);

        boolean sizeChanged = false;

        if (layout) {
            sizeChanged = layoutScrollbars(getSize().width, getSize().height);
            updateScrollbars(dataArea.width, dataArea.height);
        }

        if (repaint && isShowing()) {
            // A scrollbar appearing or disappearing affects the whole component, so a full repaint
            // replaces the content-only one.
            if (sizeChanged) repaint();
            else repaintContent();
        }
    }

    /**
     * Corner where the row and column headers meet; a click there selects everything in
     * multi-select mode.
     */
    private Rectangle selectAllRect() {
        return new Rectangle(dataArea.x - 1, dataArea.y - 1, rowHeaderWidth, columnHeaderHeight);
    }

    public void setHorizontalLinesVisible(boolean visible) {
        setOption(256, visible);
        if (isShowing()) repaint();
    }

    /**
     * Empties the selection and its rectangle; fire decides whether event 1010 is sent, so
     * internal resets can stay silent.
     */
    private void clearSelection(boolean repaint, boolean fire) {

        if (cellSelection.size() > 0) {

            BitSet before = null;

            if (repaint && isShowing()) before = captureSelection();

            cellSelection.fill(0);

            clearSelectionRect();

            if (fire) fireEvent(new GridEvent(this, 1010, 0, 0, 0));

            if (repaint && isShowing()) {
                BitSet after = captureSelection();
                BitSet tr = (BitSet) before.clone();
                tr.xor(after);
                paintSelection(tr);
            }
        }

    }

    /**
     * Text, labels and objects are read from the new model on the next paint.
     */
    public void setModel(GridDataModel m, boolean repaint) {

        if (model != null) model = null;

        model = m;

        if (repaint && isShowing()) repaint();
    }

    public boolean isHorizontalLinesVisible() {
        return hasOption(256);
    }

    /**
     * Finds which column's right border lies within 3 pixels of x in the column header band: that
     * column, 0 for the row header's right edge, or -1 when none is under the point. Being just
     * inside a column's left edge returns the previous column, and the last column gets a wider
     * zone.
     */
    private int resizeBorderAt(int x, int y) {

        int col = -1;
        Rectangle cr = columnRect(0);

        int hOffset = 0;

        if (hAdjustable != null)
            hOffset = -scrollOffset.x;

        // The band ends at the visible end of the columns plus 3 pixels, so the last border can
        // still be grabbed.
        cr.width = Math.min(getSize().width - cr.x, cr.width + hOffset + 3);

        if (cr.contains(x, y)) {
            for (int c = 1; c <= columnCount; c++) {
                Rectangle curr = columnRect(c);
                if (c == columnCount)
                    curr.width += 3;
                if (hOffset != 0)
                    curr.translate(hOffset, 0);
                if (curr.contains(x, y)) {
                    if (x <= curr.x + 3) col = c - 1;
                    else if (c == columnCount
                                && x >= curr.x + curr.width - 6
                                || x >= curr.x + curr.width - 3) col = c;
                }
            }
            return col;
        }
        if (x >= cr.x - 3)
            col = 0;

        return col;
    }

    /**
     * Rebuilds transient state after deserialisation: environment fields, font metrics of both
     * base styles, and scroll models taken from the restored scrollbars or recreated when none was
     * saved.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        initEnvironment();
        if (cellStyle != null) {
            cellStyle.component = this;
            if (cellStyle.font != null) {
                cellStyle.fontMetrics = getFontMetrics(cellStyle.font);
            } else {
                cellStyle.fontMetrics = null;
            }
        }
        if (headerStyle != null) {
            headerStyle.component = this;
            if (headerStyle.font != null) {
                headerStyle.fontMetrics = getFontMetrics(headerStyle.font);
            } else {
                headerStyle.fontMetrics = null;
            }
        }
        if (vScrollbar == null) {
            vAdjustable = new GridScrollBarModel(Adjustable.VERTICAL);
        } else {
            vAdjustable = vScrollbar;
        }
        if (hScrollbar == null) {
            hAdjustable = new GridScrollBarModel(Adjustable.HORIZONTAL);
        } else {
            hAdjustable = hScrollbar;
        }
    }

    /**
     * Once the peer exists the real size is known, so scrollbars and the data area are laid out
     * again.
     */
    public void addNotify() {
        super.addNotify();
        layoutScrollbars(getSize().width, getSize().height);
    }

    public void handleMouseMoved(MouseEvent e) {
        if (!isEnabled()) return;

        updateCursor(e);
    }

    /**
     * Draws the header corner raised with a dark right and bottom edge, or flat grey when the grid
     * is disabled.
     */
    public void paintCorner(Graphics g, Rectangle area) {

        g.setClip(area.x, area.y, area.width, area.height);

        CellStyle cs = columnHeaderStyle(0);

        if (!isEnabled()) {
            g.setColor(Color.lightGray);
            g.fillRect(area.x, area.y, area.width, area.height);
            g.setColor(Color.darkGray);
        } else {
            g.setColor(cs.getBackground());
            g.fill3DRect(area.x, area.y, area.width - 1, area.height - 1, true);
            g.setColor(Color.black);
        }

        g.drawLine(area.x, area.y + area.height - 1, area.x + area.width, area.y + area.height - 1);
        g.drawLine(area.x + area.width - 1, area.y, area.x + area.width - 1, area.y + area.height);
    }

    /**
     * Choice items for a type 5 cell come from its merged style.
     */
    private final String[] choiceItemsAt(int column, int row) {
        CellStyle cs = styleAt(column, row);
        String[] items = cs.getChoiceItems();
        if (cs != getCellStyle()) cs = null;
        return items;
    }

    /**
     * Scrolls horizontally, then vertically, refreshing each block increment because the first
     * shown column or row may have changed.
     */
    public void scrollToVisibleCell(int col, int row) {
        ensureVisible(new Point(col, row), true);
        if (hAdjustable != null) updateHScrollBlock();

        ensureVisible(new Point(col, row), false);
        if (vAdjustable != null) updateVScrollBlock();
    }

    /**
     * Draws one cell that isn't part of an overflow span: background, then content, then grid
     * lines. r is the cell's on-screen rectangle and is back to its original size on return.
     */
    public void paintCell(Graphics g, Point p, Rectangle r, boolean selected) {

        Rectangle clipBounds = null;
        if (useClipOverride && clipOverride != null) clipBounds = clipOverride;
        else clipBounds = g.getClipBounds();

        Rectangle curClipBounds = r.intersection(clipBounds);
        g.setClip(curClipBounds.x, curClipBounds.y, curClipBounds.width, curClipBounds.height);

        CellStyle cs = styleAt(p.x, p.y);

        g.setColor(Color.black);
        // Selection colour beats the sort-column highlight, which beats the style background; a
        // disabled grid shows no selection.
        if (selected && isEnabled()) g.setColor(getSelectionColor());
        else if (sortColumn != 0 && p.x == sortColumn && highlightColor != null) g.setColor(highlightColor);
        else g.setColor(cs.getBackground());

        g.fillRect(r.x, r.y, r.width, r.height);

        // The cell being edited lies under the editor, so its content is skipped.
        if (!(editCell != null && p.equals(editCell))) {

            r.grow(0, 0);

            Rectangle textRect = r.intersection(clipBounds);
            g.setClip(textRect.x, textRect.y, textRect.width, textRect.height);

            String pt = cellText(p.x, p.y);
            int cellType = cs.getType();

            // type 6 holds an image object instead of text
            if (cellType == 6) {
                Object o = cellObject(p.x, p.y);
                if (o != null && o instanceof Image) drawImageCell(g, (Image) o, p, r);
            } else {

                // Content is inset by the padding and the rectangle grown back afterwards, because
                // the grid lines below use the full cell.
                r.grow(-cellPadding.x, -cellPadding.y);

                if (!pt.equals("")) {

                    if (selected && isEnabled()) g.setColor(getSelectionTextColor());
                    else g.setColor(isEnabled() ? cs.getForeground() : Color.lightGray);

                    g.setFont(cs.getFont());

                    // link (3) and mail (4) cells only show the text before the tag
                    boolean tags = (cellType == 3 || cellType == 4);
                    // Only the text before the first '<' is shown; the bracketed part is the
                    // target extractLink returns.
                    if (tags) pt = stripAfterTag(pt);
                    TextRenderer.drawText(g, pt, r, cs.getFlags(), cs.getFontMetrics(), tags);
                }
                r.grow(cellPadding.x, cellPadding.y);
            }
        }

        g.setClip(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
        g.setColor(gridColor);

        // Lines go along the right and bottom edges only; neighbouring cells supply the others.
        if (isVerticalLinesVisible()) g.drawLine(r.x + r.width - 1, r.y, r.x + r.width - 1, r.y + r.height - 1);
        if (isHorizontalLinesVisible()) g.drawLine(r.x, r.y + r.height - 1, r.x + r.width - 1, r.y + r.height - 1);

        if (cs != getCellStyle()) cs = null;
    }

    /**
     * Builds a grid of rows x columns. A negative rowHeight or columnHeaderHeight means size from
     * the fonts, columnWidths may be shorter than columns (the rest get 100), the given styles are
     * cloned so later changes to the caller's objects don't reach the grid, and each scrollbar
     * policy must be 0, 1 or 2.
     */
    public SpreadGrid(int rows, int columns, int rowHeight, int rowHeaderWidth,
            int columnHeaderHeight, int[] columnWidths, CellStyle cellStyle,
            CellStyle headerStyle, int verticalPolicy, int horizontalPolicy, int flags) {

        // Every field is reset first, so the setup below never depends on values left from field
        // initialisers.
        rowCount = 0;
        columnCount = 0;
        defaultRowHeight = 0;
        this.rowHeaderWidth = 0;
        this.columnHeaderHeight = 0;
        autoHeaderHeight = false;
        this.columnWidths = null;
        columnMinWidths = null;
        columnSortable = null;
        rowHeights = null;
        rowValues = null;
        cellSelection = null;
        selectionRect = null;
        selectionColor = null;
        selectionTextColor = null;
        highlightColor = null;
        this.cellStyle = null;
        this.headerStyle = null;
        cellStyles = null;
        this.flags = 0;
        gridColor = null;
        vScrollbar = null;
        hScrollbar = null;
        borderWidth = 0;
        spareCounter = 0;
        model = null;
        columnResizeMode = 1;
        hasHScrollbar = false;
        hasVScrollbar = false;
        hScrollHeight = 0;
        cornerWidth = 0;
        horizontalBlock = 0;
        rowScrollStep = 0;
        backBuffer = null;
        backBuffer2 = null;
        sortColumn = 0;
        sortDirection = 1;
        verticalOverflow = false;
        horizontalOverflow = false;
        lastCell = null;
        dragOrigin = null;
        editCell = null;
        anchorCell = null;
        dragCell = null;
        resizingColumn = 0;
        resizingRow = 0;
        resizeMode = 0;
        editor = null;
        currentCursor = null;
        dragOffset = 0;
        listeners = null;
        textEditor = null;
        choiceEditor = null;
        choiceItems = null;
        columnWeights = null;
        adjustingLayout = false;
        printing = false;
        useClipOverride = false;
        clipOverride = null;
        vAdjustable = null;
        hAdjustable = null;
        applet = null;

        setLayout(null);

        initEnvironment();

        dataArea = new Rectangle();

        gridColor = Color.lightGray;

        contentSize = new Dimension(0, 0);

        this.flags = flags;

        // A raised border takes one pixel on each side.
        borderWidth = hasRaisedBorder() ? 1 : 0;

        rowHeights = new SizeList(rows, 0);
        this.columnWidths = new SizeList(columns, 0);
        columnMinWidths = new SizeList(columns, 0);

        columnSortable = new Vector(columns, 10);

        rowValues = new Vector(rows, 10);

        if (cellStyle != null)
            this.cellStyle = (CellStyle) cellStyle.clone();
        else
            this.cellStyle = new CellStyle(
                this,
                new Font("SansSerif", Font.PLAIN, 12),
                Color.black,
                Color.white,
                1,
                1);

        if (headerStyle != null)
            this.headerStyle = (CellStyle) headerStyle.clone();
        else
            this.headerStyle = new CellStyle(
                this,
                new Font("SansSerif", Font.BOLD, 12),
                Color.black,
                Color.lightGray,
                1,
                1);

        cellStyles = new StyleCache(rows, columns);

        // The stores are sized before the row height is resolved, so heights are filled again
        // below.
        setRowCountInternal(rows);
        setColumnCountInternal(columns);

        cellPadding = new Point(2, 2);
        scrollOffset = new Point(0, 0);

        selectionColor = SystemColor.textHighlight;
        selectionTextColor = SystemColor.textHighlightText;

        // If both fonts measure 15 pixels high, 2 pixel padding makes the automatic default 19.
        if (rowHeight < 0)
            this.rowHeight = Math.max(this.cellStyle.getFontHeight()
                    + (cellPadding.y * 2), this.headerStyle.getFontHeight() + (cellPadding.y * 2));
        else if (rowHeight >= 0) this.rowHeight = rowHeight;
        // The raw argument is kept, so a negative request leaves defaultRowHeight negative and
        // rowHeightOf(0) keeps following the fonts.
        defaultRowHeight = rowHeight;

        rowHeights.fill(this.rowHeight);

        for (int c = 0; c < columns; c++) {
            if (columnWidths != null && c < columnWidths.length)
                this.columnWidths.assignValue(c, columnWidths[c]);
            else
                this.columnWidths.assignValue(c, 100);
        }
        columnMinWidths.fill(3);

        this.rowHeaderWidth = rowHeaderWidth;

        if (columnHeaderHeight >= 0) this.columnHeaderHeight = columnHeaderHeight;
        else if (columnHeaderHeight < 0) {
            autoHeaderHeight = true;
            // One extra pixel leaves room for the header's bottom line.
            this.columnHeaderHeight = this.headerStyle.getFontHeight() + (cellPadding.y * 2) + 1;
        }

        updateContentSize(true, true);

        // One entry per cell, allocated after both counts are final.
        cellSelection = new SizeList(rowCount * columnCount, 0);
        selectionRect = new Rectangle();

        switch (verticalPolicy) {

        case 0:
        case 1:
        case 2:
            this.verticalPolicy = verticalPolicy;
            break;
        default:
            throw new IllegalArgumentException("illegal\tvertical scrollbar display policy");

        }

        switch (horizontalPolicy) {

        case 0:
        case 1:
        case 2:
            this.horizontalPolicy = horizontalPolicy;
            break;
        default:
            throw new IllegalArgumentException("illegal\thorizontal scrollbar display policy");
        }

        // Mask 511 covers the low nine AWT event types, including key, focus, mouse and
        // mouse-motion, so the process*Event overrides receive them without listeners.
        enableEvents(511L);
        setSize(new Dimension(150, 100));

        addFocusListener(this);

        // A default model guarantees later text reads find a model.
        ensureModel();
    }

    /**
     * Row 0 is the column header row; its height is recomputed from the fonts when the default is
     * automatic. Rows outside 1..rowCount have height 0.
     */
    public int rowHeightOf(int row) {
        if (row == 0) {
            if (defaultRowHeight < 0)
                return Math.max(cellStyle.getFontHeight()
                    + (cellPadding.y * 2), headerStyle.getFontHeight() + (cellPadding.y * 2));
            return rowHeight;
        }
        if (row > 0 && row <= rowCount) return rowHeights.valueAt(row - 1);
        return 0;
    }

    /**
     * Paints the area at once through the back buffer instead of queuing an update; repaint calls
     * given a rectangle arrive here.
     */
    public synchronized void repaint(long tm, int x, int y, int width, int height) {
        Graphics g = getGraphics();
        paintBuffered(g, new Rectangle(x, y, width, height));
        g.dispose();
        g = null;
    }

    /**
     * Created on demand unless policy 2 forbids a horizontal bar; the grid listens to it for
     * scroll changes.
     */
    private void ensureHorizontalScrollbar() {
        if (hScrollbar == null && horizontalPolicy != 2) {
            hScrollbar = new Scrollbar(Scrollbar.HORIZONTAL);
            add(hScrollbar);
            hScrollbar.addAdjustmentListener(this);
        }
    }

    /**
     * Draws a row header raised with its label, the text inset by one pixel and the padding.
     */
    public void paintRowHeader(Graphics g, int row, Rectangle area) {

        Rectangle clipBounds = null;
        if (useClipOverride && clipOverride != null) clipBounds = clipOverride;
        else clipBounds = g.getClipBounds();

        Rectangle curClipBounds = area.intersection(clipBounds);
        g.setClip(curClipBounds.x, curClipBounds.y, curClipBounds.width, curClipBounds.height);

        CellStyle cs = rowHeaderStyle(row);

        if (!isEnabled()) {
            g.setColor(Color.lightGray);
            g.fillRect(area.x, area.y, area.width, area.height);
            g.setColor(Color.darkGray);
            g.drawRect(area.x - 1, area.y - 1, area.width, area.height);
            g.setColor(Color.white);
        } else {
            g.setColor(cs.getBackground());
            g.fill3DRect(area.x, area.y, area.width - 1, area.height - 1, true);
            g.setColor(Color.black);
            g.drawLine(area.x, area.y + area.height - 1, area.x + area.width, area.y + area.height
                    - 1);
            g.drawLine(area.x + area.width - 1, area.y, area.x + area.width - 1, area.y
                    + area.height);
            g.setColor(cs.getForeground());
        }

        // The one-pixel inset keeps the label off the edge lines.
        area.grow(-1, 0);

        curClipBounds = area.intersection(clipBounds);
        g.setClip(curClipBounds.x, curClipBounds.y, curClipBounds.width, curClipBounds.height);

        area.grow(-cellPadding.x, -cellPadding.y);

        g.setFont(cs.getFont());
        TextRenderer.drawText(g, rowLabel(row), area, cs.getFlags(), cs.getFontMetrics(), false);

        g.setClip(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
    }

    /**
     * Focus may arrive on the grid or on its editor, whose parent is the grid. When a different
     * grid gains focus, an edit still open in the previous one is committed.
     */
    public void focusGained(FocusEvent e) {

        SpreadGrid oc = null;

        if (e.getSource() instanceof SpreadGrid) oc = (SpreadGrid) e.getSource();
        else oc = (SpreadGrid) ((Component) e.getSource()).getParent();

        if (focusOwner != oc) {
            if (focusOwner != null && focusOwner.editCell != null) focusOwner.stopEditing(true);

            focusOwner = oc;

            if (!(e.getSource() instanceof SpreadGrid))
                ((Component) e.getSource()).requestFocus();
        }
    }

    public void setColumnHeaderHeight(int height) {
        setColumnHeaderHeight(height, isShowing());
    }

    /**
     * Selects whole rows; a row's entries lie rowCount apart in the column-major list, so
     * fillStrided gets the row's first index, that stride and columnCount entries.
     */
    void selectRows(int fromRow, int toRow, boolean extend, boolean repaint) {

        if (cellSelection.size() > 0) {

            BitSet before = null;

            if (repaint && isShowing()) before = captureSelection();

            if (!extend) cellSelection.fill(0);

            for (int r = fromRow; r <= toRow; r++)
                cellSelection.fillStrided(r - 1, rowCount, columnCount, 1);

            markRegion(1, fromRow, columnCount, toRow - fromRow + 1);

            fireEvent(new GridEvent(this, 1010, 0, 0, fromRow));

            if (repaint && isShowing()) {
                BitSet after = captureSelection();
                BitSet tr = (BitSet) before.clone();
                tr.xor(after);
                paintSelection(tr);
            }
        }
    }

    private boolean isMailCell(int column, int row) {
        return cellType(column, row) == 4;
    }

    /**
     * Selects every cell between two corners given in any order. A 0 in start takes the end's
     * value, so a row or column anchor collapses to the end's column or row. Start (5,2) with end
     * (3,4) swaps the columns and selects columns 3..5 of rows 2..4.
     */
    public void selectRange(Point start, Point end, boolean extend, boolean draw) {
        if (cellSelection.size() > 0) {

            Point oa, ob;
            oa = new Point(start.x, start.y);
            ob = new Point(end.x, end.y);

            BitSet before = null;

            if (draw && isShowing()) before = captureSelection();

            if (oa.x == 0) oa.x = ob.x;
            else if (oa.x > ob.x) {
                int t = oa.x;
                oa.x = ob.x;
                ob.x = t;
            }

            if (oa.y == 0) oa.y = ob.y;
            else if (oa.y > ob.y) {
                int t = oa.y;
                oa.y = ob.y;
                ob.y = t;
            }

            if (!extend) cellSelection.fill(0);

            for (int c = oa.x; c <= ob.x; c++) {
                for (int r = oa.y; r <= ob.y; r++) {
                    int q = ((c - 1) * rowCount) + (r - 1);
                    cellSelection.assignValue(q, 1);
                }
            }

            markRegion(oa.x, oa.y, ob.x - oa.x + 1, ob.y - oa.y + 1);

            fireEvent(new GridEvent(this, 1010, 0, oa.x, oa.y));

            if (draw && isShowing()) {
                BitSet after = captureSelection();
                BitSet tr = (BitSet) before.clone();
                tr.xor(after);
                paintSelection(tr);
            }
        }
    }

    /**
     * Header rectangle of one column in content coordinates, or of all columns for column 0.
     */
    private Rectangle columnRect(int column) {

        Rectangle currX = columnHeaderRect();

        if (column != 0) {
            currX.x += widthOfColumns(1, column - 1);
            currX.width = widthOfColumns(column, 1);
        } else currX.width = widthOfColumns(1, columnCount);

        return currX;
    }

    /**
     * Cell rectangle in unscrolled content coordinates; callers subtract scrollOffset to get
     * screen positions.
     */
    public Rectangle cellBounds(Point cell) {

        Rectangle bounds = contentBounds(false, false);
        int cp = 0;
        if (cell.x > 1) cp = widthOfColumns(1, cell.x - 1);

        int rp = 0;
        if (cell.y > 1) rp = heightOfRows(1, cell.y - 1);

        return new Rectangle(bounds.x + cp, bounds.y + rp, columnWidth(cell.x), rowHeightOf(cell.y));
    }

    public void setRowSelectable(boolean rowSelectable) {
        setOption(2, rowSelectable);
    }

    /**
     * Sorts every row by one column with a Shell sort, carrying each row's value and height, and
     * optionally its styles and model object, along with its data. direction 1 and -1 reverse the
     * comparison.
     */
    public void sortByColumn(int columnIndex, int direction) {

        if (getRowCount() > 0 && getColumnCount() > 0) {

            int h = 1;

            GridDataModel rows = getModel();

            boolean keepStyles = hasOption(67108864);
            boolean keepObjects = hasOption(134217728);

            // Shell sort over the model rows, moving row values, heights and styles along
            do {
                // Gaps 1, 4, 13, 40... grow until one exceeds the row count; with 20 rows it stops
                // at 40, and the passes then use 13, 4 and 1.
                h = 3 * h + 1;
            } while (h <= rows.getCount());

            do {

                h = h / 3;

                for (int i = h + 1; i <= rows.getCount(); i++) {

                    Vector sw = rows.getRowVector(i);
                    Object objectCell = null;

                    if (keepObjects) objectCell = rows.getObjectAt(i);

                    Hashtable sa = keepStyles ? cellStyles.getRowStyles(i) : null;

                    Object ov = rowValue(i);

                    int oh = rowHeights.valueAt(i - 1);

                    Object sl = rows.getValueAt(columnIndex, i);
                    int j = i;
                    boolean nearEnd = false;

                    // Insertion step with gap h: rows comparing greater than the held row (for
                    // direction 1) move down by h until it fits. nearEnd stops the walk before j-h
                    // would drop below row 1.
                    while (!nearEnd
                            && rows.compareRows(rows.getValueAt(columnIndex, j - h), sl, columnIndex)
                                    * direction > 0) {

                        Vector targetRow = rows.getRowVector(j - h);
                        Object movedObject = null;

                        if (keepObjects) movedObject = rows.getObjectAt(j - h);

                        Hashtable ha = keepStyles ? cellStyles.getRowStyles(j - h) : null;

                        Object movedValue = rowValue(j - h);

                        int tth = rowHeights.valueAt(j - h - 1);

                        rows.setRowVector(j, targetRow);

                        if (keepObjects) rows.setObjectAt(j, movedObject);

                        if (keepStyles) cellStyles.setRowStyles(ha, j);
                        setRowValue(j, movedValue);

                        rowHeights.assignValue(j - 1, tth);

                        j -= h;

                        if (j <= h) nearEnd = true;
                    }
                    // The held row and its companions go into the gap that was found.
                    rows.setRowVector(j, sw);

                    if (keepObjects) rows.setObjectAt(j, objectCell);

                    if (keepStyles) cellStyles.setRowStyles(sa, j);
                    setRowValue(j, ov);

                    rowHeights.assignValue(j - 1, oh);
                }
            } while (h != 1);

            // Row heights may have moved, so scroll ranges are recomputed.
            layoutScrollbars(getSize().width, getSize().height);
            updateScrollbars(dataArea.width, dataArea.height);
            return;
        }
    }

    /**
     * Column resizing is governed by one option bit, 0x10, for every column alike.
     */
    private boolean isColumnResizable(int column) {
        return (flags & 0x10) != 0;
    }

    /**
     * Label order: row numbers when that option is on, then the model's label, then a "Row:"
     * placeholder when the placeholder option is set and the label is empty, else an empty string.
     */
    public String rowLabel(int row) {
        String tStr = null;

        if ((flags & 0x400000) != 0) return String.valueOf(row);

        if (model != null) tStr = model.getLabelAt(row);

        if ((flags & 0x1000000) != 0 && (tStr == null || tStr.equals("")))
            return new String("Row: " + row);

        if (tStr != null) return tStr;

        return new String("");
    }

    /**
     * Rows are 1-based; rows past the stored values give null.
     */
    public Object rowValue(int row) {

        if (row <= rowValues.size()) return rowValues.elementAt(row - 1);

        return null;
    }

    public boolean isEditOnClick() {
        return hasOption(2048);
    }

    public void setMultiSelect(boolean multiSelect) {
        setOption(8, multiSelect);
    }

    /**
     * Draws the image at the cell's top-left at its own size, with the grid as observer so later
     * image data triggers a repaint.
     */
    public void drawImageCell(Graphics g, Image image, Point cellAddress, Rectangle drawRect) {
        g.drawImage(image, drawRect.x, drawRect.y, this);
    }

    public int getColumnCount() {
        return columnCount;
    }

    private final int cellType(int column, int row) {
        CellStyle cs = styleAt(column, row);
        int cellType = cs.getType();
        if (cs != getCellStyle()) cs = null;
        return cellType;
    }

    /**
     * Repaints the data area plus its border line on every side.
     */
    public void repaintContent() {
        if (isShowing()) {
            repaint(dataArea.x - 1 - borderWidth, dataArea.y - 1 - borderWidth,
                    dataArea.width + 1 + (borderWidth * 2), dataArea.height + 1 + (borderWidth * 2));
        }
    }

    /**
     * Grows the selection rectangle to include one cell; an empty rectangle is replaced instead of
     * united, since a union would also take in cell (0,0).
     */
    private void markDirty(int upperLeftX, int upperLeftY) {

        if (selectionRect.x == 0 && selectionRect.y == 0 && selectionRect.width == 0
                && selectionRect.height == 0) selectionRect.setBounds(upperLeftX, upperLeftY, 1, 1);
        else {
            selectionRect = selectionRect.union(new Rectangle(
                    upperLeftX,
                    upperLeftY,
                    1,
                    1));
        }
    }

    /**
     * Draws one column header; the sort column appears sunken and darker.
     */
    public void paintColumnHeader(Graphics g, int column, Rectangle area) {

        Rectangle clipBounds = null;
        if (useClipOverride && clipOverride != null) clipBounds = clipOverride;
        else clipBounds = g.getClipBounds();

        Rectangle curClipBounds = area.intersection(clipBounds);
        g.setClip(curClipBounds.x, curClipBounds.y, curClipBounds.width, curClipBounds.height);

        CellStyle cs = columnHeaderStyle(column);

        if (!isEnabled()) {
            g.setColor(Color.lightGray);
            g.fillRect(area.x, area.y, area.width, area.height);
            g.setColor(Color.darkGray);
            g.drawRect(area.x - 1, area.y - 1, area.width, area.height);
            g.setColor(Color.white);
        } else if (sortColumn != 0 && column == sortColumn) {
            g.setColor(cs.getBackground().darker());
            g.fillRect(area.x, area.y, area.width, area.height);
            g.setColor(cs.getBackground().darker().darker());
            g.draw3DRect(area.x, area.y, area.width - 1, area.height - 1, false);
            g.setColor(Color.black);
            g.drawLine(area.x, area.y + area.height - 1, area.x + area.width, area.y + area.height
                    - 1);
            g.drawLine(area.x + area.width - 1, area.y, area.x + area.width - 1, area.y
                    + area.height);
            g.setColor(Color.white);
        } else {
            g.setColor(cs.getBackground());
            g.fill3DRect(area.x, area.y, area.width - 1, area.height - 1, true);
            g.setColor(Color.black);
            g.drawLine(area.x, area.y + area.height - 1, area.x + area.width, area.y + area.height
                    - 1);
            g.drawLine(area.x + area.width - 1, area.y, area.x + area.width - 1, area.y
                    + area.height);
            g.setColor(cs.getForeground());
        }

        area.grow(-1, 0);

        curClipBounds = area.intersection(clipBounds);
        g.setClip(curClipBounds.x, curClipBounds.y, curClipBounds.width, curClipBounds.height);

        area.grow(-cellPadding.x, -cellPadding.y);

        g.setFont(cs.getFont());
        TextRenderer.drawText(g, columnLabel(column), area, cs.getFlags(), cs.getFontMetrics(), false);

        g.setClip(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
    }

    /**
     * Opens the editor over a cell: scrolls it into view, places the editor on its screen
     * rectangle, loads the cell text and fires event 1004. Callers check editability and selection
     * beforehand.
     */
    public void startEditing(int column, int row) {

        editCell = new Point(column, row);
        anchorCell = null;

        scrollToVisibleCell(editCell.x, editCell.y);

        CellStyle cs = styleAt(column, row);

        Rectangle rect = cellBounds(editCell);
        rect.translate(-scrollOffset.x, -scrollOffset.y);

        // On systems other than Mac and Windows the editor is at least font height plus 14 pixels
        // tall: a 20 pixel cell with a 12 pixel font becomes 26.
        if (osKind == 3 && rect.height < cs.getFontHeight() + 14) {
            rect.height += cs.getFontHeight() + 14 - rect.height;
        }

        // Repainting now hides the cell's text under the editor, since paintCell skips the edited
        // cell.
        repaintCell(editCell);

        editor = getEditorComponent(column, row);
        editor.addKeyListener(this);
        // Shifting out one pixel and growing by one lets the editor cover the cell's grid lines.
        editor.setBounds(rect.x - 1 + borderWidth, rect.y - 1 + borderWidth, rect.width + 1,
                rect.height + 1);
        editor.setFont(cs.getFont());

        setEditorText(new String(cellText(column, row)));

        add(editor);
        editor.setVisible(true);
        editor.requestFocus();
        editor.addFocusListener(this);

        fireEvent(new GridEvent(this, 1004, 0, editCell.x, editCell.y));
    }

    /**
     * Closes the editor. With acceptText, confirmEdit may veto and leave the editor open
     * (returning false); otherwise the text is stored, cells its overflow covers are repainted and
     * event 1005 fires. Without acceptText the text is dropped and event 1006 fires.
     */
    public synchronized boolean stopEditing(boolean acceptText) {

        Point cell = editCell;

        String text = getEditorText();

        if (acceptText && !confirmEdit(text, cell)) return false;

        editCell = null;

        // The editor is detached before the text is stored, and focus returns to the grid.
        editor.removeKeyListener(this);
        setEditorText("");
        editor.removeFocusListener(this);
        remove(editor);
        requestFocus();
        editor.setVisible(false);
        editor.setBounds(-1000, 0, 0, 0);

        if (acceptText) {

            // find the cell whose overflowing text may cover this one
            int spanStart = cell.x;
            // Stops at the nearest non-empty cell to the left or at column 1; editing column 4
            // with column 3 empty and column 2 filled gives 2.
            if (spanStart > 1) {
                while (--spanStart > 1 && cellText(spanStart, cell.y).equals("")) {}
            }

            // Measured before the text changes, so cells the old overflow covered are still
            // repainted.
            int oldSpan = columnSpanOf(spanStart, cell.y);

            boolean selected = isCellSelected(cell.x, cell.y);

            if (selected) deselectCell(cell.x, cell.y, true);

            setCellText(cell.x, cell.y, text, false);

            if (selected) selectCell(cell.x, cell.y, false);

            int previous = cell.x;
            if (previous > 1) {
                while (--previous > 1 && cellText(previous, cell.y).equals("")) {}
            }

            // The repaint range covers the larger of the left neighbour's old and new overflow,
            // plus this cell's own new span.
            int span = Math.max(oldSpan, columnSpanOf(previous, cell.y));
            int cellSpan = columnSpanOf(cell.x, cell.y);

            int first = cell.x;
            int last = cell.x + cellSpan - 1;

            if (span > 1 && (styleAt(previous, cell.y).getFlags() & 0x200) != 0) {
                first = previous;
                last = Math.max(last, previous + span - 1);
            }

            for (int c = first; c <= last; c++)
                repaintCell(new Point(c, cell.y));

            fireEvent(new GridEvent(this, 1005, 0, cell.x, cell.y));

            return true;
        }

        fireEvent(new GridEvent(this, 1006, 0, cell.x, cell.y));

        repaintCell(cell);

        return true;
    }

    /**
     * Hit-tests the bottom-right of the visible data area; a 0 there means the point is past the
     * content, so the last column or row is used.
     */
    public Point getLastVisibleCell() {
        Rectangle bounds = visibleBounds(false, false);
        Point cell = cellAt(bounds.x + bounds.width, bounds.y + bounds.height);
        if (cell.x == 0) cell.x = columnCount;
        if (cell.y == 0) cell.y = rowCount;
        return cell;
    }

    /**
     * Hands the object to the model's fillRange for that cell, then redraws and auto-sizes the row
     * as setCellText does.
     */
    public void setCellObject(int col, int row, Object value, boolean draw) {
        if (model != null) {

            model.fillRange(col, row, value);
            if (draw && isShowing()) repaintCell(new Point(col, row));

            if ((flags & 0x800000) != 0 && (styleAt(col, row).getFlags() & 0x800) != 0) {
                autoSizeRow(row, draw);
            }
        }
    }

    /**
     * Scans upward from the bottom for a fully selected row; 0 means none.
     */
    public int lastFullRow() {
        if (rowCount > 0 && columnCount > 0) {
            for (int r = rowCount; r >= 1; r--) {
                if (isRowSelected(r)) return r;
            }
            return 0;
        }
        return 0;
    }

    public SpreadGrid() {
        this(0, 0);
    }

    private void removeHorizontalScrollbar() {
        if (hScrollbar != null) {
            hScrollbar.removeAdjustmentListener(this);
            remove(hScrollbar);
            hScrollbar = null;
        }
    }

    /**
     * Passes the count to the model's setSelectedRow, resizes the column stores, and rebuilds an
     * empty selection because its indices depend on both counts. Added columns get defaultWidth.
     */
    public void setColumnCount(int columns, int defaultWidth, boolean visible) {

        int oc = columnCount;

        if (model != null) model.setSelectedRow(columns);

        setColumnCountInternal(columns);

        clearSelectionAll(false);

        cellSelection = new SizeList(rowCount * columnCount, 0);

        if (columns > oc)
            for (int c = oc + 1; c <= columns; c++)
                setColumnWidth(c, defaultWidth, false, false, true);

        updateContentSize(true, false);

        boolean sizeChanged = layoutScrollbars(getSize().width, getSize().height);
        updateScrollbars(dataArea.width, dataArea.height);

        if (visible && isShowing()) {
            if (sizeChanged) repaint();
            else repaintContent();
        }
    }

    /**
     * Applies a cell click: Shift extends from lastCell, Ctrl toggles the cell, a plain click
     * selects it. lastCell stays put on Shift or deselect, so a Shift range keeps its start.
     */
    private final void selectFromClick(int col, int row, MouseEvent e) {

        Point u = new Point(col, row);

        if (isMultiSelect() && e.isShiftDown() && lastCell.x != 0 && lastCell.y != 0)
            selectRange(lastCell, u, true, false);

        else if (isMultiSelect() && e.isControlDown()) {

            if (isCellSelected(u.x, u.y)) {
                deselectCell(u.x, u.y, false);
            } else {
                selectCell(u.x, u.y, false);
                lastCell.x = u.x;
                lastCell.y = u.y;
            }
        } else {

            selectCell(u.x, u.y, false);

            lastCell.x = u.x;
            lastCell.y = u.y;
        }
    }

    /**
     * Keys typed in the editor: Enter without Ctrl commits, Escape cancels; either one consumes
     * the event and gives focus back to the grid.
     */
    public void keyPressed(KeyEvent e) {

        switch (e.getKeyCode()) {

        case KeyEvent.VK_ENTER:
            if (editCell != null && !e.isControlDown()) {
                stopEditing(true);
                e.consume();
                requestFocus();
            }
            break;

        case KeyEvent.VK_ESCAPE:
            if (editCell != null) {
                stopEditing(false);
                e.consume();
                requestFocus();
            }
            break;

        default:
            break;
        }
    }

    public void handleMouseDragged(MouseEvent e) {
        if (!isEnabled()) return;

        updateDrag(e, e.getX(), e.getY());
    }

    public void setCellBackground(Color background) {
        setCellStyle(new CellStyle(this, null, null, background, 0), isShowing());
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        handleAdjustment(e);
    }

    public int lastFullColumn() {
        if (rowCount > 0 && columnCount > 0) {
            for (int c = columnCount; c >= 1; c--) {
                if (isColumnSelected(c)) return c;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Page Up, Page Down, Home and End scroll vertically only, by one block or to an end; arrow
     * keys move the selection.
     */
    public void handleNavigationKey(KeyEvent e) {

        switch (e.getKeyCode()) {
        case KeyEvent.VK_PAGE_UP:
        case KeyEvent.VK_PAGE_DOWN:
        case KeyEvent.VK_END:
        case KeyEvent.VK_HOME:

            switch (e.getKeyCode()) {
            case KeyEvent.VK_PAGE_UP:
                if (vAdjustable != null) {
                    vAdjustable.setValue(vAdjustable.getValue() - vAdjustable.getBlockIncrement());
                }
                break;
            case KeyEvent.VK_PAGE_DOWN:
                if (vAdjustable != null) {
                    vAdjustable.setValue(vAdjustable.getValue() + vAdjustable.getBlockIncrement());
                }
                break;
            case KeyEvent.VK_END:
                if (vAdjustable != null) {
                    vAdjustable.setValue(vAdjustable.getMaximum());
                }
                break;
            case KeyEvent.VK_HOME:
                if (vAdjustable != null) {
                    vAdjustable.setValue(vAdjustable.getMinimum());
                }
                break;
            default:
                break;
            }
            updateVerticalScroll();
            break;
        case KeyEvent.VK_LEFT:
        case KeyEvent.VK_UP:
        case KeyEvent.VK_RIGHT:
        case KeyEvent.VK_DOWN:
            moveSelection(e);
            break;
        default:
            break;
        }
    }

    /**
     * Draws one column slice of a cell whose text overflows into empty neighbours. boundingRect is
     * this column's rectangle and drawRect the whole span, so text is laid out across the span but
     * clipped to the slice. Padding applies only at the span's ends and the right grid line only
     * after its last column, so the span reads as one cell.
     */
    public void paintSpannedCell(Graphics g, Point p, int col, int span, Rectangle boundingRect,
            Rectangle drawRect, boolean selected) {

        Rectangle clipBounds = g.getClipBounds();
        Rectangle curClipBounds = boundingRect.intersection(clipBounds);
        g.setClip(curClipBounds.x, curClipBounds.y, curClipBounds.width, curClipBounds.height);

        CellStyle cs = styleAt(col, p.y);

        g.setColor(Color.black);
        if (selected) g.setColor(getSelectionColor());
        else if (sortColumn != 0 && p.x == sortColumn && highlightColor != null) g.setColor(highlightColor);
        else g.setColor(cs.getBackground());

        g.fillRect(boundingRect.x, boundingRect.y, boundingRect.width, boundingRect.height);

        // Only the outer ends are inset: width grows back by one padding so the first column keeps
        // only its left inset, and the last column also shifts left so only its right side is
        // inset.
        if (p.x == col || p.x == col + span - 1) {
            boundingRect.grow(-cellPadding.x, -cellPadding.y);
            boundingRect.width += cellPadding.x;
            if (p.x == col + span - 1) boundingRect.x -= cellPadding.x;
        }

        curClipBounds = boundingRect.intersection(clipBounds);
        g.setClip(curClipBounds.x, curClipBounds.y, curClipBounds.width, curClipBounds.height);

        String pt = cellText(col, p.y);

        if (!pt.equals("")) {

            if (selected) g.setColor(getSelectionTextColor());
            else g.setColor(cs.getForeground());

            g.setFont(cs.getFont());

            drawRect.grow(-cellPadding.x, -cellPadding.y);

            boolean tags = (cs.getType() == 3 || cs.getType() == 4);
            if (tags) pt = stripAfterTag(pt);
            TextRenderer.drawText(g, pt, drawRect, cs.getFlags(), cs.getFontMetrics(), tags);
        }

        if (p.x == col || p.x == col + span - 1) {
            boundingRect.width -= cellPadding.x;
            if (p.x == col + span - 1) boundingRect.x += cellPadding.x;
            boundingRect.grow(cellPadding.x, cellPadding.y);
        }

        g.setClip(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
        g.setColor(gridColor);

        if (isVerticalLinesVisible() && col + span - 1 == p.x)
            g.drawLine(boundingRect.x + boundingRect.width - 1, boundingRect.y, boundingRect.x
                    + boundingRect.width - 1, boundingRect.y + boundingRect.height - 1);
        if (isHorizontalLinesVisible())
            g.drawLine(boundingRect.x, boundingRect.y + boundingRect.height - 1, boundingRect.x
                    + boundingRect.width - 1, boundingRect.y + boundingRect.height - 1);

        if (cs != getCellStyle()) cs = null;
    }

    public void keyReleased(KeyEvent e) {}

    /**
     * Like the array form but parses a list separated by commas or spaces, such as "100, 80,120";
     * a token that isn't an integer throws NumberFormatException.
     */
    public void setColumnWidths(String list, boolean layout, boolean repaint) {

        if (list != null) {

            StringTokenizer t = new StringTokenizer(list, ", ");

            if (columnCount < t.countTokens()) setColumnCount(t.countTokens(), false);

            for (int l = 1; l <= columnCount; l++) {
                if (t.hasMoreTokens()) setColumnWidth(l,
                        Integer.parseInt(t.nextToken()),
                        false,
                        false,
                        false);
                else setColumnWidth(l, 100, false, false, false);
            }
        }

        if ((flags & 0x800000) != 0)
            refreshLayout(false, false);

        boolean sizeChanged = false;

        if (layout) {
            sizeChanged = layoutScrollbars(getSize().width, getSize().height);
            updateScrollbars(dataArea.width, dataArea.height);
        }

        if (repaint && isShowing()) {
            if (sizeChanged) repaint();
            else repaintContent();
        }
    }

    private boolean isRowResizable() {
        return (flags & 0x20) != 0;
    }

    /**
     * Each column's share of the total width, used to keep proportions when widths are
     * redistributed: widths 100 and 300 give 0.25 and 0.75.
     */
    private void computeColumnWeights() {

        if (columnWeights == null) columnWeights = new Vector(0, 5);

        columnWeights.setSize(getColumnCount());

        int total = 0;

        for (int k = 1; k <= getColumnCount(); k++)
            total += columnWidth(k);

        for (int k = 1; k <= getColumnCount(); k++) {
            columnWeights.setElementAt(new Float((float) columnWidth(k) / total), k - 1);
        }
    }

    /**
     * Clears one cell's entry, shrinks the selection rectangle when needed and fires event 1010
     * with coordinates 0.
     */
    public void deselectCell(int column, int row, boolean draw) {

        if (cellSelection.size() > 0) {
            BitSet before = null;
            if (draw && isShowing()) before = captureSelection();
            int q = ((column - 1) * rowCount) + (row - 1);
            cellSelection.assignValue(q, 0);

            deselectCellRect(column, row);

            fireEvent(new GridEvent(this, 1010, 0, 0, 0));

            if (draw && isShowing()) {
                BitSet after = captureSelection();
                BitSet tr = (BitSet) before.clone();
                tr.xor(after);
                paintSelection(tr);
            }
        }

    }

    /**
     * Sets or clears only the given bits, leaving the others in flags untouched.
     */
    private void setOption(int option, boolean val) {

        int cFlags = flags;
        int newFlags;

        if (val) newFlags = cFlags | option;
        else newFlags = cFlags & ~option;
        flags = newFlags;
    }

    /**
     * Label from the model, or a "Col:" placeholder when that option is set and the label is
     * empty.
     */
    public String columnLabel(int column) {
        String tStr = null;
        if (model != null) tStr = model.getHeaderAt(column);

        if ((flags & 0x1000000) != 0 && (tStr == null || tStr.equals("")))
            return new String("Col: " + column);

        if (tStr != null) return tStr;

        return new String("");
    }

    /**
     * Handles a drag: moves the XOR guide of an active resize, or extends a drag selection from
     * anchorCell. Ignored while an edit is open.
     */
    private boolean updateDrag(MouseEvent e, int x, int y) {
        if (editCell != null) return true;

        if (resizingColumn != 0) {
            Rectangle cr = columnRect(resizingColumn);

            if (hAdjustable != null) {
                int hOffset = -scrollOffset.x;
                if (hOffset != 0) cr.translate(hOffset, 0);
            }

            // The guide can't cross the column's left edge or leave the component.
            int tv = Math.min(Math.max(x, cr.x - dragOffset), getSize().width - 2);

            if (tv != dragOrigin.x) {
                drawColumnDragLine(dragOrigin.x, dragOrigin.y);
                drawColumnDragLine(tv, y);

                dragOrigin.x = tv;
                dragOrigin.y = y;
            }

            return true;

        }
        if (resizingRow != 0) {
            Rectangle rr = rowRect(resizingRow);

            int vOffset = 0;

            if (vAdjustable != null)
                vOffset = -scrollOffset.y;

            if (vOffset != 0)
                rr.translate(0, vOffset);

            int tv = Math.min(Math.max(y, rr.y - dragOffset), getSize().height - 2);

            if (tv != dragOrigin.y) {
                drawRowDragLine(dragOrigin.x, dragOrigin.y);
                drawRowDragLine(x, tv);

                dragOrigin.x = x;
                dragOrigin.y = tv;
            }

            return true;

        }
        if (resizeMode != 0) {
            if (resizeMode == 2) {
                // The header guide is kept below dragOffset and inside the component; the row
                // header guide is bounded the same way horizontally.
                int tv = Math.min(Math.max(y, dragOffset), getSize().height - 2);

                if (tv != dragOrigin.y) {
                    drawRowDragLine(dragOrigin.x, dragOrigin.y);
                    drawRowDragLine(x, tv);

                    dragOrigin.x = x;
                    dragOrigin.y = tv;
                }
            } else if (resizeMode == 1) {
                int tv = Math.min(Math.max(x, dragOffset), getSize().width - 2);

                if (tv != dragOrigin.x) {
                    drawColumnDragLine(dragOrigin.x, dragOrigin.y);
                    drawColumnDragLine(tv, y);

                    dragOrigin.x = tv;
                    dragOrigin.y = y;
                }
            }

            return true;

        }
        if (isDragSelect() && visibleBounds(hasColumnHeader(), hasRowHeader()).contains(x, y)
                && anchorCell != null && (editCell == null || (anchorCell.x != editCell.x || anchorCell.y != editCell.y))) {

            if ((anchorCell.x != 0 || anchorCell.y != 0) &&
                editCell != null && (anchorCell.x != editCell.x || anchorCell.y != editCell.y)) {

                if (!stopEditing(true))
                    return false;

                return true;
            }

            // Cell drag: multi-select selects the rectangle between anchor and pointer, added to
            // the existing selection with Ctrl; single-select moves the one selected cell and
            // makes it the new anchor.
            if (anchorCell.x != 0 && anchorCell.y != 0) {
                Point cell = cellAt(x, y);

                if (cell.x != 0 && cell.y != 0) {

                    if (isMultiSelect()) {
                        if (dragCell == null || !dragCell.equals(cell)) {
                            dragCell = cell;

                            selectRange(new Point(anchorCell.x > dragCell.x ? dragCell.x : anchorCell.x,
                                            anchorCell.y > dragCell.y ? dragCell.y : anchorCell.y),
                                new Point(anchorCell.x > dragCell.x ? anchorCell.x : dragCell.x,
                                anchorCell.y > dragCell.y ? anchorCell.y : dragCell.y), e.isControlDown(), true);
                        }
                    } else if (!anchorCell.equals(cell)) {
                        deselectCell(anchorCell.x, anchorCell.y, true);
                        selectCell(cell.x, cell.y, true);
                        anchorCell = cell;
                    }

                    return true;
                }
                return false;

            }
            // Drag that began on a row: whole rows between the anchor row and the pointer row are
            // selected.
            if (anchorCell.y != 0 && anchorCell.x == 0) {
                Point cell = new Point(0, rowAt(y));

                if (cell.y != 0) {

                    if (isMultiSelect()) {
                        if (dragCell == null || dragCell.y != cell.y) {
                            dragCell = cell;

                            Point start = new Point(1, anchorCell.y > dragCell.y ? dragCell.y
                                    : anchorCell.y);

                            Point end = new Point(columnCount, anchorCell.y > dragCell.y ? anchorCell.y
                                    : dragCell.y);

                            selectRows(start.y, end.y, e.isControlDown(), true);
                        }
                    } else if (anchorCell.y != cell.y) {
                        deselectRow(anchorCell.y, true);
                        selectRow(cell.y, true);
                        anchorCell = cell;
                    }

                    return true;
                }
                return false;

            }
            // Drag that began on a column: whole columns between the anchor and the pointer are
            // selected.
            if (anchorCell.x != 0 && anchorCell.y == 0) {

                Point cell = new Point(columnAt(x), 0);

                if (cell.x != 0) {

                    if (isMultiSelect()) {
                        if (dragCell == null || dragCell.x != cell.x) {
                            dragCell = cell;

                            Point start = new Point(anchorCell.x > dragCell.x ? dragCell.x
                                    : anchorCell.x, 1);

                            Point end = new Point(anchorCell.x > dragCell.x ? anchorCell.x
                                : dragCell.x, rowCount);

                            selectColumns(start.x, end.x, e.isControlDown(), true);
                        }
                    } else if (anchorCell.x != cell.x) {
                        deselectColumn(anchorCell.x, true);
                        selectColumn(cell.x, true);
                        anchorCell = cell;
                    }

                    return true;
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Refreshes and blits the back buffer, unless printing or a clip override asks for direct
     * painting, then fills the square between the scrollbars and draws the border: a two-tone
     * bevel when raised, then an inner frame.
     */
    public void paint(Graphics g) {

        Shape oc = g.getClip();

        // With a null offset, scrollBuffer only recreates the buffer when its size no longer
        // matches the data area.
        if (!printing && !useClipOverride)
            scrollBuffer(new Rectangle(dataArea.x - 1, dataArea.y - 1,
                    dataArea.width + 1, dataArea.height + 1), null, null);

        super.paint(g);

        if (!printing && !useClipOverride) g.drawImage(backBuffer, borderWidth, borderWidth, null);
        else paintGrid(g, new Rectangle(dataArea.x - 1, dataArea.y - 1,
                    dataArea.width + 1, dataArea.height + 1));

        g.setClip(oc);

        // Neither scrollbar covers the square where they meet, so it is filled here.
        if (hScrollHeight > 0 && cornerWidth > 0) {
            g.setColor(osKind == 3 ? Color.lightGray : getBackground());
            g.fillRect(dataArea.width + borderWidth + 1, dataArea.height + borderWidth + 1,
                    cornerWidth, hScrollHeight);
        }

        if (hasRaisedBorder()) {
            g.setColor(osKind == 3 ? Color.gray
                    : SystemColor.controlShadow);
            g.drawLine(0, 0, 0, getSize().height - 1);
            g.drawLine(1, 0, getSize().width - 2, 0);
            g.setColor(osKind == 3 ? new Color(224, 224, 224)
                    : SystemColor.controlLtHighlight);
            g.drawLine(1, getSize().height - 1, getSize().width - 1, getSize().height - 1);
            g.drawLine(getSize().width - 1, 0, getSize().width - 1, getSize().height - 2);
            g.setColor(Color.black);
        }

        g.setColor(hasRaisedBorder()
                ? osKind == 3 ? Color.black
                        : SystemColor.controlDkShadow : Color.black);

        g.drawLine(borderWidth, borderWidth, borderWidth, borderWidth + getSize().height - 1 - 2
                * borderWidth);
        g.drawLine(borderWidth, borderWidth, borderWidth + getSize().width - 1 - 2 * borderWidth,
                borderWidth);

        g.setColor(hasRaisedBorder() ? getBackground() : Color.black);

        g.drawLine(borderWidth + 1, borderWidth + getSize().height - 1 - 2 * borderWidth,
                borderWidth + getSize().width - 1 - 2 * borderWidth, borderWidth
                        + getSize().height - 1 - 2 * borderWidth);
        g.drawLine(borderWidth + getSize().width - 1 - 2 * borderWidth, borderWidth + 1, borderWidth
                + getSize().width - 1 - 2 * borderWidth, borderWidth + getSize().height - 1 - 2
                * borderWidth);

        g.setColor(Color.black);
        g.setClip(oc);
    }

    /**
     * Height a row needs for its wrapped text (style flag 0x800); row 0 means the column header.
     * Each extra line adds a row height minus twice the vertical padding: rowHeight 20, padding 2
     * and three lines give 60 - 8 = 52. Never below rowHeight.
     */
    private final synchronized int computeRowHeight(int r) {

        int nh = rowHeight;

        if (r == 0) {
            CellStyle cs = columnHeaderStyle(0);

            for (int c = 1; c <= getColumnCount(); c++) {
                String pt = columnLabel(c);
                if (!pt.equals("") && (cs.getFlags() & 0x800) != 0) {
                    int lines = TextRenderer.countLines(cs.getFontMetrics(), pt, columnWidth(c)
                            - (cellPadding.x * 2));
                    nh = Math.max(nh, lines * rowHeight - ((lines - 1) * (cellPadding.y * 2)));
                }
            }
            return nh;
        }

        String pt = rowLabel(r);
        CellStyle cs = rowHeaderStyle(r);

        if (!pt.equals("") && (cs.getFlags() & 0x800) != 0) {
            int lines = TextRenderer.countLines(cs.getFontMetrics(), pt, getRowHeaderWidth()
                    - (cellPadding.x * 2));
            nh = Math.max(nh, lines * rowHeight - ((lines - 1) * (cellPadding.y * 2)));
        }
        for (int c = 1; c <= getColumnCount(); c++) {
            String pt2 = cellText(c, r);
            CellStyle dc = styleAt(c, r);
            if (!pt2.equals("") && (dc.getFlags() & 0x800) != 0) {
                int lines = TextRenderer.countLines(dc.getFontMetrics(), pt2, columnWidth(c)
                        - (cellPadding.x * 2));
                nh = Math.max(nh, lines * rowHeight - ((lines - 1) * (cellPadding.y * 2)));
            }
        }
        return nh;
    }

    public CellStyle getCellStyle() {
        return cellStyle;
    }

    /**
     * Paints the cells of one row inside area, choosing span drawing where an overflowing
     * neighbour covers the cell.
     */
    private void paintRow(Graphics g, int row, Rectangle area) {

        Color oldColor = g.getColor();

        int hOffset = 0;

        if (hAdjustable != null) hOffset = -scrollOffset.x;

        Rectangle boundBox = rowBounds(row);

        if (vAdjustable != null) boundBox.translate(0, -scrollOffset.y);

        int startColumn = columnAt(area.x);
        int endColumn = columnAt(area.x + area.width);

        // columnAt returns 0 past the last column, so the range falls back to the last column.
        if (endColumn == 0) endColumn = columnCount;

        for (int column = startColumn; column <= endColumn; column++) {

            Rectangle cellBounds = new Rectangle(
                    boundBox.x + widthOfColumns(1, column - 1),
                    boundBox.y,
                    widthOfColumns(column, 1),
                    rowHeightOf(row));

            if (hOffset != 0) cellBounds.translate(hOffset, 0);

            Rectangle drawBounds = new Rectangle(
                    cellBounds.x,
                    cellBounds.y,
                    cellBounds.width,
                    cellBounds.height);

            if (drawBounds.intersects(area)) {

                // text of an earlier cell may overflow into this empty one
                int col = column;
                // Finds the nearest non-empty cell to the left; if its span reaches this column,
                // this column is drawn as part of that span.
                if (col > 1 && cellText(col, row).equals("")) {
                    while (--col > 1 && cellText(col, row).equals("")) {}
                }
                int span = columnSpanOf(col, row);

                if (span > 1 & col + span - 1 >= column) {
                    Rectangle spanBounds = new Rectangle(
                            boundBox.x + widthOfColumns(1, col - 1),
                            boundBox.y,
                            widthOfColumns(col, span),
                            rowHeightOf(row));
                    if (hOffset != 0) spanBounds.translate(hOffset, 0);
                    paintSpannedCell(g, new Point(column, row), col, span, drawBounds, spanBounds,
                            isCellSelected(column, row));
                } else paintCell(g, new Point(column, row), drawBounds, isCellSelected(column, row));
            }
        }
        g.setColor(oldColor);
    }

    public void selectColumn(int col, boolean draw) {
        selectColumns(col, col, true, draw);
    }

    /**
     * Moves or extends the selection by arrow key. Without Shift it starts from the first selected
     * cell (Right, Down) or the last (Left, Up), clears, and selects the neighbour in the first
     * enabled mode among cell, row and column. With Shift the rectangle's far corner moves while
     * the near corner stays.
     */
    public final void moveSelection(KeyEvent e) {

        if (cellSelection.size() > 0) {

            BitSet before = captureSelection();

            Point startCell = null;
            Point selectedCell;

            if (!e.isShiftDown()) {

                if (e.getKeyCode() != KeyEvent.VK_UP && e.getKeyCode() != KeyEvent.VK_LEFT)
                    selectedCell = getFirstSelectedCell();
                else selectedCell = getLastSelectedCell();
                clearSelection(false, false);

            } else {

                Rectangle sRect = getSelectionRect();

                if (e.getKeyCode() != KeyEvent.VK_UP && e.getKeyCode() != KeyEvent.VK_LEFT) {
                    startCell = new Point(sRect.x, sRect.y);
                    selectedCell = new Point(sRect.x + sRect.width - 1, sRect.y + sRect.height - 1);
                }
                else {
                    selectedCell = new Point(sRect.x, sRect.y);
                    startCell = new Point(sRect.x + sRect.width - 1, sRect.y + sRect.height - 1);
                }
            }

            boolean columnsScrolled = false;

            switch (e.getKeyCode()) {

            case KeyEvent.VK_LEFT:

                // With nothing selected the point is (0,0): Left starts at the last column, Up at
                // the last row, Right and Down at (1,1). Moves stop at the grid's edges.
                if (selectedCell != null && selectedCell.x != 0) {
                    selectedCell.x = Math.max(selectedCell.x - 1, 1);
                } else selectedCell = new Point(columnCount, 1);
                columnsScrolled = true;
                break;

            case KeyEvent.VK_UP:

                if (selectedCell != null && selectedCell.y != 0) {
                    selectedCell.y = Math.max(selectedCell.y - 1, 1);
                } else selectedCell = new Point(1, rowCount);
                break;

            case KeyEvent.VK_RIGHT:

                if (selectedCell != null && selectedCell.x != 0) {
                    selectedCell.x = Math.min(selectedCell.x + 1, columnCount);
                } else selectedCell = new Point(1, 1);
                columnsScrolled = true;
                break;

            case KeyEvent.VK_DOWN:

                if (selectedCell != null && selectedCell.y != 0) {
                    selectedCell.y = Math.min(selectedCell.y + 1, rowCount);
                } else selectedCell = new Point(1, 1);
                break;

            default:
                break;
            }

            if (!e.isShiftDown()) {

                if ((flags & 1) != 0) selectCell(selectedCell.x, selectedCell.y, false);

                else if ((flags & 2) != 0) selectRow(selectedCell.y, false);

                else if ((flags & 4) != 0) selectColumn(selectedCell.x, false);
            } else if ((flags & 8) != 0) selectRange(selectedCell, startCell, true, false);

            lastCell = new Point(selectedCell.x, selectedCell.y);

            BitSet after = captureSelection();

            BitSet tr = (BitSet) before.clone();
            tr.xor(after);
            paintSelection(tr);

            // Scrolls only when the new cell isn't fully shown, horizontally for Left and Right
            // and vertically otherwise.
            if ((columnsScrolled && !isColumnFullyVisible(selectedCell.x))
                    || !isCellFullyVisible(selectedCell)) {
                ensureVisible(selectedCell, columnsScrolled);
            }
        }
    }

    /**
     * Repaints one column header at its scrolled screen position.
     */
    public synchronized void repaintColumnHeader(int column) {
        if (isShowing()) {

            Rectangle r = columnHeaderBounds(column);

            r.translate(-scrollOffset.x, -scrollOffset.y);

            repaint(r.x, r.y, r.width, r.height);
        }
    }

    public int getRowHeaderWidth() {
        return rowHeaderWidth;
    }

    /**
     * Fully selected rows between the first and last such row, or null when none exists.
     */
    public Vector getSelectedRows() {
        Vector aw = null;
        int first = firstFullRow();
        int last = lastFullRow();
        if (first > 0) {
            aw = new Vector(0, 10);
            for (int r = first; r <= last; r++)
                if (isRowSelected(r)) aw.addElement(new Integer(r));
            return aw;
        }
        return aw;
    }

    /**
     * Row 0 stands for every row, so all heights are reset to height.
     */
    public void setDefaultRowHeight(int height) {
        setRowHeight(0, height, true, isShowing());
    }

    /**
     * A width of 0 hides the row header, since hasRowHeader tests for a non-zero width.
     */
    public void setRowHeaderWidth(int width, boolean repaint) {
        rowHeaderWidth = width;

        boolean sizeChanged = layoutScrollbars(getSize().width, getSize().height);
        updateScrollbars(dataArea.width, dataArea.height);

        if (repaint && isShowing()) {
            if (sizeChanged) repaint();
            else repaintContent();
        }
    }

    /**
     * Any open edit is committed first, since the editor's position would be stale after a size
     * change. With auto-size columns on, the width left after the row header, the border, one
     * pixel and 16 for the scrollbar is shared out by the stored column weights.
     */
    public synchronized void setBounds(int x, int y, int width, int height) {
        if (editCell != null) stopEditing(confirmEdit(getEditorText(), editCell));

        super.setBounds(x, y, width, height);

        if ((flags & 0x400) != 0 && getColumnCount() > 0)
            distributeWidths(width - rowHeaderWidth - borderWidth * 2 - 1 - 16, false, false);

        layoutScrollbars(width, height);
    }

    public void clearSelectionAll(boolean draw) {
        clearSelection(draw, true);
    }

    /**
     * Passes the count to the model's removeRow, resizes the row stores, and rebuilds an empty
     * selection because its indices depend on rowCount.
     */
    public void setRowCount(int rows, boolean visible) {

        if (model != null) model.removeRow(rows);

        setRowCountInternal(rows);

        clearSelectionAll(false);

        cellSelection = new SizeList(rowCount * columnCount, 0);

        updateContentSize(false, true);

        boolean sizeChanged = layoutScrollbars(getSize().width, getSize().height);
        updateScrollbars(dataArea.width, dataArea.height);

        if (visible && isShowing()) {
            if (sizeChanged) repaint();
            else repaintContent();
        }
    }

    /**
     * The scrollbars follow the grid's enabled state; updateScrollbars treats a disabled grid as
     * having nothing to scroll, so the ranges are rebuilt on enable.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (hScrollbar != null) hScrollbar.setEnabled(enabled);
        if (vScrollbar != null) vScrollbar.setEnabled(enabled);

        if (enabled) updateScrollbars(dataArea.width, dataArea.height);
        if (isShowing()) repaint();
    }

    public void setRowValue(int row, Object value) {
        if (row <= rowValues.size()) rowValues.setElementAt(value, row - 1);
    }

    /**
     * Comma-separated widths such as "100,80", readable again by setColumnWidths(String).
     */
    public String getColumnWidthsString() {
        String s = "";

        if (columnCount > 0) {
            s = s + columnWidth(1);

            for (int l = 2; l <= columnCount; l++)
                s = s + "," + columnWidth(l);
            return s;
        }

        return s;
    }

    /**
     * Like visibleBounds but in unscrolled content coordinates and covering all rows and columns.
     */
    private Rectangle contentBounds(boolean includeColumnHeader, boolean includeRowHeader) {
        Rectangle bounds = new Rectangle(1, 1, contentSize.width
                + rowHeaderWidth, contentSize.height + columnHeaderHeight);

        if (!includeColumnHeader && hasColumnHeader()) {
            bounds.y = bounds.y + columnHeaderHeight;
            bounds.height = bounds.height - columnHeaderHeight;
        }
        if (!includeRowHeader && hasRowHeader()) {
            bounds.x = bounds.x + rowHeaderWidth;
            bounds.width = bounds.width - rowHeaderWidth;
        }
        return bounds;
    }

    /**
     * Applies a press to the selection. Cell mode takes data cells, row mode row headers or whole
     * rows, the column branch column headers (a sortable header only records lastCell for the
     * release), and the corner selects all. A press on the edited cell returns false so the editor
     * keeps it; an edit elsewhere is committed first, and a veto aborts the press.
     */
    public boolean handleMousePress(MouseEvent e) {

        int col = columnAt(e.getX());
        int row = rowAt(e.getY());

        // bits 1, 2 and 4 enable cell, row and column selection
        if ((flags & 7) != 0 && rowCount > 0 && columnCount > 0) {

            BitSet before = null;

            if ((flags & 1) != 0 && visibleBounds(false, false).contains(e.getX(),
                    e.getY())
                    && row != 0 && col != 0) {

                if (editCell != null) {

                    if (col == editCell.x && row == editCell.y) return false;

                    if (!stopEditing(true))
                        return false;
                }

                before = captureSelection();

                // Ctrl in multi-select adds to the selection instead of replacing it.
                if (!isMultiSelect() || !e.isControlDown())
                    clearSelection(false, false);

                // With Shift the drag anchor is the previous cell, so a following drag keeps
                // extending from it.
                if (isMultiSelect() && e.isShiftDown() && lastCell.x != 0 && lastCell.y != 0)
                    anchorCell = new Point(lastCell.x, lastCell.y);
                else anchorCell = new Point(col, row);

                selectFromClick(col, row, e);

            } else if ((flags & 2) != 0
                    && (rowHeaderRect().contains(e.getX(), e.getY()) || visibleBounds(false, false)
                            .contains(e.getX(), e.getY())) && row != 0) {

                if (editCell != null) {

                    if (col == editCell.x && row == editCell.y) return false;

                    if (!stopEditing(true))
                        return false;
                }

                before = captureSelection();

                if (!isMultiSelect() || !e.isControlDown())
                    clearSelection(false, false);

                if (isMultiSelect() && e.isShiftDown() && lastCell.x != 0 && lastCell.y != 0)
                    anchorCell = new Point(0, lastCell.y);
                else anchorCell = new Point(0, row);

                selectRowFromClick(row, e);

            } else if (col != 0
                    && (columnHeaderRect().contains(e.getX(), e.getY()) || ((flags & 4) != 0 && visibleBounds(
                            false, false).contains(e.getX(), e.getY())))) {

                if (editCell != null) {

                    if (col == editCell.x && row == editCell.y) return false;

                    if (!stopEditing(true))
                        return false;
                }

                before = captureSelection();

                if (isColumnSortable(col)) {
                    lastCell.x = col;
                    lastCell.y = 0;
                }
                else if ((flags & 4) != 0) {

                    if (!isMultiSelect() || !e.isControlDown())
                        clearSelection(false, false);

                    if (isMultiSelect() && e.isShiftDown() && lastCell.x != 0 && lastCell.y != 0)
                        anchorCell = new Point(lastCell.x, 0);
                    else anchorCell = new Point(col, 0);

                    selectColumnFromClick(col, e);
                }
            }
            else if (isMultiSelect() && selectAllRect().contains(e.getX(), e.getY())) {

                if (editCell != null && !stopEditing(true))
                    return false;

                before = captureSelection();

                selectAll(false);
            }
            // Branches that changed nothing leave before null; capturing it now makes the
            // difference empty.
            if (before == null)
                before = captureSelection();

            BitSet after = captureSelection();
            BitSet tr = (BitSet) before.clone();
            tr.xor(after);
            paintSelection(tr);
        }

        // Clicks on a cell or header also go to handleClick for events and links.
        if (col > 0 || row > 0) {
            handleClick(e, col, row);
        }

        return true;
    }

    /**
     * Marks every cell and sets the selection rectangle to the whole grid before firing event
     * 1010.
     */
    public void selectAll(boolean repaint) {

        if (cellSelection.size() > 0) {

            BitSet before = null;

            if (repaint && isShowing()) before = captureSelection();

            cellSelection.fill(1);

            setSelectionRegion(1, 1, columnCount, rowCount);

            fireEvent(new GridEvent(this, 1010, 0, 1, 1));

            if (repaint && isShowing()) {
                BitSet after = captureSelection();
                BitSet tr = (BitSet) before.clone();
                tr.xor(after);
                paintSelection(tr);
            }
        }
    }

    /**
     * First selected entry in column-major order: index 11 with 5 rows gives (11/5+1, 11%5+1) =
     * (3,2). Returns (0,0) when nothing is selected.
     */
    public Point getFirstSelectedCell() {
        if (rowCount > 0 && columnCount > 0) {
            int q = cellSelection.firstIndexOfValue(1);
            if (q >= 0) return new Point((q / rowCount) + 1, q % rowCount + 1);
        }
        return new Point(0, 0);
    }

    /**
     * Reads OS and runtime properties into the static fields and rebuilds the transient objects
     * both the constructor and readObject rely on.
     */
    void initEnvironment() {

        String os = System.getProperty("os.name").toUpperCase();

        if (os.startsWith("MAC")) osKind = 1;
        else if (os.startsWith("WINDOWS")) osKind = 2;
        else osKind = 3;

        javaVersion = System.getProperty("java.version").toUpperCase();
        javaVendor = System.getProperty("java.vendor").toUpperCase();

        lastCell = new Point(0, 0);
        dragOrigin = new Point(0, 0);

        listeners = new Vector();

        currentCursor = defaultCursor();
    }

    public int getColumnHeaderHeight() {
        return columnHeaderHeight;
    }

    public boolean isFocusTraversable() {
        return true;
    }

    private final boolean hasRowHeader() {
        return rowHeaderWidth != 0;
    }

    /**
     * Vertical counterpart of updateHorizontalScroll; the moved band includes the row header, so
     * labels scroll with their rows.
     */
    protected void updateVerticalScroll() {

        int dy = 0;

        Point scrollVelocity = new Point(0, 0);
        Graphics g = getGraphics();

        Rectangle visibleContentRect = visibleBounds(false, true);
        Rectangle copyRect = new Rectangle(visibleContentRect);
        Rectangle dirtyRect = new Rectangle(visibleContentRect);

        if (rowScrollStep > 0) {
            dy = vAdjustable.getValue();
        } else {
            dy = Math.min(heightOfRows(1, vAdjustable.getValue()), contentSize.height
                    - visibleContentRect.height + 1);
        }

        if (scrollOffset.y != dy) {
            scrollVelocity.y = scrollOffset.y - dy;

            if (scrollVelocity.y < 1) {
                copyRect.y = copyRect.y - scrollVelocity.y;
                copyRect.height = copyRect.height + scrollVelocity.y;
                dirtyRect.y = visibleContentRect.y + copyRect.height;
                dirtyRect.height = visibleContentRect.height - copyRect.height;
            } else {
                copyRect.height = copyRect.height - scrollVelocity.y;
                dirtyRect.height = visibleContentRect.height - copyRect.height;
            }
            scrollOffset.y = dy;
        }
        if (scrollVelocity.y != 0) {
            int testHeight = scrollVelocity.y < 0 ? -scrollVelocity.y : scrollVelocity.y;

            if (testHeight > visibleContentRect.height) {
                scrollBuffer(visibleContentRect, null, scrollVelocity);

                g.setClip(dataArea.x, dataArea.y, dataArea.width, dataArea.height);
                g.drawImage(backBuffer, borderWidth, borderWidth, null);

            } else {
                scrollBuffer(dirtyRect, copyRect, scrollVelocity);

                g.setClip(dataArea.x, dataArea.y, dataArea.width, dataArea.height);
                g.drawImage(backBuffer, borderWidth, borderWidth, null);
            }
            // In row mode the block increment depends on which row is on top, so it is recomputed
            // after each scroll.
            if (rowScrollStep == 0) updateVScrollBlock();
        }
        g.dispose();
        g = null;
    }

    /**
     * The border changes every edge, so after the relayout the whole component is painted at once.
     */
    public void setRaisedBorder(boolean raised) {
        setOption(33554432, raised);

        borderWidth = hasRaisedBorder() ? 1 : 0;

        layoutScrollbars(getSize().width, getSize().height);

        if (isShowing()) {
            Graphics g = getGraphics();
            update(g);
            g.dispose();
            g = null;
        }
    }

    /**
     * Recomputes wrapped row and header heights, then lays out and optionally repaints.
     */
    public synchronized void refreshStyles(boolean repaint) {
        refreshLayout(true, repaint);
    }

    /**
     * Merges the header style with the override for all column headers at (0,-1) and, for a real
     * column, its own at (column,-1).
     */
    public CellStyle columnHeaderStyle(int column) {
        return getHeaderStyle().merge(findCachedStyle(0, -1), null, column > 0 ? findCachedStyle(column, -1) : null);
    }

    /**
     * Picks the cursor for the pointer: vertical resize near the column header's bottom edge or
     * over a row border, horizontal resize over a column border or the row header's right edge. It
     * is set on the enclosing Frame, and only when it differs from the current one.
     */
    public void updateCursor(MouseEvent e) {

        Cursor newCursor = defaultCursor();

        Rectangle rectOfHeader = columnHeaderRect();

        int hOffset = 0;

        if (hAdjustable != null) hOffset = -scrollOffset.x;

        rectOfHeader.width = Math.min(getSize().width - rectOfHeader.x, rectOfHeader.width
                + hOffset + 3);

        if (isColumnHeaderResizable())
            rectOfHeader.height += 3;

        Rectangle rectOfRowHeader = rowHeaderRect();

        int vOffset = 0;

        if (vAdjustable != null)
            vOffset = -scrollOffset.y;

        rectOfRowHeader.height = Math.min(getSize().height - rectOfRowHeader.y,
                        rectOfRowHeader.height + vOffset + 3);

        if (isRowHeaderResizable())
            rectOfRowHeader.width += 3;

        if (rectOfHeader.contains(e.getX(), e.getY())) {

            if (isColumnHeaderResizable()
                    && e.getY() >= rectOfHeader.y + rectOfHeader.height - 5
                    && e.getY() <= rectOfHeader.y + rectOfHeader.height) {

                newCursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
            } else {

                int resizeBorderColumn = resizeBorderAt(e.getX(), e.getY());

                if ((resizeBorderColumn > 0 && isColumnResizable(resizeBorderColumn))
                    || (isRowHeaderResizable() && resizeBorderColumn == 0 && e
                        .getX() <= rectOfRowHeader.x + rectOfRowHeader.width)) {

                    newCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                }
            }

        } else if (rectOfRowHeader.contains(e.getX(), e.getY())) {

            if (isRowHeaderResizable()
                    && e.getX() >= rectOfRowHeader.x + rectOfRowHeader.width - 5
                    && e.getX() <= rectOfRowHeader.x + rectOfRowHeader.width) {

                newCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

            } else {

                int resizeBorderRow = rowResizeBorderAt(e.getX(), e.getY());

                if (resizeBorderRow > 0 && isRowResizable()
                        || (isColumnHeaderResizable() && resizeBorderRow == 0 && e.getY() <= rectOfHeader.y
                                + rectOfHeader.height)) {

                    newCursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
                }
            }
        }

        if (newCursor != currentCursor) {
            getOwnerFrame().setCursor(newCursor);
            currentCursor = newCursor;
        }
    }

    /**
     * Mouse events not consumed by listeners go to the handle methods by event id.
     */
    protected void processMouseEvent(MouseEvent e) {

        super.processMouseEvent(e);

        if (!e.isConsumed()) {
            switch (e.getID()) {
            case MouseEvent.MOUSE_CLICKED:
                handleMouseClicked(e);
                break;
            case MouseEvent.MOUSE_PRESSED:
                handleMousePressed(e);
                break;
            case MouseEvent.MOUSE_RELEASED:
                handleMouseReleased(e);
                break;
            case MouseEvent.MOUSE_ENTERED:
                handleMouseEntered(e);
                break;
            case MouseEvent.MOUSE_EXITED:
                handleMouseExited(e);
                break;
            default:
                break;
            }
        }
    }

    public boolean hasRaisedBorder() {
        return hasOption(33554432);
    }

    /**
     * Effective style of a cell: the base cell style merged with its column style (c,0), row style
     * (0,r) and own override (c,r); an argument is null where that level doesn't apply.
     */
    public CellStyle styleAt(int col, int row) {
        return getCellStyle().merge(col > 0 ? columnStyle(col) : null,
                row > 0 ? rowStyle(row) : null,
                col > 0 && row > 0 ? findCachedStyle(col, row) : null);
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }

    public void keyTyped(KeyEvent e) {}

    /**
     * Copies only the attributes the given style sets (non-null colours and font, non-zero flags
     * and type). Row and header heights are then reapplied so automatic sizes follow a new font.
     */
    public void setHeaderStyle(CellStyle style, boolean draw) {

        if (style.getForeground() != null) headerStyle.setForeground(style.getForeground());
        if (style.getBackground() != null) headerStyle.setBackground(style.getBackground());
        if (style.getFont() != null) headerStyle.setFont(style.getFont());
        if (style.getFlags() != 0) headerStyle.setFlags(style.getFlags());
        if (style.getType() != 0) headerStyle.setType(style.getType());

        if (rowCount > 0)
            setRowHeight(0, defaultRowHeight, true, false);

        setColumnHeaderHeight(autoHeaderHeight ? -1 : columnHeaderHeight, false);

        if (draw && isShowing()) repaintContent();
    }

    /**
     * Paints the column headers that intersect area, shifted by the horizontal scroll.
     */
    private final void paintColumnHeaders(Graphics og, Rectangle area) {
        Rectangle columnHeaderRowRect = columnHeaderRect();
        int acr = 0;

        if (hAdjustable != null) acr = -scrollOffset.x;

        if (acr != 0) columnHeaderRowRect.translate(acr, 0);

        int startColumn = columnAt(area.x);
        int endColumn = columnAt(area.x + area.width);
        if (endColumn == 0) endColumn = columnCount;

        for (int column = startColumn; column <= endColumn; column++) {
            int acp = 0;

            if (column > 1) acp = widthOfColumns(1, column - 1);

            Rectangle cellBounds = new Rectangle(
                    columnHeaderRowRect.x + acp,
                    columnHeaderRowRect.y,
                    widthOfColumns(column, 1),
                    columnHeaderHeight);

            if (cellBounds.intersects(area)) paintColumnHeader(og, column, cellBounds);
        }
    }

    public void setSelectionColor(Color color) {
        selectionColor = color;
    }

    /**
     * True only when every column of the row is selected.
     */
    public boolean isRowSelected(int row) {
        for (int column = 1; column <= columnCount; column++)
            if (!isCellSelected(column, row)) return false;
        return true;
    }

    /**
     * Stores the sort column and direction; for a real column the selection is cleared, firing
     * 1010 only when something was selected, because sorting moves rows under it, and the model is
     * sorted.
     */
    public void setSortColumn(int column, boolean repaint, int direction) {
        sortColumn = column;

        sortDirection = direction;

        if (column > 0) {

            clearSelection(false, !getLastSelectedCell().equals(new Point(0, 0)));

            if (getModel() != null)
                sortByColumn(sortColumn, sortDirection);
        }

        if (repaint) repaintContent();
    }

    public Dimension getPreferredSize() {
        return getSize();
    }

    public void setColumnLabel(int column, String text, boolean repaint) {
        if (model != null) {
            model.setLabel(column, text);

            if (repaint && isShowing()) repaintColumnHeader(column);
        }
    }

    /**
     * True only when every row of the column is selected; with no rows it is vacuously true.
     */
    public boolean isColumnSelected(int column) {
        for (int row = 1; row <= rowCount; row++)
            if (!isCellSelected(column, row)) return false;
        return true;
    }

    public int firstFullColumn() {
        if (rowCount > 0 && columnCount > 0) {
            for (int c = 1; c <= columnCount; c++) {
                if (isColumnSelected(c)) return c;
            }
            return 0;
        }
        return 0;
    }

    public boolean isResizeSelected() {
        return hasOption(1048576);
    }

    /**
     * Maps a y position to a 1-based row, or 0 in the header band and past the last row. The
     * scrolled y less the header and top line is a content offset; offset 0 is row 1, other
     * offsets go to rowHeights.indexAtOffset.
     */
    public int rowAt(int yPos) {

        int vOffset = vAdjustable != null ? -scrollOffset.y : 0;
        int row = 0;

        if (yPos >= columnHeaderHeight + borderWidth
                && (yPos - vOffset) - columnHeaderHeight - 1 <= contentSize.height) {
            if (0 == yPos - vOffset - columnHeaderHeight - 1 && rowCount >= 1) row++;
            else row = rowHeights.indexAtOffset(yPos - vOffset - columnHeaderHeight - 1);
        }

        return row;
    }

    public void setVerticalLinesVisible(boolean visible) {
        setOption(512, visible);
        if (isShowing()) repaint();
    }

    /**
     * Stores the width and moves contentSize.width by the difference instead of summing again.
     * Columns past columnCount are ignored; refresh re-sizes wrapped rows when auto-height is on.
     */
    private void setColumnWidth(int column, int width, boolean layout, boolean draw, boolean refresh) {

        if (column <= columnCount) {

            int ow = columnWidths.valueAt(column - 1);

            if (ow != width) {

                contentSize.width -= ow;
                columnWidths.assignValue(column - 1, width);
                contentSize.width += width;

                if ((flags & 0x800000) != 0 && refresh)
                    refreshStyles(draw);

                if (layout) {
                    boolean sizeChanged = layoutScrollbars(getSize().width, getSize().height);
                    updateScrollbars(dataArea.width, dataArea.height);

                    if (draw && isShowing()) {
                        if (sizeChanged) repaint();
                        else repaintContent();
                    }
                }
            }
        }
    }

    /**
     * Reports the double click as event 1002 and opens the editor on an editable cell.
     */
    public boolean handleDoubleClick(MouseEvent e, int col, int row) {

        fireEvent(new GridEvent(this, 1002, e.getModifiers(), col, row));

        if (col > 0 && row > 0 && isCellEditable(col, row) && startEditCell(e, col, row))
            return true;

        return false;
    }

    /**
     * Defaults: automatic row and header heights, a 50 pixel row header, default styles, both
     * scrollbars as needed (policy 1) and a fixed option mask.
     */
    public SpreadGrid(int rows, int columns) {
        this(rows, columns, -1, 50, -1, null, null, null, 1, 1, 238027583);
    }

    /**
     * Single clicks fire 1001 and follow the link of a type 3 cell or the mail link of a type 4
     * cell.
     */
    public boolean handleClick(MouseEvent e, int col, int row) {

        boolean result = false;

        if (e.getClickCount() == 1) {

            fireEvent(new GridEvent(this, 1001, e.getModifiers(), col, row));

            if (col > 0 && row > 0) {

                if (isLinkCell(col, row))
                    result = openCellLink(e, col, row);
                else if (isMailCell(col, row))
                    result = openMailLink(e, col, row);
            }
        }

        return result;
    }

    /**
     * Type 2 (text) and type 5 (choice) cells are editable.
     */
    private boolean isCellEditable(int column, int row) {
        return cellType(column, row) == 2 || cellType(column, row) == 5;
    }

    /**
     * Scrollbar movement commits any edit and makes sure a back buffer exists, then scrolls only
     * when the new value maps to an offset different from the current one.
     */
    private final void handleAdjustment(AdjustmentEvent e) {

        if (editCell != null) stopEditing(confirmEdit(getEditorText(), editCell));

        if (backBuffer == null) scrollBuffer(dataArea, null, null);

        if (vScrollbar != null && e.getAdjustable() == vScrollbar) {
            if (rowScrollStep > 0 && scrollOffset.y != vScrollbar.getValue()
                    || rowScrollStep == 0 && scrollOffset.y != heightOfRows(1, vScrollbar.getValue())) {
                updateVerticalScroll();
            }
        } else if (hScrollbar != null && e.getAdjustable() == hScrollbar
                && (horizontalBlock > 0 && scrollOffset.x != hScrollbar.getValue()
                        || horizontalBlock == 0 && scrollOffset.x != widthOfColumns(1, hScrollbar.getValue()))) {
            updateHorizontalScroll();
        }
    }

    /**
     * Reads the column-major entry; coordinates above the counts give false.
     */
    public boolean isCellSelected(int column, int row) {
        if (column <= columnCount && row <= rowCount) {
            int q = ((column - 1) * rowCount) + (row - 1);
            return cellSelection.valueAt(q) == 1;
        }
        return false;
    }

    public void selectRow(int row, boolean draw) {
        selectRows(row, row, true, draw);
    }

    public int firstFullRow() {
        if (rowCount > 0 && columnCount > 0) {
            for (int r = 1; r <= rowCount; r++) {
                if (isRowSelected(r)) return r;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Row-level override stored at (0,row).
     */
    private final CellStyle rowStyle(int row) {
        if (cellStyles.size() > 0) return (CellStyle) cellStyles.get(0, row);
        return null;
    }

    /**
     * Clears one column's contiguous run and shrinks the selection rectangle.
     */
    public void deselectColumn(int column, boolean draw) {

        if (cellSelection.size() > 0) {

            BitSet before = null;

            if (draw && isShowing()) before = captureSelection();

            for (int q = (column - 1) * rowCount; q < column * rowCount; q++)
                cellSelection.assignValue(q, 0);

            removeSelectionRegion(column, 1, 1, rowCount);

            fireEvent(new GridEvent(this, 1010, 0, 0, 0));

            if (draw && isShowing()) {
                BitSet after = captureSelection();
                BitSet tr = (BitSet) before.clone();
                tr.xor(after);
                paintSelection(tr);
            }
        }
    }

    /**
     * Configures the scroll models for a data area of width x height and resyncs scrollOffset. In
     * column mode the value is the first shown column and aw counts trailing columns that fit: ten
     * 100 pixel columns with 350 pixels beside the row header give aw 3, so values run 0 to 7. In
     * pixel mode the value is a pixel offset and a view is one block.
     */
    private final void updateScrollbars(int width, int height) {

        if (width > 0 && height > 0) {

            Rectangle visibleBounds = visibleBounds(false, false);

            if (hAdjustable != null) {
                int fullHSpan;

                if ((width - rowHeaderWidth) <= contentSize.width && isEnabled()) {

                    if (horizontalBlock <= 0) {
                        int aw = 0;
                        int m = 0;
                        for (int c = columnCount; c > 0; c--) {
                            m += columnWidths.valueAt(c - 1);
                            if (m > (width - rowHeaderWidth)) break;
                            aw++;
                        }

                        // For one runtime vendor below 1.1.4 the maximum is the last reachable
                        // value rather than the full count.
                        if (javaVendor.startsWith("MICROSOFT") && javaVersion.compareTo("1.1.4") < 0) {
                            hAdjustable.setValue(hAdjustable.getValue());
                            hAdjustable.setMinimum(0);
                            hAdjustable.setMaximum(columnCount - aw);
                            hAdjustable.setVisibleAmount(aw);
                            fullHSpan = columnCount - aw <= 0 ? 0 : 1;
                        } else {
                            hAdjustable.setValue(hAdjustable.getValue());
                            hAdjustable.setMinimum(0);
                            hAdjustable.setMaximum(columnCount);
                            hAdjustable.setVisibleAmount(aw);
                            fullHSpan = columnCount <= 0 ? 0 : 1;
                        }
                        scrollOffset.x = Math.min(widthOfColumns(1, hAdjustable.getValue()),
                                contentSize.width - visibleBounds.width + 1);
                        updateHScrollBlock();
                        hAdjustable.setUnitIncrement(1);
                    } else {
                        if (javaVendor.startsWith("MICROSOFT") && javaVersion.compareTo("1.1.4") < 0) {
                            hAdjustable.setValue(hAdjustable.getValue());
                            hAdjustable.setMinimum(0);
                            hAdjustable.setMaximum(contentSize.width - (width - rowHeaderWidth));
                            hAdjustable.setVisibleAmount(width - rowHeaderWidth);
                            fullHSpan = contentSize.width - (width - rowHeaderWidth) <= 0 ? 0 : 1;
                        } else {
                            hAdjustable.setValue(hAdjustable.getValue());
                            hAdjustable.setMinimum(0);
                            hAdjustable.setMaximum(contentSize.width);
                            hAdjustable.setVisibleAmount(width - rowHeaderWidth);
                            fullHSpan = contentSize.width <= 0 ? 0 : 1;
                        }
                        scrollOffset.x = hAdjustable.getValue();
                        hAdjustable.setBlockIncrement(width - rowHeaderWidth);
                        hAdjustable.setUnitIncrement(horizontalBlock);
                    }
                }
                else {
                    // Content fits or the grid is disabled: no scrolling and offset 0.
                    hAdjustable.setValue(0);
                    hAdjustable.setMinimum(0);
                    hAdjustable.setMaximum(0);
                    hAdjustable.setVisibleAmount(1);
                    scrollOffset.x = 0;
                    fullHSpan = 0;
                }
                // The bar is enabled only when there is something to scroll.
                if (hScrollbar != null) hScrollbar.setEnabled(isEnabled() && fullHSpan != 0);
            }

            int firstColumn = columnAt(visibleBounds.x);
            int lastColumn = columnAt(visibleBounds.x + visibleBounds.width);

            if (lastColumn == 0) lastColumn = columnCount;

            int vHSpanTest = widthOfColumns(firstColumn, lastColumn - firstColumn + 1);
            // True when the last visible column is cut off at the right edge.
            horizontalOverflow = visibleBounds.width < vHSpanTest;

            if (vAdjustable != null) {
                int fullVSpan;
                if ((height - columnHeaderHeight) <= contentSize.height && isEnabled()) {

                    if (rowScrollStep <= 0) {
                        int aw = 0;
                        int m = 0;
                        for (int r = rowCount; r > 0; r--) {
                            m += rowHeights.valueAt(r - 1);
                            if (m > (height - columnHeaderHeight)) break;
                            aw++;
                        }

                        if (javaVendor.startsWith("MICROSOFT") && javaVersion.compareTo("1.1.4") < 0) {
                            vAdjustable.setValue(vAdjustable.getValue());
                            vAdjustable.setMinimum(0);
                            vAdjustable.setMaximum(rowCount - aw);
                            vAdjustable.setVisibleAmount(aw);
                            fullVSpan = rowCount - aw <= 0 ? 0 : 1;
                        } else {
                            vAdjustable.setValue(vAdjustable.getValue());
                            vAdjustable.setMinimum(0);
                            vAdjustable.setMaximum(rowCount);
                            vAdjustable.setVisibleAmount(aw);
                            fullVSpan = rowCount <= 0 ? 0 : 1;
                        }
                        scrollOffset.y = Math.min(heightOfRows(1, vAdjustable.getValue()),
                                contentSize.height - visibleBounds.height + 1);
                        vAdjustable.setUnitIncrement(1);
                        updateVScrollBlock();
                    } else {
                        if (javaVendor.startsWith("MICROSOFT") && javaVersion.compareTo("1.1.4") < 0) {
                            vAdjustable.setValue(vAdjustable.getValue());
                            vAdjustable.setMinimum(0);
                            vAdjustable.setMaximum(contentSize.height - (height - columnHeaderHeight));
                            vAdjustable.setVisibleAmount(height - columnHeaderHeight);
                            fullVSpan = contentSize.height - (height - columnHeaderHeight) <= 0 ? 0 : 1;
                        } else {
                            vAdjustable.setValue(vAdjustable.getValue());
                            vAdjustable.setMinimum(0);
                            vAdjustable.setMaximum(contentSize.height);
                            vAdjustable.setVisibleAmount(height - columnHeaderHeight);
                            fullVSpan = contentSize.height <= 0 ? 0 : 1;
                        }
                        scrollOffset.y = vAdjustable.getValue();
                        vAdjustable.setBlockIncrement(height - columnHeaderHeight);
                        vAdjustable.setUnitIncrement(rowScrollStep);
                    }

                }
                else {
                    vAdjustable.setValue(0);
                    vAdjustable.setMinimum(0);
                    vAdjustable.setMaximum(0);
                    vAdjustable.setVisibleAmount(1);
                    scrollOffset.y = 0;
                    fullVSpan = 0;
                }
                if (vScrollbar != null) vScrollbar.setEnabled(isEnabled() && fullVSpan != 0);
            }

            int firstRow = rowAt(visibleBounds.y);
            int lastRow = rowAt(visibleBounds.y + visibleBounds.height);

            if (lastRow == 0) lastRow = rowCount;

            int vVSpanTest = heightOfRows(firstRow, lastRow - firstRow + 1);
            verticalOverflow = visibleBounds.height < vVSpanTest;
        }
    }

    // policies: 0 = always, 1 = as needed, 2 = never
    private boolean layoutScrollbars(int width, int height) {

        // Decides which scrollbars show and computes dataArea; returns true when an existing bar
        // was shown or removed, so callers repaint everything. Vertical is decided first,
        // horizontal next with the vertical bar's width taken off, then vertical again if the
        // horizontal bar took height. A bar needs 16 pixels across and 32 along.
        boolean paintNeeded = false;
        boolean hadHScrollbar = hasHScrollbar;
        boolean hadVScrollbar = hasVScrollbar;
        Rectangle oldDataArea = dataArea;

        hasHScrollbar = false;
        hasVScrollbar = false;
        cornerWidth = 0;
        hScrollHeight = 0;

        // With auto-size columns on, the vertical bar shows whenever policy and size allow,
        // matching the 16 pixels setBounds leaves for it.
        if (verticalPolicy != 2
                && (contentSize.height > height - columnHeaderHeight - hScrollHeight - 2
                        || verticalPolicy == 0 || isAutoSizeColumns())
                && width - rowHeaderWidth - 2 >= 16 && height >= 32) {
            hasVScrollbar = true;
            if (vScrollbar == null) {
                ensureVerticalScrollbar();
                vAdjustable = vScrollbar;
            }
            cornerWidth = 16;
        }

        int nw = widthOfColumns(1, columnCount);

        if (horizontalPolicy != 2
                && (nw > width - rowHeaderWidth - cornerWidth - 2 || horizontalPolicy == 0)
                && height - columnHeaderHeight - 2 >= 16 && width >= 32) {
            hasHScrollbar = true;
            if (hScrollbar == null) {
                ensureHorizontalScrollbar();
                hAdjustable = hScrollbar;
            }
            hScrollHeight = 16;
        }

        if (hasHScrollbar && !hasVScrollbar && verticalPolicy != 2
                && (contentSize.height > height - columnHeaderHeight - hScrollHeight - 2
                        || verticalPolicy == 0)
                && width - rowHeaderWidth - 2 >= 16 && height - hScrollHeight >= 32) {
            hasVScrollbar = true;
            if (vScrollbar == null) {
                ensureVerticalScrollbar();
                vAdjustable = vScrollbar;
            }
            cornerWidth = 16;
        }

        if (hScrollbar != null
                && (hadHScrollbar != hasHScrollbar || horizontalPolicy == 2)) {
            if (hasHScrollbar) hScrollbar.setVisible(true);
            else if (hScrollbar != null) {
                removeHorizontalScrollbar();
                hAdjustable = null;
                scrollOffset.x = 0;
            }
            paintNeeded = true;
        }
        if (vScrollbar != null
                && (hadVScrollbar != hasVScrollbar || verticalPolicy == 2)) {
            if (hasVScrollbar) vScrollbar.setVisible(hasVScrollbar);
            else if (vScrollbar != null) {
                removeVerticalScrollbar();
                vAdjustable = null;
                scrollOffset.y = 0;
            }
            paintNeeded = true;
        }

        if (hScrollbar != null) {
            // On Mac, when both bars exist, each is placed one pixel outward and made two pixels
            // longer.
            hScrollbar.setBounds(1 + borderWidth - ((vScrollbar != null && osKind == 1) ? 1 : 0),
                    Math.max(0, height - hScrollHeight - borderWidth), Math.max(0, width
                            - cornerWidth - (2 * borderWidth) - 1
                            + ((vScrollbar != null && osKind == 1) ? 2 : 0)), hScrollHeight);
        }

        if (vScrollbar != null) {
            vScrollbar.setBounds(Math.max(0, width - cornerWidth - borderWidth),
                    1 + borderWidth - ((hScrollbar != null && osKind == 1) ? 1 : 0), cornerWidth,
                    Math.max(0, height - hScrollHeight
                            - (2 * borderWidth) - 1 + ((hScrollbar != null && osKind == 1) ? 2 : 0)));
        }

        // The data area excludes border and scrollbars, and one more pixel on a side that has no
        // scrollbar.
        dataArea = new Rectangle(1 + borderWidth, 1 + borderWidth,
                Math.max(0, width - cornerWidth - 1 - (2 * borderWidth) - (vScrollbar == null ? 1 : 0)),
                Math.max(0, height - hScrollHeight - 1 - (2 * borderWidth) - (hScrollbar == null ? 1 : 0)));

        // Without a real scrollbar a GridScrollBarModel is used, so scroll code always has an
        // Adjustable.
        if (vAdjustable == null && vScrollbar == null)
            vAdjustable = new GridScrollBarModel(Adjustable.VERTICAL);

        if (hAdjustable == null && hScrollbar == null)
            hAdjustable = new GridScrollBarModel(Adjustable.HORIZONTAL);

        // Scroll ranges depend on dataArea, so they are recomputed whenever it changed.
        if (!dataArea.equals(oldDataArea)) updateScrollbars(dataArea.width, dataArea.height);
        return paintNeeded;
    }

    /**
     * Row counterpart of resizeBorderAt: the row whose bottom border is within 3 pixels of y in
     * the row header band, 0 for the column header's bottom edge, -1 otherwise.
     */
    private int rowResizeBorderAt(int x, int y) {

        int row = -1;
        Rectangle rr = rowHeaderRect();

        int vOffset = 0;

        if (vAdjustable != null)
            vOffset = -scrollOffset.y;

        rr.height = Math.min(getSize().height - rr.y, rr.height + vOffset + 3);

        if (rr.contains(x, y)) {

            int c = rowAt(y);

            // Just below the last row rowAt gives 0, so the last row is tested instead.
            if (c == 0 && rowCount > 0 && y <= rowRect(c).height + 3)
                c = rowCount;

            Rectangle curr = rowRect(c);

            if (c == rowCount)
                curr.height += 3;

            if (vOffset != 0)
                curr.translate(0, vOffset);

            if (curr.contains(x, y)) {
                if (y <= curr.y + 3)
                    row = c - 1;
                else if (c == rowCount
                            && y >= curr.y + curr.height - 6
                            || y >= curr.y + curr.height - 3)
                    row = c;
            }
        } else if (y >= rr.y - 3)
            row = 0;

        return row;
    }

    private final boolean isMultiSelect() {
        return (flags & 8) != 0;
    }

    /**
     * Opens the link text as a mailto URL through the applet context. Returns true even when the
     * cell holds no link text, false only on an exception.
     */
    public boolean openMailLink(MouseEvent e, int column, int row) {

        try {

            String link = extractLink(cellText(column, row));

            if (link.length() > 0) {

                if (!link.startsWith("mailto:")) link = "mailto:" + link;

                URL url = new URL(link);
                getHostApplet().getAppletContext().showDocument(url);
            }

            return true;
        } catch (Exception error) {
            System.out.println("Error: " + error);
            return false;
        }
    }

    /**
     * Row header band in content coordinates, below the column header and as tall as all rows.
     */
    public Rectangle rowHeaderRect() {
        return new Rectangle(1, 1 + columnHeaderHeight, rowHeaderWidth, contentSize.height);
    }

    private final CellStyle columnStyle(int column) {
        if (cellStyles.size() > 0) return (CellStyle) cellStyles.get(column, 0);
        return null;
    }

    /**
     * Applies to existing columns only; columns added later start not sortable.
     */
    public void setAllColumnsSortable(boolean sortable) {

        for (int c = 0; c < columnCount; c++) {
            columnSortable.setElementAt(new Boolean(sortable), c);
        }
    }

    public void handleMouseEntered(MouseEvent e) {}

    public void setResizeSelected(boolean resizeSelected) {
        setOption(1048576, resizeSelected);
    }

    /**
     * Trims r, or the selection rectangle when r is null, to the smallest box still holding
     * selected cells, first from the left and right, then top and bottom. With only (3,4) selected
     * inside columns 2..4 and rows 2..5 the result is (3,4,1,1); with nothing selected it is an
     * empty Rectangle.
     */
    private Rectangle shrinkToData(Rectangle r) {

        if (r == null) r = selectionRect;

        int xMin = r.x;
        int yMin = r.y;
        int xMax = r.x + r.width - 1;
        int yMax = r.y + r.height - 1;

        for (int c = xMin; c <= xMax; c++) {
            boolean hit = false;
            for (int rw = yMin; rw <= yMax; rw++)
                if (isCellSelected(c, rw)) {
                    hit = true;
                    break;
                }
            if (hit) break;
            else xMin++;
        }
        for (int c = xMax; c >= xMin; c--) {
            boolean hit = false;
            for (int rw = yMin; rw <= yMax; rw++)
                if (isCellSelected(c, rw)) {
                    hit = true;
                    break;
                }
            if (hit) break;
            else xMax--;
        }
        for (int rw = yMin; rw <= yMax; rw++) {
            boolean hit = false;
            for (int c = xMin; c <= xMax; c++)
                if (isCellSelected(c, rw)) {
                    hit = true;
                    break;
                }
            if (hit) break;
            else yMin++;
        }
        for (int rw = yMax; rw >= yMin; rw--) {
            boolean hit = false;
            for (int c = xMin; c <= xMax; c++)
                if (isCellSelected(c, rw)) {
                    hit = true;
                    break;
                }
            if (hit) break;
            else yMax--;
        }
        if (xMin <= xMax && yMin <= yMax) return new Rectangle(xMin, yMin, xMax - xMin + 1, yMax - yMin + 1);
        return new Rectangle();
    }

    private boolean isLinkCell(int column, int row) {
        return cellType(column, row) == 3;
    }

    /**
     * Row header rectangle of one row in content coordinates, or of all rows for row 0.
     */
    private Rectangle rowRect(int row) {

        Rectangle currY = rowHeaderRect();

        if (row != 0) {
            currY.y += heightOfRows(1, row - 1);
            currY.height = rowHeightOf(row);
        } else currY.height = heightOfRows(1, rowCount);

        return currY;
    }

    /**
     * When the removed cell was the whole rectangle it becomes empty; otherwise it is recomputed
     * from the cells still selected.
     */
    private void deselectCellRect(int col, int row) {
        if (selectionRect.contains(col, row)) {
            if (selectionRect.x == col && selectionRect.y == row && selectionRect.width == 1
                    && selectionRect.height == 1) selectionRect.setBounds(0, 0, 0, 0);
            else {
                selectionRect = shrinkToData(null);
            }
        }
    }

    public void handleMouseReleased(MouseEvent e) {
        if (!isEnabled()) return;
        finishMouseDrag(e, e.getX(), e.getY());
    }

    /**
     * Uses the applet field when set, otherwise walks up the parents to the first Applet.
     */
    private Applet getHostApplet() {

        Applet applet = this.applet;

        if (applet == null) {

            Container p = getParent();

            if (p != null) {

                for (; !(p instanceof Applet); p = p.getParent()) {}

                if (p instanceof Applet) applet = (Applet) p;

                return applet;
            }
        }

        return applet;
    }

    /**
     * Paints the row headers that intersect area, shifted by the vertical scroll.
     */
    private final void paintRowHeaders(Graphics og, Rectangle area) {

        Rectangle rowHeaderRect = rowHeaderRect();

        int startRow = rowAt(area.y);
        int endRow = rowAt(area.y + area.height);
        if (endRow == 0) endRow = rowCount;

        for (int r = startRow; r <= endRow; r++) {
            Rectangle boundBox = new Rectangle(
                    rowHeaderRect.x,
                    rowHeaderRect.y + heightOfRows(1, r - 1),
                    rowHeaderRect.width,
                    rowHeightOf(r));

            if (vAdjustable != null) boundBox.translate(0, -scrollOffset.y);

            if (boundBox.intersects(area)) paintRowHeader(og, r, boundBox);
        }
    }

    public boolean isRowHeaderResizable() {
        return hasOption(128);
    }

    public void setCellSelectable(boolean cellSelectable) {
        setOption(1, cellSelectable);
    }

    public void setColumnSelectable(boolean columnSelectable) {
        setOption(4, columnSelectable);
    }

    /**
     * Maps an x position to a 1-based column, or 0 over the row header and past the last column,
     * mirroring rowAt.
     */
    public int columnAt(int xPos) {

        int hOffset = hAdjustable != null ? -scrollOffset.x : 0;
        int column = 0;

        if (xPos >= rowHeaderWidth + borderWidth
                && (xPos - hOffset) - rowHeaderWidth - 1 <= contentSize.width) {
            if (0 == xPos - hOffset - rowHeaderWidth - 1 && columnCount >= 1) column++;
            else column = columnWidths.indexAtOffset(xPos - hOffset - rowHeaderWidth - 1);
        }

        return column;
    }

    /**
     * Height of rowSpan rows from startRow using prefix sums: sumThrough(startRow+rowSpan-2) less
     * sumThrough(startRow-2), so rows 3 to 5 are entries 0..4 minus entries 0..1. Returns 0 for
     * invalid arguments or an empty grid.
     */
    public int heightOfRows(int startRow, int rowSpan) {

        int h = 0;

        if (startRow > 0 && rowCount > 0 && rowSpan > 0) {

            if (rowSpan == 1)
                h = rowHeights.valueAt(startRow - 1);
            else if (startRow > 0 && startRow + rowSpan - 1 <= rowHeights.getTotal()) {
                h = rowHeights.sumThrough(startRow + rowSpan - 2);

                if (startRow > 1)
                    h = h - rowHeights.sumThrough(startRow - 2);
            }
        }

        return h;
    }

    /**
     * Opens the bracketed target, or the whole text, in a new window; returns false only on an
     * exception.
     */
    public boolean openCellLink(MouseEvent e, int column, int row) {

        try {
            String link = extractLink(cellText(column, row));
            if (link.length() > 0) openLink(link);
            return true;
        } catch (Exception error) {
            System.out.println("Error: " + error);
            return false;
        }
    }

    public int getRowCount() {
        return rowCount;
    }

    /**
     * Finds and caches the enclosing Frame used for cursors; throws an Error when the grid is in
     * none.
     */
    private synchronized Frame getOwnerFrame() {

        if (ownerFrame != null) return ownerFrame;

        for (Component parent = this; parent != null; parent = parent.getParent()) {
            if (parent instanceof Frame) {
                ownerFrame = (Frame) parent;
                return ownerFrame;
            }
        }

        throw new Error("Couldn't find frame ?!?");
    }

    /**
     * Redraws in the back buffer only the visible cells whose bit is set in tr, then blits the
     * data area. Bits follow the captureSelection layout, so the visible range must be the same as
     * when both snapshots were taken.
     */
    private final void paintSelection(BitSet tr) {

        Rectangle vb = visibleBounds(false, false);

        int hOffset = 0;

        if (hAdjustable != null) hOffset = -scrollOffset.x;

        if (backBuffer == null) scrollBuffer(dataArea, null, null);

        Graphics og = backBuffer.getGraphics();
        og.setClip(vb.x, vb.y, vb.width, vb.height);

        int startRow = rowAt(vb.y);
        int endRow = rowAt(vb.y + vb.height);
        if (endRow == 0) endRow = rowCount;

        int startColumn = columnAt(vb.x);
        int endColumn = columnAt(vb.x + vb.width);

        if (endColumn == 0) endColumn = columnCount;

        Color oldColor = og.getColor();

        for (int row = startRow; row <= endRow; row++) {
            Rectangle boundBox = rowBounds(row);

            if (vAdjustable != null) boundBox.translate(0, -scrollOffset.y);

            for (int column = startColumn; column <= endColumn; column++) {

                // Bit index is the row offset times the visible column count plus the column
                // offset.
                if (tr.get((row - startRow) * (endColumn - startColumn + 1) + (column - startColumn))) {

                    Rectangle cellBounds = new Rectangle(
                            boundBox.x + widthOfColumns(1, column - 1),
                            boundBox.y,
                            widthOfColumns(column, 1),
                            rowHeightOf(row));

                    if (hOffset != 0) cellBounds.translate(hOffset, 0);
                    Rectangle drawBounds = new Rectangle(
                            cellBounds.x,
                            cellBounds.y,
                            cellBounds.width,
                            cellBounds.height);

                    int col = column;
                    if (col > 1 && cellText(col, row).equals("")) {
                        while (--col > 1 && cellText(col, row).equals("")) {}
                    }
                    int span = columnSpanOf(col, row);

                    if (span > 1 & col + span - 1 >= column) {
                        Rectangle spanBounds = new Rectangle(
                                boundBox.x + widthOfColumns(1, col - 1),
                                boundBox.y,
                                widthOfColumns(col, span),
                                rowHeightOf(row));
                        if (hOffset != 0) spanBounds.translate(hOffset, 0);
                        paintSpannedCellAt(og, new Point(column, row), col, span, drawBounds, spanBounds,
                                isCellSelected(column, row));
                    } else paintCellAt(og, new Point(column, row), drawBounds, isCellSelected(column, row));
                }
            }
            og.setColor(oldColor);
        }
        Graphics d = getGraphics();
        d.setClip(dataArea.x, dataArea.y, dataArea.width, dataArea.height);
        d.drawImage(backBuffer, borderWidth, borderWidth, null);

        og.dispose();
        og = null;

        d.dispose();
        d = null;
    }

    public boolean isAutoSizeColumns() {
        return hasOption(1024);
    }

    /**
     * Total width of columnSpan columns from startColumn by prefix sums, mirroring heightOfRows.
     */
    public int widthOfColumns(int startColumn, int columnSpan) {

        int w = 0;

        if (startColumn > 0 && columnCount > 0 && columnSpan > 0) {

            if (columnSpan == 1)
                w = columnWidths.valueAt(startColumn - 1);
            else if (startColumn > 0 && startColumn + columnSpan - 1 <= columnWidths.getTotal()) {
                w = columnWidths.sumThrough(startColumn + columnSpan - 2);

                if (startColumn > 1)
                    w = w - columnWidths.sumThrough(startColumn - 2);
            }
        }

        return w;
    }

    private Cursor defaultCursor() {
        return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }

    /**
     * Calls paint directly, skipping the default background clear, because paint covers the whole
     * component.
     */
    public synchronized void update(Graphics g) {
        paint(g);
    }

    // number of columns the cell's text runs into when overflow is allowed
    private int columnSpanOf(int column, int row) {

        // Only styles with flag 0x200 overflow. The span grows while the text is wider than the
        // span less padding and the next column exists and is empty: 250 pixel text in 100 pixel
        // columns with 2 pixel padding tries 96, then 196, then 296, giving 3.
        CellStyle s = styleAt(column, row);
        int span = 1;

        if ((s.getFlags() & 0x200) != 0) {

            int cellTextWidth = s.getFontMetrics().stringWidth(cellText(column, row));

            for (; cellTextWidth > widthOfColumns(column, span) - (cellPadding.x * 2)
                    && column + span - 1 < columnCount && cellText(column + span, row).equals(""); span++) {}
        }

        return span;
    }

    private void ensureVerticalScrollbar() {
        if (vScrollbar == null && verticalPolicy != 2) {
            vScrollbar = new Scrollbar(Scrollbar.VERTICAL);
            add(vScrollbar);
            vScrollbar.addAdjustmentListener(this);
        }
    }

    /**
     * Last selected entry in column-major order, decoded like getFirstSelectedCell; (0,0) when
     * nothing is selected.
     */
    public Point getLastSelectedCell() {
        if (rowCount > 0 && columnCount > 0) {
            int q = cellSelection.lastIndexOfValue(1);
            if (q >= 0) return new Point((q / rowCount) + 1, q % rowCount + 1);
        }
        return new Point(0, 0);
    }

    /**
     * Hit-tests a press against the header bands, each widened 3 pixels toward the other when that
     * header is resizable. A press on a border starts a resize: the mode or index is set,
     * dragOffset measured, the first XOR guide drawn and dragOrigin recorded. Other presses in the
     * content go to handleMousePress; presses over 3 pixels past the content are ignored.
     */
    private boolean handlePressOnHeader(MouseEvent e) {

        int widthLimit = getRowHeaderWidth() + (contentSize.width - scrollOffset.x) + 3;
        int heightLimit = getColumnHeaderHeight() + (contentSize.height - scrollOffset.y) + 3;

        if (e.getX() <= widthLimit && e.getY() <= heightLimit) {

            Rectangle colHeaderRowRect = columnHeaderRect();
            colHeaderRowRect.width = getSize().width;
            if (isRowHeaderResizable()) {
                colHeaderRowRect.x -= 3;
                colHeaderRowRect.width += 3;
            }

            Rectangle rowHeaderRect = rowHeaderRect();

            rowHeaderRect.height = getSize().height;

            if (isColumnHeaderResizable()) {
                rowHeaderRect.y -= 3;
                rowHeaderRect.height += 3;
            }

            if (colHeaderRowRect.contains(e.getX(), e.getY())) {

                // Header presses commit an open edit, with confirmEdit's answer as the accept
                // flag.
                if (editCell != null) stopEditing(confirmEdit(getEditorText(), editCell));

                if (isColumnHeaderResizable()
                        && e.getY() >= colHeaderRowRect.y + colHeaderRowRect.height - 3
                        && e.getY() <= colHeaderRowRect.y + colHeaderRowRect.height) {

                    resizeMode = 2;

                    // dragOffset turns later pointer positions into edge positions: a press 2
                    // pixels above the edge gives 2.
                    dragOffset = colHeaderRowRect.y + colHeaderRowRect.height - e.getY();

                    drawRowDragLine(e.getX(), e.getY());

                    dragOrigin.x = e.getX();
                    dragOrigin.y = e.getY();

                    return true;
                }

                int resizeColumn = resizeBorderAt(e.getX(), e.getY());

                if (resizeColumn > 0 && isColumnResizable(resizeColumn)) {

                    resizingColumn = resizeColumn;

                    Rectangle cr = columnRect(resizeColumn);

                    if (hAdjustable != null) {
                        int hOffset = -scrollOffset.x;
                        if (hOffset != 0) cr.translate(hOffset, 0);
                    }

                    dragOffset = cr.x + cr.width - e.getX();

                    drawColumnDragLine(e.getX(), e.getY());

                    dragOrigin.x = e.getX();
                    dragOrigin.y = e.getY();

                    return true;
                }
                if (isRowHeaderResizable() && resizeColumn == 0) {

                    resizeMode = 1;

                    dragOffset = rowHeaderRect.x + rowHeaderRect.width - e.getX();

                    drawColumnDragLine(e.getX(), e.getY());

                    dragOrigin.x = e.getX();
                    dragOrigin.y = e.getY();

                    return true;
                }
            }
            else if (rowHeaderRect.contains(e.getX(), e.getY())) {

                if (editCell != null) stopEditing(confirmEdit(getEditorText(), editCell));

                if (isRowHeaderResizable() && e.getX() >= rowHeaderRect.x + rowHeaderRect.width - 3
                        && e.getX() <= rowHeaderRect.x + rowHeaderRect.width) {

                    resizeMode = 1;

                    dragOffset = rowHeaderRect.x + rowHeaderRect.width - e.getX();

                    drawColumnDragLine(e.getX(), e.getY());

                    dragOrigin.x = e.getX();
                    dragOrigin.y = e.getY();

                    return true;
                }

                int resizeRow = rowResizeBorderAt(e.getX(), e.getY());

                if (resizeRow > 0 && isRowResizable()) {

                    resizingRow = resizeRow;

                    Rectangle rr = rowRect(resizeRow);

                    int vOffset = 0;

                    if (vAdjustable != null) vOffset = -scrollOffset.y;

                    if (vOffset != 0) rr.translate(0, vOffset);

                    dragOffset = rr.y + rr.height - e.getY();

                    drawRowDragLine(e.getX(), e.getY());

                    dragOrigin.x = e.getX();
                    dragOrigin.y = e.getY();

                    return true;
                }
                if (isColumnHeaderResizable() && resizeRow == 0) {

                    resizeMode = 2;

                    dragOffset = colHeaderRowRect.y + colHeaderRowRect.height - e.getY();

                    drawRowDragLine(e.getX(), e.getY());

                    dragOrigin.x = e.getX();
                    dragOrigin.y = e.getY();

                    return true;
                }
            }

            if (visibleBounds(hasColumnHeader(), hasRowHeader()).contains(e.getX(), e.getY()))
                return handleMousePress(e);

            return false;
        }
        return false;
    }

    /**
     * Scrolls vertically to the row and refreshes the vertical block increment.
     */
    public void scrollToRow(int row) {
        ensureVisible(new Point(1, row), false);
        if (vAdjustable != null) updateVScrollBlock();
    }

    protected void processMouseMotionEvent(MouseEvent e) {

        super.processMouseMotionEvent(e);

        int mid = e.getID();

        if (!e.isConsumed()) {
            switch (mid) {
            case MouseEvent.MOUSE_MOVED:
                handleMouseMoved(e);
                break;
            case MouseEvent.MOUSE_DRAGGED:
                handleMouseDragged(e);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Compares the column's unscrolled header rectangle with the window the scroll offset shows.
     */
    private final boolean isColumnFullyVisible(int column) {

        Rectangle visibleRect = visibleBounds(false, false);
        Rectangle cr = columnRect(column);

        if (cr.x + cr.width > scrollOffset.x + visibleRect.width)
            return false;

        if (cr.x < scrollOffset.x + visibleRect.x)
            return false;

        return true;
    }

    /**
     * Resizes the column-indexed stores together; new columns get width 100, minimum width 3 and
     * are not sortable.
     */
    private void setColumnCountInternal(int newCount) {

        int oc = columnCount;

        columnCount = newCount;

        columnWidths.resize(newCount, 100);
        columnMinWidths.resize(newCount, 3);

        columnSortable.ensureCapacity(columnCount);
        columnSortable.setSize(columnCount);

        if (columnCount > oc) {
            for (int c = oc; c < columnCount; c++) {
                if (columnSortable.elementAt(c) == null) columnSortable.setElementAt(new Boolean(false), c);
            }
        }

        cellStyles.setColumnCount(columnCount);
    }

    /**
     * Starts an edit only on a selected editable cell while no edit is open. If another cell is
     * being edited it is committed instead, and this click starts no new edit.
     */
    public boolean startEditCell(MouseEvent e, int column, int row) {
        if (editCell != null && (column != editCell.x || row != editCell.y)) {
            if (!stopEditing(true)) return false;
            return false;
        }
        if (isCellSelected(column, row) && isCellEditable(column, row) && editCell == null) {
            startEditing(column, row);
            return true;
        }
        return false;
    }

    /**
     * Grows the selection rectangle by a block of cells, replacing it when empty so cell (0,0)
     * isn't pulled in.
     */
    private void markRegion(int upperLeftX, int upperLeftY, int width, int height) {

        if (selectionRect.x == 0 && selectionRect.y == 0 && selectionRect.width == 0
                && selectionRect.height == 0) selectionRect.setBounds(upperLeftX, upperLeftY, width, height);
        else {
            selectionRect = selectionRect.union(new Rectangle(
                    upperLeftX,
                    upperLeftY,
                    width,
                    height));
        }
    }

    /**
     * Text from the model, or a "Col: c, Row: r" placeholder when that option is on and the text
     * is empty.
     */
    public String cellText(int column, int row) {
        String pt = null;
        if (model != null) pt = model.getText(column, row);

        if ((flags & 0x1000000) != 0 && (pt == null || pt.equals("")))
            return new String("Col: " + column + ", Row: " + row);

        if (pt != null) return pt;

        return new String("");
    }

    public void focusLost(FocusEvent e) {}

    public void setCellPadding(Point padding) {
        cellPadding = padding;
        if (isShowing()) repaint();
    }

    /**
     * Removes numRows rows from row on, clamped to the end, after telling the model through
     * resize(row, numRows). Later rows' heights, styles and values move up: with 6 rows, removing
     * 3 and 4 moves rows 5 and 6 to 3 and 4. The count then shrinks and an empty selection is
     * rebuilt.
     */
    public void removeRows(int row, int numRows) {

        if (row > 0 && row <= rowCount && numRows > 0) {

            if (editCell != null)
                stopEditing(confirmEdit(getEditorText(), editCell));

            if (row + numRows - 1 > rowCount) numRows = rowCount - row + 1;

            if (model != null) model.resize(row, numRows);

            if (row + numRows <= rowCount) {

                for (int r = row + numRows; r <= rowCount; r++) {
                    setRowHeight(r - numRows, rowHeightOf(r), false, false);

                    Hashtable ha = cellStyles.getRowStyles(r);

                    if (ha != null) cellStyles.setRowStyles(ha, r - numRows);

                    Object ov = rowValues.elementAt(r - 1);

                    rowValues.setElementAt(ov != null ? ov : null, r - numRows - 1);
                    rowValues.setElementAt(null, r - 1);
                }
            }

            setRowCountInternal(rowCount - numRows);

            clearSelectionAll(false);

            cellSelection = new SizeList(rowCount * columnCount, 0);

            updateContentSize(false, true);

            boolean sizeChanged = layoutScrollbars(getSize().width, getSize().height);
            updateScrollbars(dataArea.width, dataArea.height);

            if (isShowing()) {
                if (sizeChanged) repaint();
                else repaintContent();
            }
        }
    }

    /**
     * A Choice selects the matching item; a text editor gets its text fully selected so typing
     * replaces it.
     */
    private void setEditorText(String text) {

        if (editor != null) {
            if (editor instanceof Choice) {
                ((Choice) editor).select(text);
            } else {
                ((TextComponent) editor).setText(text);
                ((TextComponent) editor).selectAll();
            }
        }
    }

    /**
     * Row 0 re-sizes the column header when its style wraps; any other row is re-sized to fit its
     * wrapped text.
     */
    public synchronized void autoSizeRow(int row, boolean repaint) {

        if (row == 0 && (columnHeaderStyle(0).getFlags() & 0x800) != 0) {
            int hh = computeRowHeight(0);
            if (hh != getColumnHeaderHeight()) setColumnHeaderHeight(hh, repaint);
        } else {
            int rh = computeRowHeight(row);
            if (rh != rowHeightOf(row)) {
                setRowHeight(row, rh, true, false);
                if (repaint && isShowing()) repaint();
            }
        }
    }

    public boolean isColumnHeaderResizable() {
        return hasOption(64);
    }

    /**
     * Clears the row's entries, rowCount apart in the column-major list, and shrinks the selection
     * rectangle.
     */
    public void deselectRow(int row, boolean draw) {

        if (cellSelection.size() > 0) {

            BitSet before = null;

            if (draw && isShowing()) before = captureSelection();

            cellSelection.fillStrided(row - 1, rowCount, columnCount, 0);

            removeSelectionRegion(1, row, columnCount, 1);

            fireEvent(new GridEvent(this, 1010, 0, 0, 0));

            if (draw && isShowing()) {
                BitSet after = captureSelection();
                BitSet tr = (BitSet) before.clone();
                tr.xor(after);
                paintSelection(tr);
            }
        }
    }

    /**
     * Draws a 2 pixel horizontal guide at yPos plus dragOffset across the visible rows and row
     * header; XOR mode means a second call at the same place removes it.
     */
    private final void drawRowDragLine(int xPos, int yPos) {

        Rectangle cr = visibleBounds(false, true);

        cr.y = yPos + dragOffset;

        cr.height = 2;

        Graphics g = getGraphics();

        g.setXORMode(Color.white);
        g.setColor(Color.gray);

        g.fillRect(cr.x, cr.y, cr.width, cr.height);

        g.setPaintMode();

        g.dispose();
        g = null;
    }

    /**
     * Called before edited text is stored; a false return keeps the editor open. Here every edit
     * is accepted.
     */
    public boolean confirmEdit(String text, Point cell) {
        return true;
    }

    public Color getSelectionTextColor() {
        return selectionTextColor;
    }

    /**
     * Repaints one cell at its scrolled screen position.
     */
    public synchronized void repaintCell(Point cell) {

        if (isShowing()) {

            Rectangle r = cellBounds(cell);

            r.translate(-scrollOffset.x, -scrollOffset.y);

            repaint(r.x, r.y, r.width, r.height);
        }
    }

    /**
     * Unconsumed key presses go to navigation.
     */
    protected void processKeyEvent(KeyEvent e) {

        super.processKeyEvent(e);

        if (!e.isConsumed() && e.getID() == KeyEvent.KEY_PRESSED) {
            handleNavigationKey(e);
        }
    }

    /**
     * Block increment in column mode: how many columns from the first shown one fit in the view,
     * at least 1; 100 pixel columns in a 350 pixel view give 3.
     */
    private void updateHScrollBlock() {

        int m = 0;
        int effm = 0;
        for (int c = hAdjustable.getValue() + 1; c <= columnCount; c++) {
            m += columnWidths.valueAt(c - 1);
            if (m > (dataArea.width - rowHeaderWidth)) break;
            effm++;
        }
        hAdjustable.setBlockIncrement(Math.max(effm, 1));
    }

    /**
     * Paint hook used when selection changes are redrawn into the back buffer.
     */
    public void paintSpannedCellAt(Graphics og, Point cellAddress, int startColumn, int span,
            Rectangle boundingRect, Rectangle drawRect, boolean isSelected) {
        paintSpannedCell(og, cellAddress, startColumn, span, boundingRect, drawRect, isSelected);
    }

    /**
     * Row header click: Shift selects from column 1 of lastCell's row to the last column of the
     * clicked row, Ctrl toggles the row, a plain click selects it.
     */
    private final void selectRowFromClick(int selectedRow, MouseEvent e) {

        if (isMultiSelect() && e.isShiftDown() && lastCell.x != 0 && lastCell.y != 0)
            selectRange(new Point(1, lastCell.y), new Point(columnCount, selectedRow), true, false);
        else if (isMultiSelect() && e.isControlDown()) {
            if (isRowSelected(selectedRow)) {
                deselectRow(selectedRow, false);
            } else {
                selectRow(selectedRow, false);
                lastCell.x = 1;
                lastCell.y = selectedRow;
            }
        } else {

            selectRow(selectedRow, false);

            lastCell.x = 1;
            lastCell.y = selectedRow;
        }
    }

    /**
     * Full-width rectangle of one data row in unscrolled content coordinates.
     */
    private Rectangle rowBounds(int row) {
        Rectangle acr = contentBounds(false, false);
        return new Rectangle(acr.x, acr.y + heightOfRows(1, row - 1), acr.width, rowHeightOf(row));
    }

    /**
     * Vertical 2 pixel guide at xPos plus dragOffset over the visible columns and column header;
     * drawing it again removes it.
     */
    private final void drawColumnDragLine(int xPos, int yPos) {
        Rectangle cr = visibleBounds(true, false);

        cr.x = xPos + dragOffset;
        cr.width = 2;

        Graphics g = getGraphics();

        g.setXORMode(Color.white);
        g.setColor(Color.gray);
        g.fillRect(cr.x, cr.y, cr.width, cr.height);

        g.setPaintMode();
        g.dispose();
        g = null;
    }

    /**
     * Header rectangle of one column in unscrolled content coordinates.
     */
    public Rectangle columnHeaderBounds(int column) {
        Rectangle acr = columnHeaderRect();
        int acp = 0;
        if (column > 1) acp = widthOfColumns(1, column - 1);
        return new Rectangle(acr.x + acp, acr.y, widthOfColumns(column, 1), acr.height);
    }

    /**
     * Resums the size lists, unlike the incremental updates in setColumnWidth and setRowHeight.
     */
    void updateContentSize(boolean updateWidth, boolean updateHeight) {
        if (updateHeight) contentSize.height = rowHeights.total();
        if (updateWidth) contentSize.width = columnWidths.total();
    }

    public GridDataModel getModel() {
        return model;
    }

    /**
     * Clears the selection rectangle when the removed block was all of it; otherwise recomputes it
     * from the cells still selected.
     */
    private void removeSelectionRegion(int upperLeftX, int upperLeftY, int width, int height) {
        if (selectionRect.contains(upperLeftX, upperLeftY)) {
            if (selectionRect.x == upperLeftX && selectionRect.y == upperLeftY
                    && selectionRect.width == width && selectionRect.height == height) {

                selectionRect.setBounds(0, 0, 0, 0);
            }

            else selectionRect = shrinkToData(null);
        }
    }

    /**
     * Paints area into the back buffer when the buffer still fits the data area; otherwise creates
     * a new buffer and paints the whole data area into it. Either way the buffer is then blitted
     * clipped to the data area.
     */
    private synchronized void paintBuffered(Graphics g, Rectangle area) {

        if (dataArea.width > 0 && dataArea.height > 0) {

            Rectangle clipBounds = new Rectangle(dataArea.x - 1, dataArea.y - 1,
                    dataArea.width + 1, dataArea.height + 1);

            if (backBuffer != null && dataArea.x + dataArea.width == backBuffer.getWidth(this)
                    && dataArea.y + dataArea.height == backBuffer.getHeight(this)) {

                Graphics og = backBuffer.getGraphics();
                paintGrid(og, area);
                og.dispose();
                og = null;

            } else {

                // A second buffer is kept when the version string sorts at or above "1.2".
                boolean useSecondBuffer = javaVersion.compareTo("1.2") < 0 ? false : true;

                backBuffer = createImage(dataArea.x + dataArea.width, dataArea.y + dataArea.height);

                Graphics og = backBuffer.getGraphics();
                paintGrid(og, clipBounds);
                og.dispose();
                og = null;

                if (useSecondBuffer)
                    backBuffer2 = createImage(dataArea.x + dataArea.width, dataArea.y + dataArea.height);
            }

            g.setClip(dataArea.x, dataArea.y, dataArea.width, dataArea.height);
            g.drawImage(backBuffer, borderWidth, borderWidth, null);
        }
    }

    private final boolean isDragSelect() {
        return (flags & 0x200000) != 0;
    }

    private void setSelectionRegion(int upperLeftX, int upperLeftY, int width, int height) {
        selectionRect.setBounds(upperLeftX, upperLeftY, width, height);
    }

    /**
     * Listeners receive every event fireEvent dispatches.
     */
    public synchronized void addListener(FolderListener listener) {
        listeners.addElement(listener);
    }

    /**
     * Vertical block increment in row mode: rows from the top shown row that fit in the view, at
     * least 1.
     */
    private void updateVScrollBlock() {

        int m = 0;
        int effm = 0;
        for (int r = vAdjustable.getValue() + 1; r <= rowCount; r++) {
            m += rowHeights.valueAt(r - 1);
            if (m > (dataArea.height - columnHeaderHeight)) break;
            effm++;
        }
        vAdjustable.setBlockIncrement(Math.max(effm, 1));
    }

    public void setRowHeaderWidth(int width) {
        setRowHeaderWidth(width, isShowing());
    }

    /**
     * True when the cell lies in the visible range and isn't a cut-off last column or row.
     */
    private final boolean isCellFullyVisible(Point cell) {

        Rectangle visibleRect = visibleBounds(false, false);

        int first_row = rowAt(visibleRect.y);
        int last_row = rowAt(visibleRect.y + visibleRect.height);

        if (last_row == 0) last_row = rowCount;

        int first_column = columnAt(visibleRect.x);
        int last_column = columnAt(visibleRect.x + visibleRect.width);

        if (last_column == 0) last_column = columnCount;

        if (cell.x >= first_column && cell.x <= last_column && cell.y >= first_row
                && cell.y <= last_row) {

            if ((cell.y == last_row && verticalOverflow) || (cell.x == last_column && horizontalOverflow))
                return false;

            return true;
        }
        return false;
    }

    private void clearSelectionRect() {
        selectionRect.setBounds(0, 0, 0, 0);
    }

    /**
     * Column header click: Shift selects from row 1 of lastCell's column to the last row of the
     * clicked column, Ctrl toggles the column, a plain click selects it.
     */
    private final void selectColumnFromClick(int selectedColumn, MouseEvent e) {

        if (isMultiSelect() && e.isShiftDown() && lastCell.x != 0 && lastCell.y != 0)
            selectRange(new Point(lastCell.x, 1), new Point(selectedColumn, rowCount), true, false);
        else if (isMultiSelect() && e.isControlDown()) {
            if (isColumnSelected(selectedColumn)) {
                deselectColumn(selectedColumn, false);
            } else {
                selectColumn(selectedColumn, false);
                lastCell.x = selectedColumn;
                lastCell.y = 1;
            }
        } else {

            selectColumn(selectedColumn, false);

            lastCell.x = selectedColumn;
            lastCell.y = 1;
        }
    }

    /**
     * Merges the header style with the override for all row headers at (-1,0) and, for a real row,
     * its own at (-1,row).
     */
    public CellStyle rowHeaderStyle(int row) {
        return getHeaderStyle().merge(null, findCachedStyle(-1, 0), row > 0 ? findCachedStyle(-1, row) : null);
    }

    /**
     * Returns the editor for the cell's type, created on first use: one TextArea for type 2 and
     * one Choice for type 5, each shared by all cells. The Choice is refilled only when the cell's
     * item array is a different object from the last one loaded.
     */
    public Component getEditorComponent(int column, int row) {

        int cellType = cellType(column, row);

        if (cellType == 2) {

            if (textEditor == null) {
                textEditor = new TextArea("", 1, 1, TextArea.SCROLLBARS_NONE);
                textEditor.setBackground(Color.white);
                textEditor.setBounds(0, 0, 0, 0);
                textEditor.setVisible(false);
            }

            return textEditor;

        }
        if (cellType == 5) {
            if (choiceEditor == null) {
                choiceEditor = new Choice();

                choiceItems = choiceItemsAt(column, row);

                if (choiceItems != null && choiceItems.length > 0)
                    for (int i = 0; i < choiceItems.length; i++)
                        choiceEditor.addItem(choiceItems[i]);

                choiceEditor.setBounds(0, 0, 0, 0);
                choiceEditor.setVisible(false);

            } else {

                String[] nd = choiceItemsAt(column, row);

                if (choiceItems != nd) {
                    choiceItems = nd;
                    choiceEditor.removeAll();

                    if (choiceItems != null && choiceItems.length > 0)
                        for (int i = 0; i < choiceItems.length; i++)
                            choiceEditor.addItem(choiceItems[i]);

                }
            }
            return choiceEditor;
        }

        return null;
    }

    /**
     * Copies the set attributes into the base cell style, then re-sizes rows because a new font
     * changes heights.
     */
    public void setCellStyle(CellStyle ds, boolean draw) {

        if (ds.getForeground() != null) cellStyle.setForeground(ds.getForeground());
        if (ds.getBackground() != null) cellStyle.setBackground(ds.getBackground());
        if (ds.getFont() != null) cellStyle.setFont(ds.getFont());
        if (ds.getFlags() != 0) cellStyle.setFlags(ds.getFlags());
        if (ds.getType() != 0) cellStyle.setType(ds.getType());

        if (rowCount > 0) {
            if ((flags & 0x800000) != 0) refreshStyles(false);
            else setRowHeight(0, defaultRowHeight, true, false);
        }

        if (draw && isShowing()) repaintContent();
    }

    public Object cellObject(int col, int row) {
        Object pt = null;

        if (model != null) pt = model.getValueAt(col, row);

        return pt;
    }

    /**
     * Creates a default model sized to the grid when none is set.
     */
    public void ensureModel() {
        if (model == null) model = new DefaultGridModel(rowCount, columnCount);
    }

    /**
     * A negative height switches to automatic: header font height plus both paddings plus one
     * pixel.
     */
    public void setColumnHeaderHeight(int height, boolean repaint) {

        if (height >= 0) {
            autoHeaderHeight = false;
            columnHeaderHeight = height;
        } else if (height < 0) {
            autoHeaderHeight = true;
            columnHeaderHeight = headerStyle.getFontHeight() + (cellPadding.y * 2) + 1;
        }

        boolean sizeChanged = layoutScrollbars(getSize().width, getSize().height);
        updateScrollbars(dataArea.width, dataArea.height);

        if (repaint && isShowing()) {
            if (sizeChanged) repaint();
            else repaintContent();
        }

    }

    /**
     * Paint hook used when selection changes are redrawn into the back buffer.
     */
    public void paintCellAt(Graphics og, Point cellAddress, Rectangle boundingRect,
            boolean isSelected) {
        paintCell(og, cellAddress, boundingRect, isSelected);
    }

    private void removeVerticalScrollbar() {
        if (vScrollbar != null) {
            vScrollbar.removeAdjustmentListener(this);
            remove(vScrollbar);
            vScrollbar = null;
        }
    }

    public Dimension getMinimumSize() {
        return getSize();
    }

    /**
     * Splits margin pixels among columns by their stored weights, giving the last column any
     * rounding difference so the total is exact: 301 pixels with two weights of 0.5 rounds both to
     * 151, so the last is cut to 150.
     */
    private void distributeWidths(int margin, boolean refresh, boolean draw) {

        if (columnWeights == null) computeColumnWeights();

        if (columnWeights.size() == getColumnCount()) {

            int[] newWidths = new int[getColumnCount()];

            int at = 0;

            for (int c = 1; c <= getColumnCount(); c++) {
                newWidths[c - 1] = Math.round(((Float) columnWeights.elementAt(c - 1)).floatValue()
                        * margin);

                at += newWidths[c - 1];

                if (c == getColumnCount() && at != margin) newWidths[c - 1] += margin - at;
            }
            adjustingLayout = true;
            setColumnWidths(newWidths, refresh, draw && isShowing());
            adjustingLayout = false;
            return;
        }
    }

    /**
     * Calls the listener method matching the event id on each registered listener in order;
     * unknown ids are ignored.
     */
    public void fireEvent(GridEvent event) {
        for (int l = 0; l < listeners.size(); l++) {
            switch (event.getID()) {
            case 1001:
                ((FolderListener) listeners.elementAt(l)).cellClicked(event);
                break;
            case 1002:
                ((FolderListener) listeners.elementAt(l)).cellDoubleClicked(event);
                break;
            case 1003:
                ((FolderListener) listeners.elementAt(l)).cellSelected(event);
                break;
            case 1004:
                ((FolderListener) listeners.elementAt(l)).editingStarted(event);
                break;
            case 1005:
                ((FolderListener) listeners.elementAt(l)).editingStopped(event);
                break;
            case 1006:
                ((FolderListener) listeners.elementAt(l)).editingCanceled(event);
                break;
            case 1007:
                ((FolderListener) listeners.elementAt(l)).rowResized(event);
                break;
            case 1008:
                ((FolderListener) listeners.elementAt(l)).columnResized(event);
                break;
            case 1009:
                ((FolderListener) listeners.elementAt(l)).columnHeaderClicked(event);
                break;
            case 1010:
                ((FolderListener) listeners.elementAt(l)).selectionChanged(event);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Recomputes the header height and every row height for wrapped text, then optionally lays out
     * and repaints.
     */
    public synchronized void refreshLayout(boolean layout, boolean repaint) {

        if ((columnHeaderStyle(0).getFlags() & 0x800) != 0) {
            int hh = computeRowHeight(0);
            if (hh != getColumnHeaderHeight()) setColumnHeaderHeight(hh, false);
        }

        for (int r = 1; r <= getRowCount(); r++) {
            int nh = computeRowHeight(r);
            if (nh != rowHeightOf(r)) setRowHeight(r, nh, false, false);
        }

        boolean repaintRequired = false;

        if (layout) {
            repaintRequired = layoutScrollbars(getSize().width, getSize().height);
            updateScrollbars(dataArea.width, dataArea.height);
        }

        if ((repaint || layout) && isShowing()) {
            if (repaintRequired) repaint();
            else repaintContent();
        }
    }

    /**
     * Resets the cursor when the pointer leaves so a resize cursor doesn't linger.
     */
    public void handleMouseExited(MouseEvent e) {
        if (!isEnabled()) return;

        currentCursor = defaultCursor();
        getOwnerFrame().setCursor(currentCursor);
    }

    /**
     * Text between the first '<' and the first '>', when that '>' comes after it; "Docs <target>"
     * gives "target", and text without a bracket pair is its own link.
     */
    private String extractLink(String val) {
        int startIndex = val.indexOf('<');
        int endIndex = val.indexOf('>');
        if (startIndex >= 0 && endIndex > startIndex) return val.substring(startIndex + 1, endIndex);
        return val;
    }

    /**
     * With auto-size columns on, a resize keeps the total width constant: mode 1 takes the change
     * from the next column, mode 2 from the last, mode 3 from all others by weight. The last
     * column and resizes made by distributeWidths are set directly. Weights are recomputed
     * afterwards.
     */
    public void resizeColumn(int column, int width, boolean layout, boolean draw) {

        int ot = columnWidth(column);

        if ((flags & 0x400) != 0 && !adjustingLayout && column < getColumnCount()) {

            // Widths 100 and 100 with column 1 set to 130 leave column 2 at 100 - 30 = 70.
            if (columnResizeMode == 1)

                setColumnWidth(column + 1,
                        columnWidth(column + 1) - (width - ot),
                        false,
                        false,
                        false);

            else if (columnResizeMode == 2) {

                setColumnWidth(getColumnCount(),
                        columnWidth(getColumnCount()) - (width - ot),
                        false,
                        false,
                        false);
            }
            else if (columnResizeMode == 3) {
                // Each other column gives up its weighted share of the change; the last one takes
                // whatever remains so rounding doesn't alter the total.
                int columnMargin = width - ot;

                for (int c = 1; c <= getColumnCount(); c++) {
                    if (c != column) {
                        int ac;

                        if (c != getColumnCount()
                                && (column != getColumnCount() || c != getColumnCount() - 1))
                            ac = Math.round((width - ot) * ((Float) columnWeights.elementAt(c - 1))
                                .floatValue());
                        else ac = columnMargin;

                        setColumnWidth(c, columnWidth(c) - ac, false, false, false);
                        columnMargin -= ac;
                    }
                }
            }
            setColumnWidth(column, width, layout, draw, true);

            computeColumnWeights();
        }
        else setColumnWidth(column, width, layout, draw, true);
    }

    /**
     * Makes sure the back buffer matches the data area. With an offset, scrollRect is moved by
     * offset and clipBounds repainted. Newer runtimes copy the front buffer into the spare one,
     * draw the shifted region there, repaint and swap; older ones shift in place with copyArea.
     */
    private final synchronized void scrollBuffer(Rectangle clipBounds, Rectangle scrollRect,
            Point offset) {

        boolean useSecondBuffer = javaVersion.compareTo("1.2") < 0 ? false : true;

        if (backBuffer == null
                || dataArea.x + dataArea.width != backBuffer.getWidth(this)
                || dataArea.y + dataArea.height != backBuffer.getHeight(this)) {

            backBuffer = createImage(dataArea.x + dataArea.width, dataArea.y + dataArea.height);

            Graphics og = backBuffer.getGraphics();
            paintGrid(og, clipBounds);
            og.dispose();
            og = null;

            if (useSecondBuffer)
                backBuffer2 = createImage(dataArea.x + dataArea.width, dataArea.y + dataArea.height);
        }
        if (offset != null) {

            // Drawing into the spare image avoids copying pixels onto overlapping pixels of the
            // same image.
            Graphics og = (useSecondBuffer && scrollRect != null) ? backBuffer2.getGraphics() : backBuffer
                    .getGraphics();

            if (scrollRect != null) {
                if (useSecondBuffer) {
                    og.drawImage(backBuffer, 0, 0, null);
                    og.drawImage(backBuffer, scrollRect.x + offset.x, scrollRect.y + offset.y,
                            scrollRect.x + scrollRect.width + offset.x, scrollRect.y + scrollRect.height
                                    + offset.y, scrollRect.x, scrollRect.y, scrollRect.x
                                    + scrollRect.width, scrollRect.y + scrollRect.height, null);
                } else {
                    og.copyArea(scrollRect.x, scrollRect.y, scrollRect.width, scrollRect.height,
                            offset.x, offset.y);
                }
            }
            paintGrid(og, clipBounds);
            og.dispose();

            og = null;

            if (useSecondBuffer && scrollRect != null) {
                Image ti = backBuffer;
                backBuffer = backBuffer2;
                backBuffer2 = ti;
            }
        }
    }

    public void setColumnCount(int columns, boolean visible) {
        setColumnCount(columns, 100, visible);
    }

    /**
     * The printing flag makes paint draw directly instead of blitting the screen buffer.
     */
    public void print(Graphics g) {

        printing = true;

        super.print(g);
        super.printComponents(g);

        printing = false;
    }

    /**
     * Selected item of a Choice, text of a text editor, or empty when no editor exists.
     */
    private String getEditorText() {

        if (editor != null) {
            if (editor instanceof Choice)
                return ((Choice) editor).getSelectedItem();
            return ((TextComponent) editor).getText();
        }
        return "";
    }

    public void handleMouseClicked(MouseEvent e) {}

    private boolean hasOption(int option) {
        return (flags & option) != 0;
    }

    /**
     * Fills area with the cell background, then paints the corner, column headers, row headers and
     * visible rows, each clipped to its part of area; the original clip is restored at the end.
     */
    private void paintGrid(Graphics g, Rectangle area) {

        Shape oldClip = g.getClip();

        CellStyle cs = getCellStyle();
        cs.beginPaint(g);
        g.setColor(cs.getBackground());
        g.fillRect(area.x, area.y, area.width, area.height);
        cs.endPaint(g);

        if (hasRowHeader() && hasColumnHeader()) {
            Rectangle corner = new Rectangle(1, 1, rowHeaderWidth, columnHeaderHeight);
            if (corner.intersects(area)) {
                Rectangle clip = corner.intersection(area);
                g.setClip(clip.x, clip.y, clip.width, clip.height);
                paintCorner(g, corner);
            }
        }

        if (hasColumnHeader() && columnCount > 0) {
            Rectangle headerRect = columnHeaderRect();
            if (headerRect.intersects(area)) {
                Rectangle clip = headerRect.intersection(area);
                g.setClip(clip.x, clip.y, clip.width, clip.height);
                paintColumnHeaders(g, clip);
            }
        }

        if (hasRowHeader() && rowCount > 0) {
            Rectangle headerRect = rowHeaderRect();
            if (headerRect.intersects(area)) {
                Rectangle clip = headerRect.intersection(area);
                g.setClip(clip.x, clip.y, clip.width, clip.height);
                paintRowHeaders(g, clip);
            }
        }

        if (rowCount > 0 && columnCount > 0) {
            Rectangle clip = visibleBounds(false, false).intersection(area);
            g.setClip(clip.x, clip.y, clip.width, clip.height);

            int startRow = rowAt(clip.y);
            int endRow = rowAt(clip.y + clip.height);
            if (endRow == 0) endRow = rowCount;

            for (int r = startRow; r <= endRow; r++) {
                Rectangle rowRect = rowBounds(r);
                if (vAdjustable != null) rowRect.translate(0, -scrollOffset.y);
                if (rowRect.intersects(clip)) paintRow(g, r, clip);
            }
        }

        g.setClip(oldClip);
    }

    private final boolean hasColumnHeader() {
        return columnHeaderHeight != 0;
    }

    public Point cellAt(int clickX, int clickY) {
        return new Point(columnAt(clickX), rowAt(clickY));
    }

    public boolean isVerticalLinesVisible() {
        return hasOption(512);
    }

    public int columnWidth(int column) {

        int cw = 0;

        if (column > 0 && column <= columnCount) cw = columnWidths.valueAt(column - 1);

        return cw;
    }

    // one bit per visible cell, row by row, set where the cell is selected
    private final BitSet captureSelection() {

        // Null when there are no rows. Bits cover the visible block row by row: with three visible
        // columns, the cell one row down and two columns right of the top-left is bit 1*3+2 = 5.
        BitSet bm = null;

        if (rowCount > 0) {
            Rectangle vb = visibleBounds(false, false);
            int startRow = rowAt(vb.y);
            int endRow = rowAt(vb.y + vb.height);
            if (endRow == 0) endRow = rowCount;

            int startColumn = columnAt(vb.x);
            int endColumn = columnAt(vb.x + vb.width);
            if (endColumn == 0) endColumn = columnCount;

            bm = new BitSet((endRow - startRow + 1) * (endColumn - startColumn + 1));
            for (int r = 0; r < endRow - startRow + 1; r++)
                for (int c = 0; c < endColumn - startColumn + 1; c++) {
                    if (isCellSelected(c + startColumn, r + startRow))
                        bm.set(r * (endColumn - startColumn + 1) + c);
                }
            return bm;
        }

        return bm;
    }

    /**
     * Row numbers replace model labels in rowLabel.
     */
    public void setRowNumbersVisible(boolean visible) {
        setOption(4194304, visible);
        if (isShowing()) repaint();
    }

    /**
     * A copy, so callers can't change the stored rectangle.
     */
    public Rectangle getSelectionRect() {
        return new Rectangle(selectionRect);
    }

    public void setRowResizable(boolean resizable) {
        setOption(32, resizable);
    }

    /**
     * A negative height means size from the fonts. Row 0 sets every row and the default (which
     * stays unchanged for a negative request); other rows adjust contentSize.height by the
     * difference. Rows past rowCount are ignored.
     */
    public void setRowHeight(int row, int newHeight, boolean layout, boolean draw) {

        int height = 0;

        if (newHeight < 0)
            height = Math.max(cellStyle.getFontHeight() + cellPadding.y * 2,
                    headerStyle.getFontHeight() + cellPadding.y * 2);
        else if (newHeight >= 0) height = newHeight;

        if (row <= rowCount) {

            if (row == 0) {
                if (newHeight >= 0) defaultRowHeight = height;
                rowHeight = height;
                rowHeights.fill(height);
                updateContentSize(false, true);
            } else {
                int oh = rowHeights.valueAt(row - 1);
                contentSize.height -= oh;
                rowHeights.assignValue(row - 1, height);
                contentSize.height += height;
            }

            if (layout) {
                boolean sizeChanged = layoutScrollbars(getSize().width, getSize().height);
                updateScrollbars(dataArea.width, dataArea.height);

                if (draw && isShowing()) {
                    if (sizeChanged) repaint();
                    else repaintContent();
                }
            }
        }
    }

    /**
     * Text before the first '<', or the whole text when there is none.
     */
    private String stripAfterTag(String text) {
        int startIndex = text.indexOf('<');
        if (startIndex >= 0) return text.substring(0, startIndex);
        return text;
    }

    /**
     * Stored at (column,0), the slot styleAt reads as the column style.
     */
    public void setColumnStyle(int column, CellStyle style, boolean repaint) {
        cellStyles.set(column, 0, style != null ? style : null);

        if ((flags & 0x800000) != 0) refreshStyles(false);

        if (repaint && isShowing()) repaintContent();
    }

    /**
     * Columns never marked, or beyond the count, are not sortable.
     */
    public boolean isColumnSortable(int column) {
        if (column <= columnCount) {
            if (columnSortable.elementAt(column - 1) == null) return false;
            return ((Boolean) columnSortable.elementAt(column - 1)).booleanValue();
        }
        return false;
    }
}
