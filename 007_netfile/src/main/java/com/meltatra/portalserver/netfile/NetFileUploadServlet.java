package com.meltatra.portalserver.netfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The file applet's upload: one multipart request per chunk of about 1 MiB. Each chunk is
 * appended to tmpfilename in the temp folder; the last one stores the file as DestFilename in
 * the folder that VMS and dir name on the machine.
 */
public class NetFileUploadServlet extends HttpServlet {

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        res.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = res.getWriter();
        // Each request gets its own part folder, so concurrent chunks never share one. File.delete
        // at the end removes it only if it is empty, which is why the part is deleted after
        // copying.
        File partDir = Files.createTempDirectory(NetFileServlet.tempDir().toPath(), "part").toFile();
        try {
            // The 2 MiB cap leaves room for a chunk of about 1 MiB plus the form fields.
            MultipartRequest mr = new MultipartRequest(req, partDir.getPath(), 2 * 1024 * 1024);
            ChunkRequest chunk = new ChunkRequest(req, mr);
            File dir = NetFileServlet.getDir(chunk);
            // getName keeps only the last path element, so the append file always sits in the temp
            // folder: "../x/demo42" becomes "demo42".
            File tmp = new File(NetFileServlet.tempDir(), new File(mr.getParameter("tmpfilename")).getName());
            File part = mr.getFile("field1");
            // Packet 0 starts a new file, dropping anything left under the same tmpfilename. If
            // packetNumber is missing, the NPE comes back as an ERROR line.
            if (mr.getParameter("packetNumber").equals("0")) {
                tmp.delete();
            }
            if (part != null) {
                // Appends, so chunks must arrive in packet order; a repeated chunk is appended
                // twice.
                NetFileServlet.copy(new FileInputStream(part), new FileOutputStream(tmp, true));
                part.delete();
            }
            if ("true".equals(mr.getParameter("isLastPacket"))) {
                File dest = new File(dir, NetFileServlet.name(mr.getParameter("DestFilename")));
                // Makes sure a file exists to rename even when no chunk carried data, so an empty
                // upload still ends as an empty file.
                tmp.createNewFile();
                if (!tmp.renameTo(dest)) {
                    throw new IOException(dest.getName());
                }
                out.println(dest.getName());
            } else {
                out.println("OK");
            }
        } catch (Exception e) {
            // Failures are answered as an "ERROR:" text line with status 200, not as an HTTP
            // error.
            out.println("ERROR:" + e.getMessage());
        }
        partDir.delete();
        out.close();
    }

    /** The request, with its parameters read from the multipart body. */
    static class ChunkRequest extends javax.servlet.http.HttpServletRequestWrapper {
        MultipartRequest mr;

        ChunkRequest(HttpServletRequest req, MultipartRequest mr) {
            super(req);
            this.mr = mr;
        }

        public String getParameter(String name) {
            return mr.getParameter(name);
        }
    }
}
