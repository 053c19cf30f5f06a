/*
 * Single-line, scrollable text field that sets its own width to fit its text, up to a maximum
 * width. updateLayout resizes the field before the inherited layout runs. ensureCaretVisible
 * scrolls one font height at a time to keep the caret line in view.
 */
import java.awt.FontMetrics;
import java.awt.Insets;

public class ResizingTextField extends EditableTextArea {
	public int padding = 15;
	protected int maxWidth = 100; // Default maximum width

	public ResizingTextField(String name) {
		super(name);
		maxWidth=100;
		
		setScrollable(true);

		setMultiLine(false);

		setMargins(new Insets(0, 0,
				0, 0));
	}

	public ResizingTextField() {
		this("");
	}

	public void setMaxWidth(int w) {
		maxWidth = w;
	}	
	
	protected void ensureCaretVisible() {
		int y = 0;
		int h = 0;

		// y sums the line heights through the caret line; h becomes that total minus scrollOffset
		// once the total passes the offset, and otherwise stays 0.
		for (int i = 0; i <= caret.y; i++) {
			if ((y += ((ListCell) lines.elementAt(i)).getLineHeight()) > scrollOffset)
				h = y - scrollOffset;
		}
		ListCell c = (ListCell) lines.elementAt(caret.y);
		int s = h - c.getLineHeight() +
				c.getOrigin().y;
		// space taken by the caret, depending on its style
		int caret = 2;

		// Border type 0 reserves no caret space, type 3 reserves one pixel, and any other type
		// reserves two.
		if (borderType == 0)
			caret = 0;
		else if (borderType == 3)
			caret = 1;
		if (s + margins.top +
				margins.bottom +
				2 * (caret) > getSize().height) {
			// Scroll down
			scrollOffset += c.getMetrics().getHeight();
		} else if (s < 0 && scrollOffset > 0) {
			// Scroll up
			scrollOffset -=
					c.getMetrics().getHeight();
		}
	}
	public void resizeToText() {
		String s = getText();
		FontMetrics fm = getFontMetrics(getFont() != null ? getFont() : defaultFont);
		int idealSize = fm.stringWidth(s);
		int goodSize;

		// Example: text 120 px wide with padding 15 and maxWidth 100 gives 135 > 100, so the width
		// is 100 and scrolling is on. Text 40 px wide gives 55 with scrolling off. A maxWidth of 0
		// or less means no cap.
		if (maxWidth >0 && idealSize + padding > maxWidth) {
			goodSize = maxWidth;
						setScrollable(true);
		}
		else {
						setScrollable(false);
			goodSize = idealSize + padding;
		}
		// Only the width changes; x, y and height are kept, and an unchanged width skips
		// setBounds.
		if (getBounds().width != goodSize) {
		     setBounds(getBounds().x, getBounds().y, goodSize, getBounds().height);
		}
	}

	public void updateLayout() {
		resizeToText();
		super.updateLayout();
	}

}
