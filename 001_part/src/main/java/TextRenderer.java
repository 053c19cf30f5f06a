import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 *  A utility class for drawing text into a rectangle, on one line, truncated
 *  with "..." or word-wrapped.<p>
 *
 *  Style bits: 1 left, 2 center, 4 right (the low three bits), 0x400
 *  truncated, 0x800 wrapped.
 */
public class TextRenderer
{
	/**
	 *  Draw word-wrapped text.<p>
	 *
	 *  Lines are wrapped as necessary and drawn within the given rectangle using
	 *  the given graphics context. Lines longer than the width of the rectangle
	 *  will always get wrapped.<p>
	 *
	 *  Drawing stops once the lines reach the bottom of the given rectangle.<p>
	 */
	static public final void drawWrapped(Graphics g, String text, Rectangle r, int justify, FontMetrics metrics, boolean doUnderline)
	{
		// Lines are stacked from the rectangle top; lineCount picks each baseline, drawn tracks
		// pixels used so drawing stops at r.height.
		int lineCount = 1;
		int charIndex = 0;
		int drawn = 0;

		// Only wrap if the visible width is less than the width
		// of the string or the string contains newline or return
		// characters.
		if( (metrics.stringWidth(text) <= r.width) && (text.indexOf('\n') == -1) && (text.indexOf('\r') == -1) )
		{
			// Single-line case draws at the top baseline; the minus one lifts the baseline a pixel
			// so the underline at baseline plus one stays inside the cell.
			drawAligned(g, text, r, justify & 7, metrics, (r.y + metrics.getAscent()) - 1, doUnderline);
			return;
		}

		// The height test runs before each line, so the last line drawn may extend past the bottom
		// of the rectangle.
		while( (charIndex < text.length()) && (drawn < r.height) )
		{
			int nextCharIndex = findLineEnd(metrics, text, charIndex, r.width);

			// findLineEnd returns start unchanged only when start is at or past the end, so no
			// progress is possible.
			if( nextCharIndex == charIndex )
			{
				break;	// This would cause hangs.
			}

			String line = null;

			// A line ending in a newline keeps that character in the index range; it is dropped
			// from the drawn text but still counted as consumed.
			if( (text.charAt(nextCharIndex - 1) == '\n') || (text.charAt(nextCharIndex - 1) == '\r') )
			{
				line = text.substring(charIndex, nextCharIndex - 1);
			}
			else
			{
				line = text.substring(charIndex, nextCharIndex);
			}

			// Baseline for line n is r.y + ascent + height*(n-1) - 1; with ascent 10 and height 13
			// the third line sits at r.y + 35.
			drawAligned(g, line, r, justify, metrics, ((r.y + metrics.getAscent()) + (metrics.getHeight() * (lineCount - 1))) - 1, doUnderline);
			drawn += metrics.getHeight();

			// If the character at the next line is a space then get rid of it.
			if( (nextCharIndex < text.length()) && (text.charAt(nextCharIndex) == ' ') )
			{
				// Only one leading space is eaten, the one that findLineEnd broke before; further
				// spaces stay at the start of the next line.
				nextCharIndex++;
			}

			charIndex = nextCharIndex;
			lineCount++;
		}
	}

	/**
	 *  Compute the number of lines necessary to display a string.<p>
	 *
	 *  @param  metrics The font metrics for the font being counted.
	 *  @param  text The string being measured.
	 *  @param  width the width the string must fit into, in pixels.
	 *  @return the number of lines necessary to fit it into the given width.
	 */
	static final int countLines(FontMetrics metrics, String text, int width)
	{
		int charIndex = 0;
		int lineCount = 0;

		// A zero or negative width could never fit any character, so one line is reported instead
		// of looping through the text.
		if( width <= 0 )
		{
			return 1;
		}

		// Only wrap if the visible width is less than the width
		// of the string or the string contains newline or return
		// characters.
		if( (metrics.stringWidth(text) <= width) && (text.indexOf('\n') == -1) && (text.indexOf('\r') == -1) )
		{
			return 1;
		}

		// Mirrors the loop in drawWrapped without drawing, so its count matches what drawWrapped
		// lays out given enough height.
		while( charIndex < text.length() )
		{
			int nextCharIndex = findLineEnd(metrics, text, charIndex, width);

			if( nextCharIndex == charIndex )
			{
				break;	// This would cause hangs.
			}

			String line = null;

			if( (text.charAt(nextCharIndex - 1) == '\n') || (text.charAt(nextCharIndex - 1) == '\r') )
			{
				line = text.substring(charIndex, nextCharIndex - 1);
			}
			else
			{
				line = text.substring(charIndex, nextCharIndex);
			}

			// If the character at the next line is a space then get rid of it.
			if( (nextCharIndex < text.length()) && (text.charAt(nextCharIndex) == ' ') )
			{
				nextCharIndex++;
			}

			charIndex = nextCharIndex;
			lineCount++;
		}

		// Empty text skips the loop, yet still takes one line of room.
		return (lineCount > 0) ? lineCount : 1;
	}

	/**
	 *  Find the largest number of characters which could fit into the given
	 *  width.<p>
	 *
	 *  @param  metrics The font metrics for the font the string is rendered in.
	 *  @param  text The string to find the end of.
	 *  @param  start The index in the given string to start measuring at.
	 *  @param  width The width we are to fit the string into, in pixels.
	 *  @return The index to the end of the line.
	 */
	static final int findLineEnd(FontMetrics metrics, String text, int start, int width)
	{
		int end = start;
		int length = text.length();

		// Find the end of the line
		while( (end < length) && (text.charAt(end) != '\n') )
		{
			// Find the width of what is already there
			int width2 = metrics.stringWidth(text.substring(start, end + 1));

			// A prefix exactly as wide as the limit also stops, so a line is always narrower than
			// width unless forced below.
			if( width2 >= width )
			{
				break;
			}

			end++;
		}

		if( end < length )
		{
			if( text.charAt(end) == '\n' )
			{
				end++;
			}
			else
			{
				// Break lines on spaces.
				// This will fail if one word wouldn't fit on a line,
				// so, instead of bailing out, just let the word break
				// in the middle
				if( end == start )
				{
					// Forces at least one character per line so a single glyph wider than the
					// rectangle cannot stall the caller.
					end = start + 1;
				}

				if( end < length )
				{
					// Backs up to the last space in the fitting part; the space itself becomes the
					// first character of the next line and is skipped by the callers.
					int spaceIndex = text.substring(start, end).lastIndexOf(' ');

					if( spaceIndex >= 0 )
					{
						// A space at index 0 makes end equal start, which callers treat as the
						// stop condition.
						end = start + spaceIndex;
					}
				}
			}
		}

		return end;
	}

	/**
	 *  Draw one line of text justified into a rectangle. Left, right and
	 *  centered justifications are supported; any other value draws nothing.<p>
	 *
	 *  @param  g The graphics context to draw with.
	 *  @param  text The text to render.
	 *  @param  r The region to draw the string at.
	 *  @param  justify 1 for left, 2 for center or 4 for right.
	 *  @param  metrics The font metrics to draw the string with.
	 *  @param  textTop The baseline of the text.
	 *  @param  doUnderline true if the text should be underlined.
	 */
	static public final void drawAligned(Graphics g, String text, Rectangle r,
			int justify, FontMetrics metrics, int textTop, boolean doUnderline)
	{
		// Measured once and reused for position and underline width.
		int stringWidth = metrics.stringWidth(text);

		switch( justify )
		{
			case 1:
				// Left
				g.drawString(text, r.x, textTop);

				if( doUnderline && (stringWidth > 0) )
				{
					// The underline sits one pixel under the baseline and spans exactly the
					// measured text width.
					g.drawLine(r.x, textTop + 1, r.x + stringWidth, textTop + 1);
				}
				break;
			case 2:
				// Center
				g.drawString(text, r.x + ((r.width - stringWidth) / 2), textTop);

				if( doUnderline && (stringWidth > 0) )
				{
					g.drawLine(r.x + ((r.width - stringWidth) / 2), textTop + 1,
						(r.x + ((r.width - stringWidth) / 2)) + stringWidth,
						textTop + 1);
				}
				break;
			case 4:
				// Right
				g.drawString(text, r.x + (r.width - stringWidth), textTop);

				if( doUnderline && (stringWidth > 0) )
				{
					g.drawLine(r.x + (r.width - stringWidth), textTop + 1,
						(r.x + (r.width - stringWidth)) + stringWidth,
						textTop + 1);
				}
				break;
			default:
				break;
		}
	}

	/**
	 *  Draw truncated text.
	 *
	 *  Text is truncated as necessary and drawn within the given rectangle using
	 *  the given graphics context. A string wider than the rectangle is cut
	 *  short and gets "..." appended. Anything that fits gets drawn
	 *  entire.<p>
	 *
	 *  @param  g The graphics context to render the text with.
	 *  @param  text The text to render.
	 *  @param  r The rectangle to render the string into.
	 *  @param  justify left, right or center justification bits.
	 *  @param  metrics The FontMetrics of the font being used.
	 *  @param  top the baseline of the text being drawn.
	 *  @param  doUnderline true if underlining is to be done.
	 */
	static public final void drawTruncated(Graphics g, String text,
			Rectangle r, int justify, FontMetrics metrics, int top,
			boolean doUnderline)
	{
		if( metrics.stringWidth(text) > r.width )
		{
			int ellipsisWidth = metrics.stringWidth("...");

			if( r.width <= ellipsisWidth )
			{
				// No room for any text, so only the ellipsis is shown, even if it overflows.
				drawAligned(g, "...", r, justify & 7, metrics, top, doUnderline);
			}
			else
			{
				int start = 0;
				int end = 0;
				// Characters get the width left after reserving room for "...".
				int maxWidth = r.width - ellipsisWidth;
				int length = text.length();

				// Find the end of the line
				while( end < length )
				{
					// Find the width of what is already there
					int width2 = metrics.stringWidth(text.substring(start, end + 1));

					// Stopping at width equal to the limit keeps the kept prefix strictly
					// narrower, so prefix plus ellipsis stays inside r.
					if( width2 >= maxWidth )
					{
						break;
					}

					end++;
				}

				drawAligned(g, text.substring(start, end) + "...", r, justify & 7, metrics, top, doUnderline);
			}
		}
		else
		{
			// No modification necessary.
			drawAligned(g, text, r, justify & 7, metrics, top, doUnderline);
		}
	}

	/**
	 *  Draw text based on style.<p>
	 *
	 *  @param  g The graphics context.
	 *  @param  text The string to draw.
	 *  @param  where The region to draw the text into.
	 *  @param  justify The style of text in the cell.
	 *  @param  metrics The font metrics object to use.
	 *  @param  doUnderline true if underlining is to be done.
	 */
	static public final void drawText(Graphics g, String text, Rectangle where, int justify, FontMetrics metrics, boolean doUnderline)
	{
		// Wrapping wins over truncation when both bits are set; only the low three bits reach the
		// alignment code.
		if( (justify & 0x800) != 0 )
		{
			// Wrapped
			drawWrapped(g, text, where, justify & 7, metrics, doUnderline);
		}
		else
		{
			if( (justify & 0x400) != 0 )
			{
				// Truncated
				drawTruncated(g, text, where, justify & 7, metrics, (where.y + metrics.getAscent()) - 1, doUnderline);
			}
			else
			{
				drawAligned(g, text, where, justify & 7, metrics, (where.y + metrics.getAscent()) - 1, doUnderline);
			}
		}
	}
}
