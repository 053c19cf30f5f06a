/*
 * Wraps a byte stream in a Reader whose charset is chosen lazily, on the first read, from up to
 * three leading bytes. A recognised byte order mark is dropped, and any other peeked bytes are
 * pushed back so that the InputStreamReader still sees them.
 */
package com.meltatra.portalserver.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * A Reader over an InputStream that honours a byte order mark (UTF-8,
 * UTF-16BE, UTF-16LE); without one the text is read as UTF-8.
 */
public class UnicodeInputStreamReader extends Reader {

    private PushbackInputStream in;
    private Reader reader = null;

    public UnicodeInputStreamReader(InputStream in) {
	this.in = new PushbackInputStream(in, 3);
    }

    private Reader getReader() throws IOException {
	if (reader == null) {
	    byte[] bom = new byte[3];
	    // One read may return fewer than three bytes, or -1 at the end of the stream; n then only
	    // narrows which marks can match.
	    int n = in.read(bom, 0, 3);
	    String enc = "UTF-8";
	    int skip = 0;
	    if (n == 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB
		&& (bom[2] & 0xFF) == 0xBF) {
		skip = 3;
	    } else if (n >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
		enc = "UTF-16BE";
		skip = 2;
	    } else if (n >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
		enc = "UTF-16LE";
		skip = 2;
	    }
	    if (n > skip) {
		// Pushes back the bytes that follow the mark. For example, n=3 with a UTF-16LE mark
		// unreads only the third byte.
		in.unread(bom, skip, n - skip);
	    }
	    reader = new InputStreamReader(in, enc);
	}
	return reader;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
	return getReader().read(cbuf, off, len);
    }

    public void close() throws IOException {
	in.close();
    }
}
