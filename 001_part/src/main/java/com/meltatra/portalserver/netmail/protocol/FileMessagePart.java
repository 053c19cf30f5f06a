/*
 * Turns a local file into an attachment: it keeps the absolute path and the file name, guesses the
 * MIME type from the name, and reads the whole file into content, looping because a single read
 * may return fewer bytes than asked.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;

/** A local file attached to a new message. */
public class FileMessagePart extends MessagePart {
    public String absPath;
    public String filename;

    public FileMessagePart(File f) throws IOException {
        absPath = f.getAbsolutePath();
        filename = f.getName();
        MIMEType = URLConnection.guessContentTypeFromName(filename);
        content = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        try {
            int n = 0, k;
            while (n < content.length && (k = in.read(content, n, content.length - n)) > 0)
                n += k;
        } finally {
            in.close();
        }
    }
}
