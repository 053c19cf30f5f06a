package com.meltatra.portalserver.netfile;

import java.io.IOException;

import javax.servlet.ServletInputStream;

// Reads the lines of a multipart body, and no more than the body's length.
class MultipartInputStreamHandler {

    ServletInputStream in;
    String boundary;
    /**
     * The body's length; reads are clamped to it so they never go past the body.
     */
    int totalExpected;
    int totalRead = 0;
    byte[] buf = new byte[8 * 1024];

    public MultipartInputStreamHandler(ServletInputStream in, String boundary, int totalExpected) {
        this.in = in;
        this.boundary = boundary;
        this.totalExpected = totalExpected;
    }

    // Reads the next line as ISO-8859-1 without its CRLF; null at the end of the body.
    public String readLine() throws IOException {
        StringBuffer sbuf = new StringBuffer();
        int result;
        do {
            result = this.readLine(buf, 0, buf.length);
            if (result != -1) {
                sbuf.append(new String(buf, 0, result, "ISO-8859-1"));
            }
        } while (result == buf.length);  // a line longer than the buffer
        // Nothing read means the body is used up; a blank line "\r\n" is not empty and yields "".
        if (sbuf.length() == 0) {
            return null;
        }
        int len = sbuf.length();
        // Strips CRLF, or a lone LF: "ab\r\n" gives "ab", "ab\n" gives "ab".
        if (len >= 2 && sbuf.charAt(len - 2) == '\r') {
            sbuf.setLength(len - 2);
        } else if (len >= 1 && sbuf.charAt(len - 1) == '\n') {
            sbuf.setLength(len - 1);
        }
        return sbuf.toString();
    }

    // Reads the raw bytes of the next line, its CRLF included; -1 at the end of the body.
    public int readLine(byte b[], int off, int len) throws IOException {
        if (totalRead >= totalExpected) {
            return -1;
        }
        // Example: 100 expected and 95 read clamp a length of 8192 to 5.
        if (len > (totalExpected - totalRead)) {
            len = totalExpected - totalRead;
        }
        int result = in.readLine(b, off, len);
        // -1 and 0 leave the count unchanged.
        if (result > 0) {
            totalRead += result;
        }
        return result;
    }
}
