import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;

/**
 *  A bordered component that shows the text supplied to it, wrapped into
 *  lines.
 */
class TextCanvas extends Canvas
{
	String text = "";
	FontMetrics metrics;
	Font font = new Font("Dialog", Font.PLAIN, 12);

	/**
	 *  Get the minimum size of this text canvas item, which is its
	 *  preferred size.
	 */
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	/**
	 *  Draw the message box contents into the window.
	 */
	public void paint(Graphics g)
	{
		if( metrics == null )
		{
			return;
		}

		// Put the text in.
		StringTokenizer lines = new StringTokenizer(text, "\n");
		// Baseline of the first line, three pixels under the top border.
		int height = metrics.getMaxAscent() + 3;
		int dh = metrics.getHeight();
		// longest is computed but not read after the loop.
		String longest = "";

		while( lines.hasMoreTokens() )
		{
			String line = lines.nextToken();

			// Find the longest
			if( longest.length() == 0 )
			{
				longest = line;
			}
			else if( (line.length() > longest.length()) )
			{
				longest = line;
			}
			// Lines start 8 pixels in from the border; empty lines are dropped by the tokenizer.
			g.drawString(line, 8, height);
			height += dh;
		}

		// Draw the border
		Dimension size = getSize();

		g.drawRect(0, 0, size.width - 1, size.height - 1);
	}

	/**
	 *  Get the preferred size of this text canvas item, computed from the
	 *  lines of its text.
	 */
	public Dimension getPreferredSize()
	{
		if( metrics == null )
		{
			return new Dimension(0, 0);
		}

		// lines is a string tokenizer which splits up all the string text
		// using the newline as the delimiter.
		StringTokenizer lines = new StringTokenizer(text, "\n");
		int maxWidth = 0;
		int maxHeight = metrics.getMaxAscent();
		int lineHeight = metrics.getHeight();

		while( lines.hasMoreTokens() )
		{
			String line = lines.nextToken();

			// Each width includes 10 pixels of side space, and the final 6 more allow for the
			// border.
			maxWidth = Math.max(maxWidth, metrics.stringWidth(line) + 10);
			maxHeight += lineHeight;
		}

		return new Dimension(maxWidth + 6, maxHeight + 6);
	}

	/**
	 *  Creates a new text canvas box.
	 */
	TextCanvas(String text)
	{
		setFont(font);
		metrics = getFontMetrics(font);
		// Text is rewrapped at 76 before measuring, so sizes reflect the wrapped lines.
		this.text = new TextWrapper(text, 76).toString();
	}
}
