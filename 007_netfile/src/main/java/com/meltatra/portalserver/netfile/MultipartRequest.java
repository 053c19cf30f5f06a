package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.util.Debug;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletRequest;

/**
 * Parses a multipart/form-data request during construction. File parts are written into the save
 * directory and recorded in files under their form field name. Other parts are stored in
 * parameters as strings.
 */
public class MultipartRequest {

    // Static variables
    private static final String sccsID = "@(#)MultipartRequest.java\t1.4 00/02/02 Sun Microsystems, Inc.";
    private static Debug debug = null;

    // Member variables
    private ServletRequest req;
    private File dir;
    private int maxSize;
    private Hashtable parameters = new Hashtable();
    private Hashtable files = new Hashtable();

    // Constants
    private static final int DEFAULT_MAX_POST_SIZE = 1024 * 1024; // 1MB

    public MultipartRequest(ServletRequest request, String saveDirectory) throws IOException {
        this(request, saveDirectory, DEFAULT_MAX_POST_SIZE);
    }

    /**
     * All arguments are checked before any input is read. The whole body is consumed by
     * readRequest before the constructor returns, so any parse failure surfaces as an IOException
     * from construction.
     */
    public MultipartRequest(ServletRequest req, String saveDirectory, int maxSize) throws IOException {
        // The debug instance is static; it is created by the first construction and shared by all
        // later instances.
        if(debug == null) {
            debug = new Debug("iwtNetFile");
            debug.setDebug();
        }
        if (req == null) {
            throw new IllegalArgumentException("request cannot be null");
        }
        if (saveDirectory == null) {
            throw new IllegalArgumentException("saveDirectory cannot be null");
        }
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxPostSize must be positive");
        }

        this.req = req;
        this.dir = new File(saveDirectory);
        this.maxSize = maxSize;

        // Check saveDirectory is truly a directory
        if (!dir.isDirectory())
            throw new IllegalArgumentException("Not a directory: " + saveDirectory);

        // Check saveDirectory is writable
        if (!dir.canWrite())
            throw new IllegalArgumentException("Not writable: " + saveDirectory);

        // Parse the incoming multipart, storing files and retrieving parameters
        readRequest();
    }

    // Extracts and returns the boundry token from a line.
    private String extractBoundary(String line) {
        int index = line.indexOf("boundary=");
        if (index == -1) {
            return null;
        }
        // "boundary=" is 9 characters long, and the parts use the token with a leading "--". For
        // example, "multipart/form-data; boundary=xyz" gives "--xyz".
        String boundary = line.substring(index + 9); // 9 for "boundary="
        return "--" + boundary; // start boundaries always have "--"
                                // should check that boundary is > 1 chars
    }

    // Extracts and returns the content type from a line, or returns null
    // if the line was empty.  Throws an IOException if the line is malformed.
    private String extractContentType(String line) throws IOException {
        // Returns null for an empty line, meaning the part had no content type line. The type is
        // the lowercased text after the first space, so "Content-Type: image/GIF" yields
        // "image/gif".
        String contentType = null;
        String origline = line;
        line = line.toLowerCase();

        if (line.startsWith("content-type")) {
            // Get the content type, if any
            int start = line.indexOf(" ");
            if (start == -1)
                throw new IOException("Content type corrupt: " + origline);
            contentType = line.substring(start + 1);
        } else if (line.length() != 0) { // no content type, so should be empty
            throw new IOException("Malformed line after disposition: " + origline);
        }
        return contentType;
    }

    // Extracts and returns disposition info from a line, as a String array
    // with elements: disposition name, parameter name, filename.  Throws an
    // IOException if the line is malformed.
    private String[] extractDispositionInfo(String line) throws IOException {
        // Return the line's data as an array: disposition, name, filename
        String[] retval = new String[3];
        // Convert the line to a lowercase string.
        // Keep the original line for error messages and for variable names.
        String origline = line;
        // Searches run on the lowercased copy. The name and filename are cut from origline at the
        // same offsets, so their case is kept.
        line = origline.toLowerCase();

        // Get the content disposition, should be "form-data"
        int start = line.indexOf("content-disposition: ");
        int end = line.indexOf(";");
        debug.message("origline : " + origline);
        debug.message("line : " + line);
        debug.message("start : " + start);
        debug.message("end : " + end);

        if (start == -1 || end == -1)
            throw new IOException("Content disposition corrupt: " + origline);
        // 21 is the length of "content-disposition: ", so disposition is the text up to the first
        // semicolon, e.g. "form-data".
        String disposition = line.substring(start + 21, end);
        if (!disposition.equals("form-data"))
            throw new IOException("Invalid content disposition: " + disposition);

        // Get the field name
        start = line.indexOf("name=\"", end); // start at the semicolon
        end = line.indexOf("\"", start + 7); // skip name=\"
        debug.message("ORIGline : " + origline);
        debug.message("LINE : " + line);
        debug.message("STARt : " + start);
        debug.message("END : " + end);
        if (start == -1 || end == -1)
            throw new IOException("Content disposition corrupt: " + origline);
        String name = origline.substring(start + 6, end);

        // Get the filename, if given
        String filename = null;
        // The search starts two characters past the closing quote of the name, which skips the
        // quote and the following ';'.
        start = line.indexOf("filename=\"", end + 2); // start after name
        end = line.indexOf("\"", start + 10); // skip filename=\"
        if (start != -1 && end != -1) { // note the !=
            filename = origline.substring(start + 10, end);
            // The filename may contain a full path.  Cut to just the filename.
            int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
            if (slash > -1) {
                filename = filename.substring(slash + 1); // past last slash
            }
            // A filename attribute that is present but empty becomes "unknown". readNextPart
            // records such parts with all fields null.
            if (filename.equals("")) filename = "unknown"; // sanity check
        }

        // Return a String array: disposition, name, filename
        retval[0] = disposition;
        retval[1] = name;
        retval[2] = filename;
        return retval;
    }

    /**
     * Returns null when nothing was uploaded under name, because the failed lookup raises an
     * exception that is caught here. getFile and getFilesystemName behave the same way.
     */
    public String getContentType(String name) {
        try {
            return ((UploadedFile) files.get(name)).getContentType();
        } catch (Exception e) {
            return null;
        }
    }

    public File getFile(String name) {
        try {
            return ((UploadedFile) files.get(name)).getFile();
        } catch (Exception e) {
            return null;
        }
    }

    // Returns the names of all the uploaded files as an Enumeration of Strings.
    // It returns an empty Enumeration if there are no uploaded files.  Each file
    // name is the name specified by the form, not by the user.
    public Enumeration getFileNames() {
        return files.keys();
    }

    public String getFilesystemName(String name) {
        try {
            return ((UploadedFile) files.get(name)).getFilesystemName();
        } catch (Exception e) {
            return null;
        }
    }
     // Returns the value of the named parameter as a String, or null if
    // the parameter was not in the query or is empty.
    public String getParameter(String name) {
        try {
            // An absent name and an empty value both give null.
            String param = (String)parameters.get(name);
            if(param.equals("")){
                return null;
            }else{
                return param;
            }
        } catch (Exception e) {
            return null;
        }
    }

    // Returns an Enumeration of Strings containing the names
    // of the query's parameters.  The enumeration will be empty
    // if there are no parameters.
    public Enumeration getParameterNames() {
        return parameters.keys();
    }

    // Saves an uploaded file.
    protected void readAndSaveFile(MultipartInputStreamHandler in, String boundary, String filesystemName) throws IOException {
        // Directory parts were stripped from the filename, so the file lands directly in dir. An
        // existing file with the same name is overwritten.
        File f = new File(dir + File.separator + filesystemName);
        FileOutputStream fos = new FileOutputStream(f);
        BufferedOutputStream out = new BufferedOutputStream(fos, 8 * 1024); // 8K
        byte[] buf = new byte[100 * 1024]; // 100K
        int len;
        boolean rnflag = false;
        while ((len = in.readLine(buf, 0, buf.length)) != -1) {
            // Check for the boundary string.  For efficiency, check the
            // raw bytes before converting to a string.
            if (len > 2 && buf[0] == '-' && buf[1] == '-') {
                // ISO-8859-1 maps each byte to one char, so the prefix comparison is byte-exact.
                if (new String(buf, 0, len, "ISO-8859-1").startsWith(boundary)) {
                    break;
                }
            }

            // Are carrage returns lurking in the buffer?
            if (rnflag) {
                // Yes.  Write out the sitting \r\n and continue
                out.write('\r');
                out.write('\n');
                rnflag = false;
            }
            // Does the buffer end with \r\n?
            if (len >= 2 && buf[len - 2] == '\r' && buf[len - 1] == '\n') {
                // Hide the \r\n for now and write the newline next time
                out.write(buf, 0, len - 2);
                // The \r\n before a boundary belongs to the delimiter, not to the file. Each
                // line's trailing \r\n is therefore held back and written only when another
                // content line follows. For example, "a\r\nb\r\n" followed by the boundary saves
                // "a\r\nb".
                rnflag = true;
            } else {
                // Must not end with \r\n, so just write the buffer
                out.write(buf, 0, len);
            }
        }
        // We omit the rnflag, which removes the final trailing \r\n
        out.flush();
        // Closing the buffered stream also closes fos, so the next close has no further effect.
        out.close();
        fos.close();
    }

    /**
     * Returns true when the input ends, which stops the loop in readRequest. Returns false after
     * one part has been stored.
     */
    protected boolean readNextPart(MultipartInputStreamHandler in, String boundary) throws IOException {
        // Read the content disposition line, which will always be there
        String line = in.readLine();

        if (line == null)
            return true;

        String[]  dispInfo = extractDispositionInfo(line);

        String disposition = dispInfo[0];
        String name = dispInfo[1];
        String filename = dispInfo[2];
        String contentType = null;

        // Read the content type line. If comming from Sun's Duke uploader, the lines look like:
        //  Content-Disposition: form-data; name="file1"; filename="click.wav"
        //  Content-Type: audio/x-wav
        line = in.readLine();
        if (line == null)
            return true;
        // With no content type line, the line just read was the blank separator, so no further
        // line is consumed and the default type applies.
        contentType = extractContentType(line);			
        if (contentType != null) {
            // Eat the next line which should be blank
            line = in.readLine();
            if (line == null || line.length() > 0) {
                throw new IOException("Malformed line after content type: " + line);
            }
        } else {
            contentType = "application/octet-stream";
        }

        // Now, finally, we read the content (end after reading the boundary)
        String value;
        // A part is a file only when its disposition carries filename=. A repeated field name
        // replaces the earlier entry.
        if (filename == null) {
            // This is a parameter, add it to the parameters
            value = readParameter(in, boundary);

            parameters.put(name, value);
        } else {
            // This is a file
            readAndSaveFile(in, boundary, filename);
            // The data is still written to a file named "unknown" in dir, but the entry is
            // recorded with null fields.
            if (filename.equals("unknown")) {
                files.put(name, new UploadedFile(null, null, null));
            } else {
                files.put(name, new UploadedFile(dir.toString(), filename, contentType));
            }
        }
        return false;
    }

    // Reads a parameter value up to the next boundary.
    // Returns null if the value is empty.
    protected String readParameter(MultipartInputStreamHandler in, String boundary) throws IOException {
        // Lines are joined with \r\n and the final pair is removed, so lines "a" and "b" give
        // "a\r\nb".
        StringBuffer sbuf = new StringBuffer();
        String line;

        while ((line = in.readLine()) != null) {
            if (line.startsWith(boundary))
                break;
            // Add the line to the string buffer
            sbuf.append(line + "\r\n");
        }
        if (sbuf.length() == 0)
            return null; // no parameters specified
        // Cut off the final \r\n before returning
        sbuf.setLength(sbuf.length() - 2);
        return sbuf.toString();
    }
   // Reads and parses the request, saving uploaded files to their destination
    // and storing parameters into the parameters hashtable.
    protected void readRequest() throws IOException {
        // Check the content type to make sure it's "multipart/form-data"
        String type = req.getContentType();
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data"))
            throw new IOException("Posted content type isn't multipart/form-data");
        // Check the content length to prevent denial of service attacks
        int length = req.getContentLength();
        // The declared length is checked before any of the body is read.
        if (length > maxSize) {
            throw new IOException("Posted content length of " + length + " exceeds limit of " + maxSize);
        }
        // Determine the boundary separation token and get an input stream
        String boundary = extractBoundary(type);
        if (boundary == null)
            throw new IOException("Separation boundary was not specified");

        MultipartInputStreamHandler in = new MultipartInputStreamHandler(req.getInputStream(), boundary, length);

        // Read the first line, which should be the first boundary
        String line = in.readLine();
        if (line == null)
            throw new IOException("Corrupt form data: premature ending");

        // Verify the boundary
        if (!line.startsWith(boundary)) throw new IOException("Corrupt form data: no leading boundary");

        // Read the blocks for each part
        boolean done = false;
        // Parts are read until readNextPart reports the end of input.
        while (!done) {
            done = readNextPart(in, boundary);
        }
    }
}
