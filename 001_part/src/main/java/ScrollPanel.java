/*
 * A Panel that owns a horizontal and a vertical scrollbar and passes their movements to hooks a
 * subclass overrides. The constructor adds both bars and listens to them, and
 * adjustmentValueChanged sends each event to onHorizontalScroll or onVerticalScroll unless
 * scrolling is switched off. doLayout runs the normal layout before layoutChildren, and
 * resetScrollbars sizes the bars from the panel size and the extra width and height.
 */
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * A Panel with a horizontal and a vertical scrollbar. The subclass places them (layoutChildren),
 * tells how far its content reaches past the panel (getExtraWidth, getExtraHeight) and moves the
 * content when a scrollbar moves (onHorizontalScroll, onVerticalScroll).
 */
public class ScrollPanel extends Panel implements AdjustmentListener {
	Scrollbar hScrollbar = new Scrollbar(Scrollbar.HORIZONTAL);
	Scrollbar vScrollbar = new Scrollbar(Scrollbar.VERTICAL);
	boolean scrollingEnabled = true;

	public ScrollPanel() {
		add(hScrollbar);
		add(vScrollbar);
		hScrollbar.addAdjustmentListener(this);
		vScrollbar.addAdjustmentListener(this);
	}

	public Scrollbar getHorizontalScrollbar() {
		return hScrollbar;
	}

	public Scrollbar getVerticalScrollbar() {
		return vScrollbar;
	}

	public int getHorizontalScrollbarHeight() {
		return hScrollbar.getPreferredSize().height;
	}

	public int getVerticalScrollbarWidth() {
		return vScrollbar.getPreferredSize().width;
	}

	public void setScrollingEnabled(boolean enabled) {
		scrollingEnabled = enabled;
	}

	protected void resetScrollbars() {
		// Value 0, visible amount the panel size, maximum size plus extra: a 300 pixel wide panel
		// with 200 extra gets maximum 500, so the value can reach 200.
		hScrollbar.setValues(0, getSize().width, 0, getSize().width + getExtraWidth());
		vScrollbar.setValues(0, getSize().height, 0, getSize().height + getExtraHeight());
	}

	public void paintArea(Graphics g, int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
		paint(g);
	}

	protected void prepareSelectionChange() {
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		if (!scrollingEnabled)
			return;
		// Any event whose source is not the horizontal bar is treated as vertical.
		if (e.getAdjustable() == hScrollbar)
			onHorizontalScroll(e.getValue());
		else
			onVerticalScroll(e.getValue());
	}

	public void doLayout() {
		super.doLayout();
		// layoutChildren runs after the layout manager, so the positions it sets are not
		// overwritten.
		layoutChildren();
	}

	protected void layoutChildren() {
	}

	public int getExtraWidth() {
		return 0;
	}

	public int getExtraHeight() {
		return 0;
	}

	public void onHorizontalScroll(int value) {
	}

	public void onVerticalScroll(int value) {
	}
}
