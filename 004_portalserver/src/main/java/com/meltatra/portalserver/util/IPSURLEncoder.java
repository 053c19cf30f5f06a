package com.meltatra.portalserver.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

/**
 * The IPSURLEncoder class allows for operation similar to java.net.URLEncoder
 * with the addition of allowing the programmer to define the escape character
 * used in encoding.
 * 
 */
public class IPSURLEncoder {
	static BitSet dontNeedEncoding;

	/**
	 * forDigit gives lowercase hex; subtracting this makes "c3" into "C3".
	 */
	static final int caseDiff = ('a' - 'A');

	static {
		// Characters at or above 256 are never set, so get() is false for them and they are always
		// encoded.
		dontNeedEncoding = new BitSet(256);
		int i;
		for (i = 'a'; i <= 'z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = 'A'; i <= 'Z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = '0'; i <= '9'; i++) {
			dontNeedEncoding.set(i);
		}
		// Space is kept out of escaping here and turned into '+' in encode().
		dontNeedEncoding.set(' '); // encoding a space to a + is done in
		// the encode() method
		dontNeedEncoding.set('-');
		dontNeedEncoding.set('_');
		dontNeedEncoding.set('.');
		dontNeedEncoding.set('*');
	}

	private IPSURLEncoder() {
	}

	/**
	 * Translates a string into x-www-form-urlencoded format. This method
	 * performs encoding based upon the following rules:
	 * <ul>
	 * <li> The alphanumeric characters &quot;<code>a</code>&quot; through
	 * &quot;<code>z</code>&quot;, &quot;<code>A</code>&quot; through
	 * &quot;<code>Z</code>&quot; and &quot;<code>0</code>&quot; through
	 * &quot;<code>9</code>&quot; remain the same.
	 * <li> The special characters &quot;<code>.</code>&quot;,
	 * &quot;<code>-</code>&quot;, &quot;<code>*</code>&quot;, and
	 * &quot;<code>_</code>&quot; remain the same.
	 * <li> The space character &quot; <code>&nbsp;</code>&quot; is converted
	 * into a plus sign &quot;<code>+</code>&quot;.
	 * <li> All other characters are unsafe and are first converted into one or
	 * more bytes using the given encoding scheme. Then each byte is represented
	 * by the 3-character string of the escape character followed by
	 * <i>xy</i>, where <i>xy</i> is the two-digit hexadecimal representation
	 * of the byte. If the encoding is not supported, the default encoding of
	 * the platform is used.
	 * </ul>
	 * 
	 * <p>
	 * For example using UTF-8 as the encoding scheme and '%' as the escape
	 * character the string &quot;The string &#252;@foo-bar&quot; would get
	 * converted to &quot;The+string+%C3%BC%40foo-bar&quot; because in UTF-8
	 * the character &#252; is encoded as two bytes C3 (hex) and BC (hex), and
	 * the character @ is encoded as one byte 40 (hex).
	 * 
	 * @param s
	 *            <code>String</code> to be translated.
	 * @param enc
	 *            The name of a supported character encoding.
	 * @param escChar
	 *            the escape character used in the encoding
	 * @return the translated <code>String</code>.
	 */
	public static String encode(String s, String enc, char escChar) {
		// Only the buffer's starting size; ByteArrayOutputStream grows for longer byte sequences.
		int maxBytesPerChar = 10;
		StringBuffer out = new StringBuffer(s.length());
		ByteArrayOutputStream buf = new ByteArrayOutputStream(maxBytesPerChar);
		OutputStreamWriter writer = null;
		try {
			// An unknown encoding name falls back to the platform default instead of failing.
			writer = new OutputStreamWriter(buf, enc);
		} catch (UnsupportedEncodingException e) {
			// Use default encoding
			writer = new OutputStreamWriter(buf);
		}

		for (int i = 0; i < s.length(); i++) {
			int c = (int) s.charAt(i);
			if (dontNeedEncoding.get(c)) {
				if (c == ' ') {
					c = '+';
				}
				out.append((char) c);
			} else {
				// convert to external encoding before hex conversion
				try {
					// Each char is written on its own and flushed, so the buffer holds exactly
					// that char's bytes.
					writer.write(c);
					writer.flush();
				} catch (IOException e) {
					// On a write failure the character is dropped from the output.
					buf.reset();
					continue;
				}
				byte[] ba = buf.toByteArray();
				for (int j = 0; j < ba.length; j++) {
					out.append(escChar);
					// The high nibble comes first. For byte 0x40 with '%' this gives "%40".
					char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
					if (Character.isLetter(ch)) {
						ch -= caseDiff;
					}
					out.append(ch);
					ch = Character.forDigit(ba[j] & 0xF, 16);
					if (Character.isLetter(ch)) {
						ch -= caseDiff;
					}
					out.append(ch);
				}
				// Reset so the next character's bytes do not include this one's.
				buf.reset();
			}
		}
		return out.toString();
	}
}
