/*
 * A tab container that draws a strip or stack of tabs around one visible content panel and swaps
 * that panel when a tab is clicked. Tabs live in a Vector of ScrollState records, each holding the
 * panel, label, pixel length (the position field) and image key. Lengths come from insertTab,
 * measureTabs or layoutTabs, and paint then picks one of six drawing routines by placement; these
 * share firstVisible, lastVisible, selected and tabCount with the hit test in tabAt/tabBounds. A
 * mouse release selects a tab, and ensureSelectedVisible and updateSelection then detach the old
 * content and show the new one. Only the BOTTOM placement uses the inherited scrollbars, a
 * draggable divider and layoutChildren; the other placements hide the scrollbars and size the
 * content in setBounds.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Registers itself as its own mouse and motion listener in the int constructor: press, move and
 * drag handle the divider of the BOTTOM placement, and release performs tab selection.
 */
public class TabPanel extends ScrollPanel implements MouseListener,
		MouseMotionListener {
	// tab placements
	public static final int TOP = 1;
	public static final int BOTTOM = 2;
	public static final int RIGHT = 3;
	public static final int LEFT = 4;
	public static final int BOTTOMROW = 5;
	public static final int TOPROW = 6;

	/**
	 * Entries are ScrollState records in insertion order, so a Vector index is the tab index used
	 * by selected, firstVisible, lastSelected and rowOf.
	 */
	protected Vector tabs = new Vector();
	protected int placement = TOP;
	/**
	 * Index of the first tab drawn; every drawing and hit-test loop starts here, so tabs before it
	 * are scrolled out of the strip.
	 */
	int firstVisible;
	/**
	 * White, null-layout panel placed at Center; only in the BOTTOM placement does tab content get
	 * added inside it rather than directly to this panel.
	 */
	Panel contentPanel;
	/**
	 * Cached tabs.size(), refreshed by the draw methods, findFirstFit and setBounds; tabAt loops
	 * up to this cached value.
	 */
	int tabCount;
	/**
	 * While non-null, showContent refuses to display another panel, so detachContent must clear it
	 * first.
	 */
	Component currentContent;
	/**
	 * Index of the last tab drawn by the latest paint; used to decide whether the selected tab
	 * gets drawn on top and where the overflow tab starts.
	 */
	int lastVisible;
	public int marginX = 10;
	public int marginY = 10;
	public int tabHeight = 20;
	public int edgePadding = 25;
	/**
	 * In the BOTTOM placement tabs start at this x; in a scrollable TOP strip this width stays
	 * free at the right.
	 */
	public int reservedWidth = 80;
	public int tabGap = 10;
	public int textPadding = 5;
	int selected;
	/**
	 * Scratch corner arrays reused by drawSlantedTab for each four-point tab outline.
	 */
	int hitX[], hitY[];
	Polygon hitArea;
	/**
	 * Highest row number in TOPROW mode; rows are drawn at marginY + row * tabHeight, so lastRow
	 * is the row lying against the content frame.
	 */
	int lastRow = 1;
	/**
	 * Row of each tab in TOPROW mode; it is allocated only in setBounds, which must therefore run
	 * before TOPROW drawing or hit testing reads it.
	 */
	int rowOf[];
	int fontHeight = 20;
	/**
	 * X of the 5-pixel divider between the bottom tab strip and the horizontal scrollbar; starts
	 * at 240 and moves with mouseDragged.
	 */
	int dividerX = reservedWidth * 3;
	/**
	 * True from a press inside the divider rectangle until the next release.
	 */
	boolean dragging = false;
	int dragStartX;
	boolean moreRight = false;
	/**
	 * When false, updateSelection neither swaps content nor updates lastSelected.
	 */
	boolean notifySelection = true;
	Font font = new Font("Dialog", Font.PLAIN, 12);
	FontMetrics metrics;
	boolean cursorSet = false;
	/**
	 * Makes the next paint call layoutTabs.
	 */
	boolean needsLayout = true;
	/**
	 * Set by layoutTabs when side or bottom-row tabs do not fit; drawTab then draws only icons.
	 */
	boolean overflowing = false;
	/**
	 * Set once measureTabs succeeds, so drawMultiRowTop measures only until a Graphics was
	 * available.
	 */
	boolean sizesComputed = false;
	/**
	 * When true the TOP strip keeps reservedWidth free and ensureSelectedVisible advances
	 * firstVisible; when false the TOP strip uses the full width.
	 */
	boolean scrollable = false;
	/**
	 * Tab whose content and scroll state updateSelection detaches before it shows the new
	 * selection.
	 */
	int lastSelected;
	/**
	 * imageMap maps an Integer unit to a tab icon; imageCache maps label text plus "true" or
	 * "false" to a rotated plain or bold label image.
	 */
	Hashtable imageMap, imageCache;
	String osName = System.getProperty("os.name");

	// -----------------------------------------------------------------------------
	// applies the stored scroll state of the tab to both scrollbars
	protected boolean isTabVisible(int tabIndex) {
		// Because of the short-circuit, the vertical state is applied only when the horizontal one
		// reports success; showContent resets the scrollbars when this returns false.
		boolean fits = tabFitsScroll(getHorizontalScrollbar(), tabIndex);
		Scrollbar vs = getVerticalScrollbar();
		return fits && applyVerticalAt(vs, tabIndex);
	}

	/**
	 * Releases over either scrollbar are ignored. Otherwise a release over a tab whose index
	 * differs from lastSelected scrolls it into view and swaps the content.
	 */
	public void mouseReleased(MouseEvent e) {
		// if we clicked on the scrollbar or it's sliders, ignore
		// it
		int x = e.getX();
		int y = e.getY();
		if (getVerticalScrollbar().getBounds().contains(x, y))
			return;
		if (getHorizontalScrollbar().getBounds().contains(x, y))
			return;
		// if the user dragged the divider, ignore it
		// finally, repaint...
		if (!dragging && tabAt(x, y) != -1 && lastSelected != selected) {
			ensureSelectedVisible();
			repaint();
		}
		// Reset last, so a release that ends a divider drag does not select a tab and the next
		// release can.
		dragging = false;
	}

	// -----------------------------------------------------------------------------
	private void layoutTabs() {
		metrics = getFontMetrics(getFont());
		int tabNameWidth;
		int imageWidth;
		int totalWidth = 0;
		overflowing = false;
		for (int i = 0; i < tabs.size(); i++) {
			ScrollState tab = (ScrollState) tabs.elementAt(i);
			String tabName = tab.name;
			imageWidth = 0;
			Image image = getImage(tab.unit);
			tabNameWidth = metrics.stringWidth(tabName) + 2 * textPadding;
			if (image != null) {
				imageWidth = image.getWidth(this) + 3;
				// getWidth reports a non-positive value while the image is still loading. Since
				// paint clears needsLayout before calling here, setting it again makes the next
				// paint measure once more.
				if (image.getWidth(this) <= 0)
					needsLayout = true; // image not yet here, wait
										// and retry...
				tabNameWidth += imageWidth;
			}

			tab.position = tabNameWidth;
			totalWidth += tabNameWidth;
		}
		// && binds tighter than ||, so this reads as (side stack taller than height - 3 * marginY
		// - edgePadding) or (BOTTOMROW wider than width - 3 * marginX - edgePadding); e.g. a LEFT
		// panel 300 high allows 245 px of tabs.
		if ((placement == LEFT || placement == RIGHT)
				&& totalWidth > getSize().height - 3 * marginY - edgePadding
				|| placement == BOTTOMROW && totalWidth > getSize().width
						- 3 * marginX - edgePadding) {
			// if we overflow, use a simple size...
			//
			for (int i = 0; i < tabs.size(); i++) {
				ScrollState tab = (ScrollState) tabs.elementAt(i);
				Image image = getImage(tab.unit);
				tabNameWidth = 2 * textPadding;
				if (image != null) {
					// Along a bottom row the icon's width is the tab's length; in a side stack its
					// height is.
					tabNameWidth += (placement == BOTTOMROW ? image.getWidth(this)
							: image.getHeight(this));
				}
				tab.position = tabNameWidth;
			}
			overflowing = true;
			return;
		}
	}

	// the tab sizes are recomputed on the next paint
	public void setFont(Font newFont) {
		// A null font is ignored and leaves the flag untouched.
		if (newFont != null) {
			super.setFont(newFont);
			needsLayout = true;
		}
	}

	// -----------------------------------------------------------------------------
	public void paint(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getSize().width, getSize().height);

		if (needsLayout) {
			// recompute the tabs sizes...
			needsLayout = false;
			layoutTabs();
		}

		switch (placement) {
		case TOP:
			drawTopScrollable(g);
			break;
		case BOTTOM:
			drawScrollableBottom(g);
			break;
		case LEFT:
			drawLeftStack(g);
			break;
		case RIGHT:
			drawRightStack(g);
			break;
		case TOPROW:
			drawMultiRowTop(g);
			break;
		case BOTTOMROW:
			drawBottomRow(g);
			break;
		}
	}

	// -----------------------------------------------------------------------------
	// draws the image and the label of a tab
	private void drawTab(Graphics g, ScrollState tab, int x, int y, int w,
			int h, int side, boolean bFront) {
		String tabName = tab.name;
		Image gif = getImage(tab.unit);
		int ix = 0, iy = 0;
		// On horizontal tabs the icon sits at the left, centred vertically, and ix shifts the text
		// past it. On side tabs it is centred at the top, and iy pushes the rotated label below
		// it.
		if (gif != null) {
			if (side != LEFT && side != RIGHT) {
				iy = gif.getHeight(this);
				ix = gif.getWidth(this) + 3;
				g.drawImage(gif, x + textPadding, y + h / 2 - iy / 2, this);
			} else {
				ix = gif.getWidth(this);
				iy = gif.getHeight(this) + 3;
				g.drawImage(gif, x + w / 2 - ix / 2, y + textPadding, this);
			}
		}
		// In overflow mode tabs are only icon-sized, so labels are skipped.
		if (overflowing)
			return;

		if (side == LEFT || side == RIGHT) {
			// draw text vertical...
			drawCachedLabel(g, tabName, x + 2, y + textPadding + iy, w - 4, h
					- 2 * textPadding - iy, bFront);
		} else {
			Font f = g.getFont();
			FontMetrics m = getFontMetrics(f);
			int ty = m.getHeight();
			// Baseline at the vertical centre plus half the font height, raised 3 px, keeps the
			// text inside the tab.
			g.drawString(tabName, x + textPadding + ix, y + h / 2 + ty / 2
					- 3);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	public TabPanel(boolean top) {
		// The placement is already TOP, so true changes nothing; false goes through setPlacement,
		// which resets firstVisible and re-runs setBounds for BOTTOM.
		this(TOP);
		if (top)
			setPlacement(TOP);
		else
			setPlacement(BOTTOM);
	}

	// -----------------------------------------------------------------------------
	public void onVerticalScroll(int newIndex) {
		// The scrollbar value is read directly; newIndex is unused.
		syncContentY();
	}

	// -----------------------------------------------------------------------------
	protected boolean showContent(Panel c) {
		// Parents c (to this panel, or to contentPanel for BOTTOM) and hides it. It is then
		// displayed only if no content is current, so callers detach first. Returns false on null
		// or when content is still attached. For TOP at 400x300 with margins 10 and tabHeight 20
		// the bounds are (11, 30, 379, 258); BOTTOM has no case here, so c keeps its bounds inside
		// contentPanel.
		Dimension size = getSize();
		if (c == null)
			return false;

		// show the content...
		if (placement != BOTTOM) {
			if (c.getParent() != this) {
				add("Center", c);
				c.setVisible(false);
			}
		} else if (c.getParent() != contentPanel) {
			contentPanel.add("Center", c);
			c.setVisible(false);
		}
		// A panel added while another is current stays parented but hidden, which is how insertTab
		// leaves every tab after the first.
		if (currentContent != null)
			return false;
		currentContent = c;
		switch (placement) {
		case TOP:
			currentContent.setBounds(marginX + 1, marginY + tabHeight,
					size.width - 2 * marginX - 1, size.height - 2 * marginY
							- tabHeight - 2);
			break;
		case RIGHT:
			currentContent.setBounds(marginX + 1, marginY + 1, size.width - 2
					* marginX - tabHeight - 2, size.height - 2 * marginY - 2);
			break;
		case LEFT:
			currentContent.setBounds(marginX + tabHeight + 1, marginY + 1,
					size.width - 2 * marginX - tabHeight - 2, size.height - 2
							* marginY - 2);
			break;
		case BOTTOMROW:
			if (currentContent != null) {
				currentContent.setBounds(marginX + 1, marginY + 1, size.width
						- 2 * marginX - 2, size.height - 2 * marginY
						- tabHeight - 2);
			}
			break;
		case TOPROW:
			currentContent.setBounds(marginX + 1, marginY + (lastRow + 1)
					* tabHeight + 2, size.width - 2 * marginX - 2, size.height
					- 2 * marginY - (lastRow + 1) * tabHeight - 6);
		}
		c.validate();
		c.setVisible(true);
		c.requestFocus();
		// If the selected tab's stored scroll state cannot be applied, the scrollbars are reset;
		// resetScrollbars acts only for BOTTOM.
		if (!isTabVisible(getSelectedIndex()))
			resetScrollbars();
		return true;
	} // -----------------------------------------------------------------------------

	int lastFittingIndex() {
		// Adds tab lengths from firstVisible until one no longer fits and returns the index before
		// it, or tabCount if all fit. BOTTOM adds tabGap per tab and measures against dividerX -
		// reservedWidth - 5. E.g. dividerX 240 gives a limit of 155; with lengths 60 each and gap
		// 10 the sums go 70, 140, then 140 + 60 > 155, so it returns 1.
		int v;
		Dimension d = getSize();
		int tabCount = tabs.size();
		int gap = placement == BOTTOM ? tabGap : 0;
		int limit = 0, fitWidth = 0;

		if (placement == TOP)
			limit = d.width - reservedWidth - 2 * marginX - edgePadding;
		else
			limit = dividerX - reservedWidth - 5;

		int i = firstVisible;
		for (; i < tabCount; i++) {
			v = ((ScrollState) tabs.elementAt(i)).position;
			if (fitWidth + v > limit) {
				return i - 1;
			}
			fitWidth += v + gap;
		}
		return i;
	}

	// -----------------------------------------------------------------------------
	public TabPanel(int trackSide) {
		// Assigned directly rather than through setPlacement, so no reset or setBounds happens
		// here.
		placement = TOP;
		placement = trackSide;
		setLayout(new BorderLayout());
		// The setBackground override runs here before contentPanel exists, which is why it checks
		// contentPanel for null.
		setBackground(Color.lightGray);

		contentPanel = new Panel();
		contentPanel.setLayout(null);
		contentPanel.setBackground(Color.white);

		addMouseListener(this);
		addMouseMotionListener(this);
		add("Center", contentPanel);

		hitX = new int[4];
		hitY = new int[4];

		// fontHeight comes from the fixed 12-point Dialog font, not from any later setFont.
		metrics = getFontMetrics(font);
		fontHeight = metrics.getHeight();

		setFont(font);
		imageMap = new Hashtable(10);
		imageCache = new Hashtable(10);
	}

	// -----------------------------------------------------------------------------
	protected void drawOverflowTab(Graphics g, ScrollState tab, int x, int y,
			int w, int h, int side) {

		String tabName = tab.name;
		g.setColor(Color.lightGray);
		g.fillRect(x, y, w, h + 2);
		g.setColor(Color.white);
		g.drawLine(x, y, x + w, y);
		g.drawLine(x, y, x, y + h);

		g.setColor(Color.black);
		g.drawArc(x + w - 1, y, 5, h - 1, -45, 150);
		Image gif = getImage(tab.unit);
		int imageWidth = 0;
		int imageHeight = 0;
		if (gif != null) {
			imageWidth = gif.getWidth(this);
			imageHeight = gif.getHeight(this);
			if (imageWidth < w - 2 * textPadding) {
				g.drawImage(gif, x + textPadding, y + h / 2 - imageHeight / 2,
						this);
			}
		}

		int offset;
		String s = tabName;
		// Stops at the first offset whose prefix is wider than the inner width minus the icon;
		// e.g. with 30 px free and 8 px characters, prefixes 0, 8, 16 and 24 pass and 32 stops the
		// loop at 4.
		for (offset = 0; offset < s.length()
				&& metrics.stringWidth(s.substring(0, offset)) <= w - 2
						* textPadding - imageWidth - 3; offset++)
			;
		// Steps back to the last prefix that fit, here 3 characters (24 px); an offset equal to
		// the length means the loop ran out of text and nothing is removed.
		if (offset > 0 && offset < s.length())
			offset--;
		if (gif != null) {
			x += imageWidth + 3;
		}
		g.drawString(s.substring(0, offset), x + textPadding, y + h / 2
				+ fontHeight / 2 - 3);
	} // -----------------------------------------------------------------------------

	public void mouseEntered(MouseEvent e) {
	} // -----------------------------------------------------------------------------

	public int getSelectedIndex() {
		return selected;
	} // -----------------------------------------------------------------------------

	/**
	 * Replaces the BorderLayout pass: only BOTTOM positions children here, and the other
	 * placements rely on setBounds and showContent for content bounds.
	 */
	public void doLayout() {
		if (placement == BOTTOM)
			layoutChildren();
	}

	// -----------------------------------------------------------------------------
	protected void setScrollState(int value, int vAmount, int min, int max,
			int tabIndex) {
		((ScrollState) tabs.elementAt(tabIndex)).setHorizontalValues(value,
				vAmount, min, max);
	}

	// -----------------------------------------------------------------------------
	// draws the 3D frame of a tab, and its content if a tab is given
	protected void drawTabFrame(Graphics g, ScrollState tab, int x, int y,
			int w, int h, int side, boolean bFront) {
		// clear background
		g.setColor(Color.lightGray);
		// The side argument names the edge left open toward the content: TOP omits the bottom
		// edges, BOTTOM the top, LEFT the right edges and RIGHT the left; -1 draws all four. White
		// top and left lines with grey and black bottom and right lines give a raised look.
		g.fillRect(x, y, w, h);

		g.setColor(Color.white);
		if (side != BOTTOM)
			g.drawLine(x + 1, y, x + w - 2, y); // --top
		if (side != RIGHT)
			g.drawLine(x, y + 1, x, y + h - 2); // | left side

		g.setColor(Color.gray);
		if (side != TOP)
			g.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1); // --- bottom r
		if (side != LEFT)
			g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1); // |---
																// right

		g.setColor(Color.black);
		if (side != TOP)
			g.drawLine(x + 2, y + h, x + w - 1, y + h); // bottom
		if (side != LEFT)
			g.drawLine(x + w, y + 2, x + w, y + h - 1); // right
		if (tab != null)
			drawTab(g, tab, x, y, w, h, side, bFront);
	}

	// -----------------------------------------------------------------------------
	private void shiftContentX() {
		// Content follows the horizontal scrollbar: a value of 50 places it at x = -50 with y
		// unchanged.
		Point p = currentContent.getLocation();
		int scrollValue = getHorizontalScrollbar().getValue();
		currentContent.setLocation(-scrollValue, p.y);
	}

	// -----------------------------------------------------------------------------
	public int getExtraWidth() {
		// Overhang of the content beyond this panel plus 50 px of slack, never negative; content
		// 600 wide in a 400-wide panel gives 250, and 300 wide gives 0.
		if (currentContent == null || this == null)
			return 0;
		int w = currentContent.getSize().width - getSize().width + 50;
		if (w > 0)
			return w;
		return 0;
	}

	// -----------------------------------------------------------------------------
	// rotate image for left or right tabs...
	private Image rotateImage(Image gif, int w, int h, int side) {
		// Grabs the w x h pixels and writes them into a buffer h wide and w tall. RIGHT turns the
		// image clockwise (pixel (x, y) goes to column h - y - 1, row x); any other side turns it
		// counter-clockwise. For a 2x1 strip A B, RIGHT gives A above B and LEFT gives B above A.
		// Returns null when grabbing fails or throws.
		int pix1[] = new int[w * h];
		PixelGrabber pg = new PixelGrabber(gif, 0, 0, w, h, pix1, 0, w);

		try {
			if (pg.grabPixels()) {
				int totalPixels = w * h;
				int pix2[] = new int[totalPixels];
				for (int i = 0; i < totalPixels; i++) {
					int x = i % w;
					int y = i / w;
					if (side == RIGHT)
						pix2[(x * h + (h - y - 1))] = pix1[y * w + x];
					else
						pix2[((w - x - 1) * h + y)] = pix1[y * w + x];
				}
				return createImage(new MemoryImageSource(h, w, pix2, 0, h));
			}
		} catch (Exception e) {
			System.out.println("rotate image error.");
		}
		return null;
	}

	// -----------------------------------------------------------------------------
	public void setSelectedIndex(int newIndex) {
		// Out-of-range or unchanged indices are ignored; firstVisible is not adjusted here.
		if (newIndex < 0 || newIndex >= tabs.size() || newIndex == selected)
			return;
		selected = newIndex;
		updateSelection();
	}

	// -----------------------------------------------------------------------------
	public void addTab(String tabName, Panel c) {
		// Appends with unit -1, so the tab gets an icon only if an image is mapped under -1.
		insertTab(tabName, -1, c);
	}

	// -----------------------------------------------------------------------------
	public void mouseClicked(MouseEvent e) {
	} // -----------------------------------------------------------------------------

	protected void drawMultiRowTop(Graphics g) {
		// Tab lengths are measured the first time a Graphics is available.
		if (sizesComputed == false) {
			measureTabs();

		}
		Dimension size = getSize();
		int tabSize = 0, i, row;
		int x = 0, selX = 0;
		x = edgePadding;
		int y = marginY;
		tabCount = tabs.size();
		if (tabCount == 0)
			return;
		// first, clear background
		g.setColor(getBackground());
		g.fillRect(marginX, marginY - 2, size.width - 2 * marginX, tabHeight + 5);

		// Draws every row from 0 to lastRow, left to right. The last tab of each row is stretched
		// to end at width - edgePadding; e.g. at x = 300 in a 400-wide panel it becomes 75 wide.
		// The selected tab is skipped and drawn afterwards.
		for (row = 0; row <= lastRow; row++) {
			// now, draw all the current row...
			for (i = 0; i < tabCount; i++) {
				tabSize = ((ScrollState) tabs.elementAt(i)).position;
				y = marginY + row * tabHeight;
				if (rowOf[i] == row) {
					if (i == tabCount - 1 || rowOf[i + 1] != row) // is
																	// last
																	// tab!
						tabSize = size.width - x - edgePadding;

					if (i != selected)
						drawTabItem(g, (ScrollState) tabs.elementAt(i), x, y,
								tabSize, tabHeight - 2, TOP, false);

					if (i == selected)
						selX = x;
					x += tabSize + 1;
				}
			}
			x = edgePadding;
		}

		// After the loop y holds the top of row lastRow, so the content frame starts just under
		// the lowest tab row.
		drawTabFrame(g, null, marginX - 1, y + tabHeight - 2, size.width - 2
				* marginX + 2, size.height - (marginY) - y - tabHeight + 2, -1,
				false);

		int selectedWidth = ((ScrollState) tabs.elementAt(selected)).position;

		// draw last so it's on top
		if (selected == tabCount - 1 || rowOf[selected + 1] != rowOf[selected])
			selectedWidth = size.width - selX - edgePadding;
		int selY;
		// Drawn last and 2 px larger so it overlaps the frame and its neighbours.
		if (selected >= firstVisible) {
			selY = (marginY + rowOf[selected] * tabHeight);
			drawTabItem(g, (ScrollState) tabs.elementAt(selected), selX - 2,
					selY - 2, selectedWidth + 2, tabHeight - 1, TOP, true);
		}

	} // -----------------------------------------------------------------------------

	protected void drawBottomRow(Graphics g) {
		Dimension size = getSize();
		int tabSize = 0, i;
		int x = 0, selX = 0;
		x = edgePadding;
		tabCount = tabs.size();
		if (tabCount == 0)
			return;

		// Tabs hang below the content frame and use the BOTTOM side, so their top edge stays open
		// toward the frame.
		int y = size.height - tabHeight - marginY;
		lastVisible = 0;
		i = firstVisible;
		for (; i < tabCount; i++) {
			tabSize = ((ScrollState) tabs.elementAt(i)).position;
			// Drawing stops at the first tab whose right end passes width - 2 * marginX; later
			// tabs are not drawn.
			if (x + tabSize > size.width - 2 * marginX) {
				if (i == firstVisible)
					lastVisible = i - 1;
				break;
			}
			drawTabItem(g, (ScrollState) tabs.elementAt(i), x, y, tabSize,
					tabHeight - 3, BOTTOM, false);
			if (i == selected)
				selX = x;
			lastVisible = i;
			x += tabSize + 1;
		}

		drawTabFrame(g, null, marginX - 1, marginY - 1, size.width - 2
				* marginX + 2, size.height - 2 * marginY - tabHeight + 2, -1,
				false);

		tabSize = ((ScrollState) tabs.elementAt(selected)).position;
		if (selected >= firstVisible && selected <= lastVisible) {
			drawTabItem(g, (ScrollState) tabs.elementAt(selected), selX - 2,
					y + 1, tabSize + 2, tabHeight - 1, BOTTOM, true);
		}
	} // -----------------------------------------------------------------------------

	// draws a rotated label, caching the plain and the bold images
	private void drawCachedLabel(Graphics g, String text, int x, int y, int w,
			int h, boolean fBold) {
		// The cache key is the text plus "true" or "false". On a miss, both variants are rendered
		// into one offscreen image, rotated for the current placement and stored. The requested
		// variant is then looked up again. The bold image is drawn 1 px further right.
		Image labelImage = (Image) imageCache.get(text
				+ new Boolean(fBold).toString());
		if (labelImage == null) {
			// label is not yet here in the right format, create it...
			Image img = createImage(h, w);
			Graphics gg = img.getGraphics();
			Font f = g.getFont();
			FontMetrics m = getFontMetrics(f);
			int ty = m.getHeight();
			gg.setFont(f);
			gg.setColor(Color.lightGray);
			gg.fillRect(0, 0, h, w);
			gg.setColor(Color.black);
			// Baseline at half the thickness plus a quarter of fontHeight; for a 16 px thick tab
			// with fontHeight 16 this is 8 + 4 = 12.
			gg.drawString(text, 0, w / 2 + fontHeight / 4);
			labelImage = rotateImage(img, h, w, placement);
			if (labelImage != null)
				imageCache.put(text + new Boolean(false).toString(), labelImage);
			f = new Font(f.getName(), Font.BOLD, f.getSize());
			gg.setFont(f);
			gg.setColor(Color.lightGray);
			gg.fillRect(0, 0, h, w);
			gg.setColor(Color.black);
			gg.drawString(text, 0, w / 2 + fontHeight / 4);
			gg.dispose();
			labelImage = rotateImage(img, h, w, placement);
			boolean bFnBold = f.isBold();
			if (labelImage != null)
				imageCache.put(text + new Boolean(bFnBold).toString(),
						labelImage);
			labelImage = (Image) imageCache.get(text
					+ new Boolean(fBold).toString());
		}
		if (fBold)
			g.drawImage(labelImage, x + 1, y, this);
		else
			g.drawImage(labelImage, x, y, this);
	} // -----------------------------------------------------------------------------

	protected void drawScrollableBottom(Graphics g) {
		// Draws trapezoid tabs along the top of the horizontal scrollbar band, starting at
		// reservedWidth and advancing tabSize + tabGap per tab. Unselected tabs are grey and the
		// selected one is drawn last in white. A sunken border and the divider box at dividerX are
		// drawn over the tabs at the end.
		int x, y, i, tabSize = 0;
		Dimension size = getSize();
		int selX = 0;
		int selW = 0;
		tabCount = tabs.size();
		if (tabCount == 0)
			return;
		x = reservedWidth;
		moreRight = false;
		Component upScroller = getVerticalScrollbar();
		Component scrollBar = getHorizontalScrollbar();
		y = size.height - scrollBar.getSize().height - 2;

		for (i = firstVisible; i < tabCount; i++) {
			ScrollState state = (ScrollState) tabs.elementAt(i);
			tabSize = state.position;
			// Stops at the first tab whose outline (length plus two gaps) would reach the vertical
			// scrollbar; e.g. width 500, scrollbar 16, x 400 and length 80 give 500 > 484.
			if (x + tabSize + 2 * tabGap > size.width
					- upScroller.getSize().width) {
				break;
			}
			// A tab that starts before the band left after both scrollbars' widths but ends beyond
			// it is recorded as lastVisible and sets moreRight.
			if (x < size.width - scrollBar.getSize().width
					- upScroller.getSize().width
					&& x + tabSize + 2 * tabGap > size.width
							- scrollBar.getSize().width
							- upScroller.getSize().width) {
				lastVisible = i;
				moreRight = true;
			}

			if (i != selected)
				drawSlantedTab(g, Color.lightGray, x, tabSize, y,
						scrollBar.getSize().height - 1, state);
			else {
				selX = x;
				selW = tabSize;
			}
			x += tabSize + tabGap;
		}
		// first draw the bottom line, always
		g.setColor(Color.black);
		// The base line of the strip is drawn even when no tab is selected in view.
		g.drawLine(2, y, size.width - 4, y);
		// now draw the selected one

		if (selX + selW + 2 * tabGap <= size.width - upScroller.getSize().width)
			drawSlantedTab(g, Color.white, selX, selW, y, scrollBar.getSize().height - 1,
					(ScrollState) tabs.elementAt(selected));
		g.setColor(Color.lightGray);
		g.draw3DRect(0, 0, size.width - 1, size.height - 1, false);

		g.drawRect(1, 1, size.width - 3, size.height - 3);
		g.setColor(Color.black);
		g.drawLine(1, 1, size.width - 2, 1);
		g.drawLine(1, 1, 1, size.height - 3);

		g.setColor(getBackground());
		int h2 = getHorizontalScrollbarHeight();
		// Repaints the 5-px divider between the tab strip and the horizontal scrollbar at its
		// current dragged x.
		g.fillRect(dividerX, size.height - h2 - 2, 5, h2);
		g.setColor(Color.black);
		g.drawRect(dividerX, size.height - h2 - 2, 5, h2 - 1);
	}

	// -----------------------------------------------------------------------------
	public int getTabThickness() {
		return tabHeight;
	} // -----------------------------------------------------------------------------

	public Dimension getPreferredSize() {
		// Takes the largest preferred width and height over all tab panels and adds the tab
		// thickness on the axis the tabs use; panels of 300x200 and 250x260 with TOP give 300x280.
		// With no tabs only the thickness remains.
		Dimension d = new Dimension();
		int tabCount = tabs.size();
		for (int i = 0; i < tabCount; i++) {
			Dimension cd = ((ScrollState) tabs.elementAt(i)).panel
					.getPreferredSize();
			d.width = Math.max(d.width, cd.width);
			d.height = Math.max(d.height, cd.height);
		}
		switch (placement) {
		case TOP:
		case BOTTOM:
		case BOTTOMROW:
		case TOPROW:
			d.height += getTabThickness();
			break;
		case RIGHT:
		case LEFT:
			d.width += getTabThickness();
			break;
		}
		return d;
	} // -----------------------------------------------------------------------------

	void setCursorType(int cursorType) {
		// On other OS names every non-default cursor is replaced by the move cursor.
		if (!osName.equals("Windows NT") && !osName.equals("Windows 95")
				&& cursorType != Cursor.DEFAULT_CURSOR)
			cursorType = Cursor.MOVE_CURSOR;
		Component Default = null;
		Component d = getParent();
		if (d == null)
			return;
		// Walks up to the topmost ancestor so that the cursor applies to the whole window rather
		// than to this panel; without a parent nothing changes.
		for (; d != null; d = d.getParent())
			Default = (Component) d;
		Cursor cursor = new Cursor(cursorType);
		Default.setCursor(cursor);
	}

	// -----------------------------------------------------------------------------
	void ensureSelectedVisible() {
		// In a scrollable TOP strip, and always for BOTTOM, the strip start advances one tab at a
		// time until lastFittingIndex lies beyond selected; e.g. with the earlier 155 px limit and
		// selected 1, firstVisible becomes 1 and the next fit ends at 3.
		if (placement == TOP)
			while (scrollable && selected >= lastFittingIndex())
				firstVisible++;
		if (placement == BOTTOM) {
			while (true) {
				if (selected >= lastFittingIndex())
					firstVisible++;
				else
					break;
			}
		}
		updateSelection();
	}

	// -----------------------------------------------------------------------------
	public Image getImage(int unit) {
		// Returns null when no image is registered for the unit.
		return (Image) imageMap.get(new Integer(unit));
	}

	// -----------------------------------------------------------------------------
	protected boolean tabFitsScroll(Scrollbar scroller, int tabIndex) {
		return ((ScrollState) tabs.elementAt(tabIndex)).applyHorizontal(scroller);
	}

	// -----------------------------------------------------------------------------
	public void mouseMoved(MouseEvent e) {
		// The divider hit area is a fixed 5x21 rectangle at dividerX, ending 2 px above the
		// bottom. cursorSet ensures the cursor changes only when the pointer crosses its border,
		// not on every move.
		Rectangle bounds = getBounds();
		Rectangle r = new Rectangle(dividerX, bounds.height - 23, 5, 21);
		if (r.contains(e.getX(), e.getY()) && !cursorSet) {
			setCursorType(Cursor.W_RESIZE_CURSOR);
			cursorSet = true;
		}
		if (!r.contains(e.getX(), e.getY()) && cursorSet) {
			setCursorType(Cursor.DEFAULT_CURSOR);
			cursorSet = false;
		}
	}

	// -----------------------------------------------------------------------------
	protected void drawLeftStack(Graphics g) {
		// Stacks tabs downward from marginY + edgePadding along the left margin; each is tabHeight
		// thick and position long. Drawing stops at the first tab that would pass height -
		// marginY.
		int x = 0, y, i, tabSize = 0;
		Dimension size = getSize();
		int selY = 0;
		x = edgePadding;
		tabCount = tabs.size();
		if (tabCount == 0)
			return;
		y = x;
		lastVisible = 0;
		for (i = firstVisible; i < tabCount; i++) {
			tabSize = ((ScrollState) tabs.elementAt(i)).position;
			if (marginY + y + tabSize > size.height - marginY)
				break;
			drawTabItem(g, (ScrollState) tabs.elementAt(i), marginX, marginY + y,
					tabHeight, tabSize, LEFT, false);
			if (i == selected)
				selY = y;
			lastVisible = i;
			y += tabSize + 1;
		}

		drawTabFrame(g, null, marginX + tabHeight - 1, marginY, size.width - 2
				* marginX - tabHeight + 2, size.height - 2 * marginY, -1, false);

		tabSize = ((ScrollState) tabs.elementAt(selected)).position;
		// draw last so it's on top
		if (selected >= firstVisible && selected <= lastVisible) {
			// The selected tab is redrawn 2 px up and left and 2-3 px larger, so it covers the
			// frame's left edge.
			drawTabItem(g, (ScrollState) tabs.elementAt(selected), marginX - 2, marginY
					+ selY - 2, tabHeight + 2, tabSize + 3, LEFT, true);
		}
	}

	// -----------------------------------------------------------------------------
	protected void resetScrollbars() {
		// Other placements hide their scrollbars, so only BOTTOM delegates to the inherited reset.
		if (placement == BOTTOM)
			super.resetScrollbars();
	}

	// -----------------------------------------------------------------------------
	public void measureTabs() {
		String tabName;
		int tabWidth;

		// getGraphics is null before the panel is displayable; returning early leaves
		// sizesComputed false so a later call retries.
		Graphics g = getGraphics();

		if (g == null)
			return;

		int tabCount = tabs.size();
		for (int i = 0; i < tabCount; i++) {
			tabName = ((ScrollState) tabs.elementAt(i)).name;
			Image gif = getImage(((ScrollState) tabs.elementAt(i)).unit);
			// Each length is label width + 2 * textPadding, plus icon width + 3.
			metrics = getFontMetrics(g.getFont());
			tabWidth = metrics.stringWidth(tabName) + 2 * textPadding;
			if (gif != null)
				tabWidth += gif.getWidth(this) + 3;
			((ScrollState) tabs.elementAt(i)).position = tabWidth;
		}
		// Re-applies the current bounds so placement-specific layout, such as TOPROW rows, uses
		// the new lengths.
		setBounds(getBounds());
		sizesComputed = true;
	} // -----------------------------------------------------------------------------

	protected boolean applyVerticalAt(Scrollbar vs, int tabIndex) {
		return ((ScrollState) tabs.elementAt(tabIndex)).applyVertical(vs);
	}

	// -----------------------------------------------------------------------------
	protected int tabAt(int x, int y) {
		// Scans visible tabs; the first rectangle containing the point makes that tab selected,
		// which is a side effect the caller relies on. Returns -1 and leaves selected unchanged
		// when nothing is hit.
		if (tabs.size() == 0)
			return -1;
		for (int i = firstVisible; i < tabCount; i++) {
			if (tabBounds(i, placement).contains(x, y)) {
				selected = i;
				// In TOPROW mode the clicked row trades numbers with lastRow so that it is drawn
				// against the content; e.g. with rows 0-2, clicking row 0 renumbers row 0 as 2 and
				// row 2 as 0.
				if (placement == TOPROW && rowOf[i] != lastRow) {
					// swap rows of tabs...
					int toRow = rowOf[i];
					for (int j = firstVisible; j < tabCount; j++) {
						if (rowOf[j] == toRow)
							rowOf[j] = lastRow;
						else if (rowOf[j] == lastRow)
							rowOf[j] = toRow;
					}
				}
				return selected;
			}
		}

		return -1;
	} // -----------------------------------------------------------------------------

	protected Rectangle tabBounds(int tabIndex, int side) {
		Rectangle r = new Rectangle();

		// Tabs scrolled out before firstVisible get an empty rectangle that contains no point.
		if (tabIndex < firstVisible || tabIndex > tabCount)
			return r;
		switch (side) {
		case TOP:
			r.y = marginY;
			r.x = edgePadding;
			for (int j = firstVisible; j < tabIndex; j++) {
				r.x += ((ScrollState) tabs.elementAt(j)).position;
			}
			int availableWidth;
			// The TOP width is clipped to the space left in the strip, so a partly visible tab is
			// hit only on its drawn part.
			if (scrollable)
				availableWidth = getSize().width - reservedWidth - 2 * marginX
						- r.x;
			else
				availableWidth = getSize().width - 2 * marginX - r.x;
			r.width = Math.min(((ScrollState) tabs.elementAt(tabIndex)).position,
					availableWidth);
			r.height = tabHeight;
			break;
		case BOTTOM:
			// scrollable bottom label...
			r.y = getSize().height - getHorizontalScrollbarHeight();
			// Each bottom hit box starts half a gap inside the trapezoid and is tab length +
			// tabGap wide, covering the middle of the slanted outline.
			r.x = reservedWidth + tabGap / 2;
			for (int j = firstVisible; j < tabIndex; j++) {
				r.x += ((ScrollState) tabs.elementAt(j)).position + tabGap;
			}
			r.width = ((ScrollState) tabs.elementAt(tabIndex)).position + tabGap;
			r.height = tabHeight;
			break;
		case RIGHT:
			Dimension size = getSize();
			r.y = marginY + edgePadding;
			r.x = size.width - tabHeight - marginX;
			for (int j = firstVisible; j < tabIndex; j++) {
				r.y += ((ScrollState) tabs.elementAt(j)).position;
			}
			r.width = tabHeight;
			r.height = ((ScrollState) tabs.elementAt(tabIndex)).position;
			break;
		case LEFT:
			r.y = marginY + edgePadding;
			r.x = marginX;
			for (int j = firstVisible; j < tabIndex; j++) {
				r.y += ((ScrollState) tabs.elementAt(j)).position;
			}
			r.width = tabHeight;
			r.height = ((ScrollState) tabs.elementAt(tabIndex)).position;
			break;
		case BOTTOMROW:
			r.y = getSize().height - tabHeight - marginY;
			r.x = edgePadding;
			for (int j = firstVisible; j < tabIndex; j++) {
				r.x += ((ScrollState) tabs.elementAt(j)).position;
			}
			r.width = ((ScrollState) tabs.elementAt(tabIndex)).position;
			r.height = tabHeight;
			break;
		case TOPROW:
			size = getSize();
			r.y = rowOf[tabIndex] * tabHeight + marginY;
			r.x = edgePadding;
			for (int j = firstVisible; j < tabIndex; j++) {
				if (rowOf[tabIndex] == rowOf[j])
					r.x += ((ScrollState) tabs.elementAt(j)).position;
			}
			r.width = ((ScrollState) tabs.elementAt(tabIndex)).position;
			// Like drawMultiRowTop, the last tab of a row extends to width - edgePadding, so its
			// hit box matches the stretched drawing.
			if (tabIndex == tabCount - 1 || rowOf[tabIndex + 1] != rowOf[tabIndex]) // is
																					// last
																					// tab
																					// in
																					// line!
				r.width = size.width - r.x - edgePadding;
			r.height = tabHeight;
			break;
		}
		return r;
	} // -----------------------------------------------------------------------------

	public void setPlacement(int newPlacement) {
		// A real change resets the strip to the first tab, flags remeasuring and re-applies the
		// bounds. This updates content layout and scrollbar visibility; the same value does
		// nothing.
		Rectangle r = getBounds();
		if (newPlacement != placement) {
			placement = newPlacement;
			firstVisible = 0;
			needsLayout = true;
			setBounds(r);
		}
	} // -----------------------------------------------------------------------------

	protected void drawRightStack(Graphics g) {
		// Mirror of drawLeftStack along the right edge, with the content frame to the left of the
		// tab column.
		int x = 0, y, i, tabSize = 0;
		Dimension size = getSize();
		int selY = 0;
		x = edgePadding;
		tabCount = tabs.size();
		if (tabCount == 0)
			return;
		y = x;
		lastVisible = 0;
		for (i = firstVisible; i < tabCount; i++) {
			tabSize = ((ScrollState) tabs.elementAt(i)).position;
			if (marginY + y + tabSize > size.height - marginY)
				break;
			drawTabItem(g, (ScrollState) tabs.elementAt(i), size.width - tabHeight
					- marginX - 1, marginY + y, tabHeight, tabSize, RIGHT, false);
			if (i == selected)
				selY = y;
			lastVisible = i;
			y += tabSize + 1;
		}

		drawTabFrame(g, null, marginX - 1, marginY, size.width - 2 * marginX
				- tabHeight + 1, size.height - 2 * marginY, -1, false);

		tabSize = ((ScrollState) tabs.elementAt(selected)).position;
		// draw last so it's on top
		if (selected >= firstVisible && selected <= lastVisible) {
			drawTabItem(g, (ScrollState) tabs.elementAt(selected), size.width
					- tabHeight - marginX - 1, marginY + selY - 2, tabHeight + 2,
					tabSize + 3, RIGHT, true);
		}
	} // -----------------------------------------------------------------------------

	private int findFirstFit(int terminal) {
		// Sums lengths backward from the last tab until the limit is exceeded and returns the
		// first index of the trailing run that fits, or 0 if everything fits. Limit 155 with four
		// 60 px tabs gives sums 60, 120, 180, so it returns 2. drawTopScrollable compares
		// firstVisible with this to decide on the overflow tab.
		this.tabCount = tabs.size();
		int gap = placement == BOTTOM ? tabGap : 0;
		int limit = 0, fitWidth = 0;

		if (placement == TOP)
			limit = terminal - reservedWidth - 2 * marginX - edgePadding;
		else
			limit = dividerX - reservedWidth - 5;

		int i = tabCount;
		while (i > 0) {
			if (fitWidth > limit)
				break;
			i--;
			fitWidth += ((ScrollState) tabs.elementAt(i)).position + gap;
		}
		if (fitWidth > limit) {
			if (i + 1 >= tabCount)
				return tabCount - 1;
			else
				return i + 1;
		}
		return 0;
	} // -----------------------------------------------------------------------------

	// positions the content panel and the scrollbars for the bottom placement
	protected void layoutChildren() {
		if (placement != BOTTOM)
			return;
		Dimension d = getSize();
		int width = d.width;
		int height = d.height;
		int vw = getVerticalScrollbarWidth();
		int hh = getHorizontalScrollbarHeight();
		// The content panel fills the inner 2 px border, leaving the vertical scrollbar on the
		// right and the scrollbar band at the bottom. The horizontal scrollbar runs from just
		// right of the divider to the vertical one; width 500, bar 16 and dividerX 240 give x 245
		// and width 237.
		contentPanel.setBounds(2, 2, width - vw - 4, height - hh - 4);
		getVerticalScrollbar().setBounds(width - vw - 2, 2, vw, height - hh - 4);
		getHorizontalScrollbar().setBounds(dividerX + 5, height - hh - 2, width - dividerX - vw - 7, hh);
	}

	// -----------------------------------------------------------------------------
	protected void setScrollRange(int value, int vAmount, int min, int max,
			int tabIndex) {
		((ScrollState) tabs.elementAt(tabIndex)).setVerticalValues(value, vAmount, min, max);
	} // -----------------------------------------------------------------------------

	public void addNotify() {
		super.addNotify();
		// Once a peer exists getGraphics succeeds, so tabs added earlier with length 0 are
		// measured here.
		measureTabs();
	}

	// -----------------------------------------------------------------------------
	public void insertTab(String label, int unit, Panel c) {
		String tabName;
		int tabWidth;
		// Without a Graphics the length stays 0 until measureTabs or layoutTabs runs.
		Graphics g = getGraphics();
		Image gif = getImage(unit);
		if (g != null) {
			tabWidth = 0;
			tabName = label;
			metrics = getFontMetrics(g.getFont());
			tabWidth = metrics.stringWidth(tabName) + 2 * textPadding;
			if (gif != null)
				tabWidth += gif.getWidth(this) + 3;
			g.dispose();
		} else
			tabWidth = 0;
		// Tabs are always appended at the end; unit is the key into imageMap for the icon.
		tabs.addElement(new ScrollState(c, label, tabWidth, unit));
		if (placement == TOPROW)
			setBounds(getBounds());
		// Only the first panel ever added becomes visible here, because later calls find
		// currentContent already set.
		showContent(c);
	} // -----------------------------------------------------------------------------

	private void syncContentY() {
		Point p = currentContent.getLocation();
		int scrollValue = getVerticalScrollbar().getValue();
		// Content follows the vertical scrollbar: value v places it at y = -v.
		currentContent.setLocation(p.x, -scrollValue);
	} // -----------------------------------------------------------------------------

	public void setBounds(int x, int y, int w, int h) {
		// Every bounds change repositions the current content for the placement, and side and
		// bottom-row placements re-measure their tabs first.
		super.setBounds(x, y, w, h);
		switch (placement) {
		case TOP:
			if (currentContent != null) {
				currentContent.setBounds(marginX + 1, marginY + tabHeight + 2, w
						- 2 * marginX - 2, h - 2 * marginY - tabHeight - 4);
			}
			break;
		case BOTTOM:
			// scrollable bottom label...
			getHorizontalScrollbarHeight();
			break;
		case RIGHT:
			layoutTabs();
			if (currentContent != null) {
				currentContent.setBounds(marginX + 1, marginY + 1, w - 2 * marginX
						- tabHeight - 2, h - 2 * marginY - 2);
			}
			break;
		case LEFT:
			layoutTabs();
			if (currentContent != null) {
				currentContent.setBounds(marginX + tabHeight + 1, marginY + 1, w
						- 2 * marginX - tabHeight - 2, h - 2 * marginY - 2);
			}
			break;
		case BOTTOMROW:
			layoutTabs();
			if (currentContent != null) {
				currentContent.setBounds(marginX + 1, marginY + 1, w - 2 * marginX
						- 2, h - 2 * marginY - tabHeight - 2);
			}
			break;
		case TOPROW:
			int i, tabWidth;
			lastRow = 0;
			// The x parameter was already passed to super.setBounds, so reusing it as the running
			// position only affects the row scan.
			x = edgePadding;
			tabCount = tabs.size();
			rowOf = new int[tabCount];
			// Rows are filled from the last tab backward, so the last tabs land in row 0 at the
			// top and the first tabs in lastRow against the content. With width 300, edgePadding
			// 25 and four 100 px tabs, tabs 3 and 2 go to row 0, tab 1 wraps at 327 > 275, and
			// tabs 1 and 0 form row 1.
			for (i = tabCount - 1; i >= 0; i--) {
				tabWidth = ((ScrollState) tabs.elementAt(i)).position;
				if (x + tabWidth > w - edgePadding) {
					x = edgePadding;
					lastRow++; // start a new line...
				}
				rowOf[i] = lastRow;
				x += tabWidth + 1;
			}
			if (currentContent != null) {
				currentContent.setBounds(marginX + 1, marginY + (lastRow + 1)
						* tabHeight + 2, w - 2 * marginX - 2, h - 2 * marginY
						- (lastRow + 1) * tabHeight - 6);
			}
			break;
		}

		// Scrolling and both scrollbars are enabled only for BOTTOM.
		if (placement == BOTTOM) {
			setScrollingEnabled(true);
			getHorizontalScrollbar().setVisible(true);
			getVerticalScrollbar().setVisible(true);
		} else {
			setScrollingEnabled(false);
			getHorizontalScrollbar().setVisible(false);
			getVerticalScrollbar().setVisible(false);
		}
		repaint();
	} // -----------------------------------------------------------------------------

	protected void drawTopScrollable(Graphics g) {
		// Draws tabs left to right from edgePadding along the top. The strip ends at width - 2 *
		// marginX, less reservedWidth when scrollable. The selected tab is redrawn last and larger
		// so it covers the frame line.
		int x = 0, y, i, tabSize = 0;
		Dimension size = getSize();
		int selX = 0;
		x = edgePadding;
		tabCount = tabs.size();
		if (tabCount == 0)
			return;
		// first, clear background
		g.setColor(getBackground());
		g.fillRect(marginX, marginY - 2, size.width - 2 * marginX, tabHeight + 5);
		lastVisible = 0;

		for (i = firstVisible; i < tabCount; i++) {
			tabSize = ((ScrollState) tabs.elementAt(i)).position;
			if (scrollable && x + tabSize > size.width - reservedWidth - 2
					* marginX
					|| !scrollable && x + tabSize > size.width - 2 * marginX) {
				if (i == firstVisible)
					lastVisible = i - 1;
				break;
			}

			drawTabItem(g, (ScrollState) tabs.elementAt(i), x, marginY, tabSize,
					tabHeight - 3, TOP, false);
			if (i == selected)
				selX = x;
			lastVisible = i;
			x += tabSize + 1;

		}
		// A clipped tab is drawn for the tab after lastVisible, filling the gap up to the reserved
		// area, but only when scrolling is on, more tabs follow and the strip has not reached the
		// last run that fits.
		if (scrollable && firstVisible < findFirstFit(size.width)
				&& tabs.size() > lastVisible + 1) {
			// draw over-flow tab, not the last one
			moreRight = true;
			ScrollState tab = (ScrollState) tabs.elementAt(lastVisible + 1);
			drawOverflowTab(g, tab, x, marginY, size.width - reservedWidth - 2
					* marginX - x, tabHeight - 1, TOP);
		} else
			moreRight = false;

		// The frame's top edge lies under the tabs' bottoms (marginY + tabHeight - 2), so
		// unselected tabs appear attached to it.
		drawTabFrame(g, null, marginX - 1, marginY + tabHeight - 2, size.width
				- 2 * marginX + 2, size.height - 2 * marginY - tabHeight + 1,
				-1, false);

		tabSize = ((ScrollState) tabs.elementAt(selected)).position;

		// draw last so it's on top
		if (selected >= firstVisible && selected <= lastVisible)
			drawTabItem(g, (ScrollState) tabs.elementAt(selected), selX - 2, marginY - 2,
					tabSize + 2, tabHeight - 1, TOP, true);

	} // -----------------------------------------------------------------------------

	public void mousePressed(MouseEvent e) {
		Rectangle bounds = getBounds();
		// Records the drag origin; a drag starts only when the press lands in the same divider
		// rectangle that mouseMoved uses.
		dragStartX = e.getX();
		Rectangle r = new Rectangle(dividerX, bounds.height - 23, 5, 21);
		dragging = r.contains(e.getX(), e.getY());
	} // -----------------------------------------------------------------------------

	public void mouseExited(MouseEvent e) {
		// The resize cursor is kept during a drag, so leaving the panel mid-drag does not reset
		// it.
		if (cursorSet && !dragging) {
			setCursorType(Cursor.DEFAULT_CURSOR);
			cursorSet = false;
		}
	} // -----------------------------------------------------------------------------

	public void mouseDragged(MouseEvent e) {
		// Moves only when the pointer is right of reservedWidth and has moved more than 1 px. The
		// new divider must stay within 40 and width - 30; e.g. 240 dragged by +10 becomes 250 in a
		// 500-wide panel with bound 470.
		if (dragging && e.getX() > reservedWidth
				&& Math.abs(e.getX() - dragStartX) > 1) { // only when moved by
															// more than one pixel
			Rectangle b = getBounds();
			if (dividerX + e.getX() - dragStartX > 40
					&& dividerX + e.getX() - dragStartX <= b.width - 30) {
				dividerX += e.getX() - dragStartX;
				// Re-anchoring on each step makes the movement incremental rather than measured
				// from the original press.
				dragStartX = e.getX();
				layoutChildren();
				int h2 = getHorizontalScrollbarHeight();
				// Only the bottom band from reservedWidth to the right edge, scrollbar height + 2
				// tall, is repainted.
				Rectangle r = new Rectangle(reservedWidth, b.height - h2 - 2, b.width
						- reservedWidth, h2 + 2);
				Graphics g = getGraphics();
				paintArea(g, r.x, r.y, r.width, r.height);
				g.dispose();
			}
		}
	}

	// -----------------------------------------------------------------------------
	protected boolean detachContent(int index) {
		// Hides and drops the current content, returning false when there is none. For BOTTOM with
		// a valid index, it saves the horizontal and then the vertical scrollbar state into that
		// tab. isTabVisible can then restore it when the tab is shown again.
		if (currentContent == null)
			return false;
		currentContent.setVisible(false);
		currentContent = null;
		if (index < 0 || index > tabs.size() || placement != BOTTOM)
			return true;

		Scrollbar vScroller = getHorizontalScrollbar();
		setScrollState(vScroller.getValue(), vScroller.getVisibleAmount(),
				vScroller.getMinimum(), vScroller.getMaximum(), index);

		vScroller = getVerticalScrollbar();
		setScrollRange(vScroller.getValue(), vScroller.getVisibleAmount(),
				vScroller.getMinimum(), vScroller.getMaximum(), index);

		return true;
	}

	// -----------------------------------------------------------------------------
	// redraw Panel and tab labels...
	synchronized void updateSelection() {
		// Does nothing with no tabs; prepareSelectionChange runs first.
		if (tabs.size() < 1)
			return;
		prepareSelectionChange();
		if (notifySelection) {
			synchronized (this) {
				// Detaching must come before showContent, which otherwise finds content still
				// attached and returns without showing the new panel.
				detachContent(lastSelected);
				showContent(((ScrollState) tabs.elementAt(selected)).panel);
			}
			lastSelected = selected;
		}
	} // -----------------------------------------------------------------------------

	private void drawSlantedTab(Graphics g, Color c, int x, int tabWidth, int y,
			int h, ScrollState tab) {
		// Corners form a trapezoid: the top is tabWidth + 2 * tabGap wide at y and the bottom is
		// inset by tabGap at y + h - 1. For x 80, width 60 and gap 10 this gives (80, y), (160,
		// y), (150, y+h-1), (90, y+h-1); hitArea keeps the last outline drawn.
		hitX[0] = x;
		hitY[0] = y;
		hitX[1] = x + tabWidth + 2 * tabGap;
		hitY[1] = y;
		hitX[2] = x + tabWidth + tabGap;
		hitY[2] = y + h - 1;
		hitX[3] = x + tabGap;
		hitY[3] = y + h - 1;
		hitArea = new Polygon(hitX, hitY, 4);
		g.setColor(c);
		g.fillPolygon(hitArea);
		g.setColor(Color.black);
		g.drawString(tab.name, x + tabGap, y + fontHeight - 3);
		// Only the slanted sides and the bottom are outlined; the top edge is the strip line drawn
		// by the caller.
		g.drawLine(x, y, x + tabGap, y + h);
		g.drawLine(x + tabGap, y + h, x + tabWidth + tabGap, y + h); // bottom
		g.drawLine(x + tabWidth + tabGap, y + h, x + tabWidth + 2 * tabGap, y);
	} // -----------------------------------------------------------------------------

	public int getExtraHeight() {
		// Same rule as getExtraWidth, applied to height: overhang plus 50 px, never negative.
		if (currentContent == null || this == null)
			return 0;
		int h = currentContent.getSize().height - getSize().height + 50;
		if (h > 0)
			return h;
		return 0;
	}

	// -----------------------------------------------------------------------------
	public void onHorizontalScroll(int newIndex) {
		// newIndex is unused; the offset comes from the scrollbar value.
		shiftContentX();
	} // -----------------------------------------------------------------------------

	public Dimension getMinimumSize() {
		return new Dimension(200, 100);
	}

	// -----------------------------------------------------------------------------
	protected void drawTabItem(Graphics g, ScrollState tab, int x, int y, int w,
			int h, int side, boolean bFront) {
		// Each side shifts and grows the frame by 2 px toward the content so the tab overlaps the
		// frame's edge. Callers pass only TOP, BOTTOM, LEFT or RIGHT, and any other side draws
		// nothing.
		switch (side) {
		case TOP:
			drawTabFrame(g, tab, x, y, w, h + 2, TOP, bFront);
			break;
		case BOTTOM:
			drawTabFrame(g, tab, x, y - 2, w, h + 2, BOTTOM, bFront);
			break;
		case LEFT:
			drawTabFrame(g, tab, x - 2, y, w + 2, h, LEFT, bFront);
			break;
		case RIGHT:
			drawTabFrame(g, tab, x - 2, y, w + 2, h, RIGHT, bFront);
			break;
		}
	} // -----------------------------------------------------------------------------

	public void setBackground(Color c) {
		super.setBackground(c);
		try {
			// contentPanel is null during the constructor's first call, and its background follows
			// this panel only in the BOTTOM placement.
			if (contentPanel != null) {
				if (placement == BOTTOM)
					contentPanel.setBackground(c);
			}
		} catch (NullPointerException e) {
			// ignored
		}
	} // -----------------------------------------------------------------------------
}
