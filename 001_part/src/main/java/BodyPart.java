import java.io.PrintWriter;

/**
 * Body part of a message.
 */
class BodyPart extends ContentPart
{
	public String getContentType()
	{
		return contentType;
	}

	public void writeTo(PrintWriter w)
	{
		w.print(content);
	}

	String content;
	String contentType = "text/plain";

	/**
	 *  Build the "text/html" or "text/plain" body from the given
	 *  view window.
	 *
	 *  @param  mvf The message view frame to capture the contents of.
	 */
	BodyPart(MessageViewFrame mvf)
	{
		// Obtain all the text the user entered.
		content = new StringBuffer(String.valueOf(mvf.buildHeader())).append(mvf.getBodyText()).toString();

		// The header from buildHeader is escaped along with the body when sending HTML.
		if( mvf.bodyCheckbox.getState() )
		{
			// Send the text as HTML.
			content = escapeToHtml(content);
			contentType = "text/html";
		}

		// Register this part under its path.
		mvf.app.registerView(getPath(), this);
	}

	String getLocation()
	{
		return getPath();
	}

	String getPath()
	{
		// Path comes from the identity hash, so two parts could in theory share one path.
		return "/" + hashCode();
	}

	/**
	 * Convert text to the HTML version of it.
	 * Replaces, in this order
	 *	<  -> &lt;
	 *	>  -> &gt;
	 *	\r\n\r\n, \n\n, \r\r -> \n<P>\n
	 *	\r\n, \r, \n -> <BR>\n
	 * and wraps the result in TT tags.
	 */
	private String escapeToHtml(String iText)
	{
		// Order matters: angle brackets go first so the added tags are not escaped, and paired
		// breaks go before single ones so a blank line becomes a paragraph.
		String[] replaceThese =
		{
			"<", ">", "\r\n\r\n", "\n\n", "\r\r", "\r\n", "\r", "\n"
		};
		String[] withThese =
		{
			"&lt;", "&gt;", "\n<P>\n", "\n<P>\n", "\n<P>\n", "<BR>\n", "<BR>\n", "<BR>\n"
		};
		String retval = new String(iText);

		for( int i = 0; i < replaceThese.length; i++ )
		{
			int lastIndex = 0;
			int index = 0;
			StringBuffer newBuf = new StringBuffer(0);
			int lengthOfPattern = replaceThese[i].length();

			while( (index = retval.indexOf(replaceThese[i], lastIndex)) >= 0 )
			{
				newBuf.append(retval.substring(lastIndex, index) + withThese[i]);
				lastIndex = index + lengthOfPattern;
			}

			// With no match the buffer stays empty and retval is kept as is.
			if( newBuf.length() > 0 )
			{
				newBuf.append(retval.substring(lastIndex, retval.length()));
				retval = new String(newBuf.toString());
			}
		}

		retval = "\n<TT>\n" + retval + "\n</TT>\n";

		return retval;
	}
}
