import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds the text with every '\r' dropped and wraps it by turning spaces into '\n'. breakPositions
 * records each space that was turned, so clearWrap can restore it.
 */
class TextWrapper
{
	StringBuffer	buffer;
	Vector			breakPositions;	// position of added line breaks
										// each element is an Integer indicating where it is
	int				width;			// line width of the last wrap
	public void wrap(int lineWidth)
	{
		int	lastSpace = -1;
		int	lineLength = 0;
		width = lineWidth;

		// Earlier breaks are turned back into spaces first, so rewrapping at a new width starts
		// from the unwrapped text.
		if(breakPositions != null)
			clearWrap();
		breakPositions = new Vector();

		for(int i = 0, len = buffer.length(); i < len; i++)
		{
			if(buffer.charAt(i) == ' ')
				lastSpace = i;
			// Because lastSpace must be above 0, a space at index 0 never becomes a break, and a
			// line without a space is never split.
			if(lineLength > lineWidth && lastSpace > 0)
			{
				// Newline right now if we really need it
				if(lastSpace + 1 < len && buffer.charAt(lastSpace + 1) == '\n')
				{
					// Skip the existing newline; it starts the next line
					lineLength = 1;
					lastSpace = -1;
					i++;
					continue;
				}
				else
				{
					// This steps back to the last space and breaks there. The loop then rescans
					// from the character after it, and the '\n' check below resets the line count.
					i = lastSpace;
					buffer.setCharAt(i, '\n');
					breakPositions.addElement(new Integer(i));
				}
			}
			if(buffer.charAt(i) == '\n')
			{
				lastSpace = -1;
				lineLength = 0;
			}
			lineLength++;
		}
	}

	public void clearWrap()
	{
		if(breakPositions == null)
			return;
		Enumeration	positions = breakPositions.elements();
		while(positions.hasMoreElements())
		{
			Integer	i = (Integer)positions.nextElement();
			buffer.setCharAt(i.intValue(), ' ');
		}
		breakPositions = null;
	}

	/**
	 * Drops the quoted lines (those starting with '>') of the unwrapped text and wraps the rest
	 * again.
	 */
	public void hideQuoted()
	{
		clearWrap();
		String	text = buffer.toString();
		buffer = new StringBuffer(text.length());
		for(int start = 0, end; start < text.length(); start = end)
		{
			end = text.indexOf('\n', start);
			end = (end < 0) ? text.length() : end + 1;
			if(text.charAt(start) != '>')
				buffer.append(text.substring(start, end));
		}
		wrap(width);
	}

	/** Returns the length of the buffer. */
	public int getLength()
	{
		return buffer.length();
	}

	TextWrapper(String text, int lineWidth)
	{
		int	len = text.length();
		buffer = new StringBuffer(len);
		for(int i = 0; i < len; i++)
		{
			char	c = text.charAt(i);
			if(c == '\r')
				continue;
			buffer.append(c);
		}
		wrap(lineWidth);
	}
	
	public String toString()
	{
		return buffer.toString();
	}
	
}
