package com.meltatra.portalserver.auth.service;

import com.meltatra.portalserver.util.UnicodeInputStreamReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Copies a template to a writer, replacing every literal occurrence of each
 * defined key by its value.
 */
public class StreamSubstituter {
    /**
     * Keys and values are literal text, not patterns.
     */
    private Hashtable defs = new Hashtable();

    public StreamSubstituter() {
    }

    public void define(String key, String value) {
	defs.put(key, value);
    }

    public void filter(File template, PrintWriter out) throws IOException {
	// The whole template is read into memory before any output.
	StringBuffer buf = new StringBuffer();
	Reader in = new UnicodeInputStreamReader(new FileInputStream(template));
	try {
	    char[] c = new char[4096];
	    int n;
	    while ((n = in.read(c)) != -1) {
		buf.append(c, 0, n);
	    }
	} finally {
	    in.close();
	}
	// one pass, so a value put in is never searched again
	String text = buf.toString();
	for (int i = 0; i < text.length(); i++) {
	    String hit = null;
	    for (Enumeration e = defs.keys(); e.hasMoreElements();) {
		String key = (String) e.nextElement();
		// If several keys match here, the last one enumerated is used.
		if (text.startsWith(key, i)) {
		    hit = key;
		}
	    }
	    if (hit == null) {
		out.print(text.charAt(i));
	    } else {
		out.print((String) defs.get(hit));
		// Minus one because the loop adds one: a 3-character key at 5 moves i to 7, and the next
		// look is at 8.
		i += hit.length() - 1;
	    }
	}
	// Flushed, not closed; the caller owns the writer.
	out.flush();
    }
}
