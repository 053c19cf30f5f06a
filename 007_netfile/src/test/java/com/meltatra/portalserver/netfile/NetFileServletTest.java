/*
 * Runs the four file servlets in Jetty on loopback, with the profiles and demo machines copied
 * into a JUnit temp folder and a GreenMail SMTP server on a free port, then calls them over HTTP
 * the way the file applet does. start points the servlets at the copies through system properties
 * before Jetty starts, and creates one active portal session for demo whose cookie every request
 * sends. All tests share that session and the copied public share, so files one test writes remain
 * for the others.
 */
package com.meltatra.portalserver.netfile;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.meltatra.portalserver.session.service.InternalSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file service as the file applet calls it: over HTTP with the portal session cookie. */
public class NetFileServletTest {

    /**
     * Static, so one folder is created for the whole class and shared by all tests.
     */
    @TempDir
    static Path data;
    static Server jetty;
    static GreenMail mail;
    static String base;
    static String cookie;
    static File share;

    @BeforeAll
    static void start() throws Exception {
        // Tests write into the copies, leaving the files under ../data unchanged.
        copy(new File("../data/profiles"), data.resolve("profiles").toFile());
        copy(new File("../data/netfile/machines"), data.resolve("machines").toFile());
        share = data.resolve("machines/fileserver/public").toFile();
        System.setProperty("ips.config", "../data/platform.properties");
        System.setProperty("ips.profile.dir", data.resolve("profiles").toString());
        System.setProperty("ips.netfile.root", data.resolve("machines").toString());
        System.setProperty("ips.netfile.tempdir", data.resolve("tmp").toString());
        // Port 0 lets GreenMail choose a free port, which is then passed to the servlet as
        // ips.mail.smtp.port.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        mail.start();
        System.setProperty("ips.mail.smtp.port", "" + mail.getSmtp().getPort());

        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(NetFileApplet.class, "/NetFileApplet");
        context.addServlet(NetFileServlet.class, "/NetFileServlet");
        context.addServlet(NetFileLiteUIServlet.class, "/NetFileLiteUIServlet");
        context.addServlet(NetFileUploadServlet.class, "/NetFileUploadServlet");
        jetty.setHandler(context);
        jetty.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();

        InternalSession session = InternalSession.newSession("portal");
        session.setClientID("demo");
        session.activate();
        // The session ID sent as the iwtSession cookie authenticates every request.
        cookie = "iwtSession=" + session.getID();
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
        mail.stop();
    }

    /**
     * Recursive copy; Files.copy throws if a target file already exists.
     */
    static void copy(File from, File to) throws Exception {
        to.mkdirs();
        for (File f : from.listFiles()) {
            if (f.isDirectory()) {
                copy(f, new File(to, f.getName()));
            } else {
                Files.copy(f.toPath(), new File(to, f.getName()).toPath());
            }
        }
    }

    /**
     * Every request carries the session cookie and a browser User-Agent; a non-null body turns it
     * into a POST with the given content type, otherwise it is a GET.
     */
    static HttpURLConnection open(String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestProperty("Cookie", cookie);
        c.setRequestProperty("User-Agent", "Mozilla/4.0 (X11)");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
        }
        return c;
    }

    static String read(HttpURLConnection c) throws Exception {
        InputStream in = c.getInputStream();
        String s = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return s;
    }

    static String post(String servlet, String body) throws Exception {
        HttpURLConnection c = open(servlet, "application/x-www-form-urlencoded", body.getBytes("UTF-8"));
        // Each func answered by post must reply as text/plain, errors included.
        assertTrue(c.getContentType().startsWith("text/plain"));
        return read(c);
    }

    /**
     * Applet-style parameters: pass=null makes the servlet reuse the remembered password,
     * VMS=public picks the share and an empty dir means its root; extra is inserted right after
     * func.
     */
    static String file(String func, String extra) throws Exception {
        return post("/NetFileServlet", "func=" + func + extra + "&usersession=x&username=demo&pass=null"
                    + "&machine=fileserver&domain=&type=NT&VMS=public&dir=&j_encoding=UTF8&machineencoding=ISO-8859-1");
    }

    @Test
    void appletPageAndExitPage() throws Exception {
        String page = read(open("/NetFileApplet", null, null));
        assertTrue(page.contains("<applet code=rp.class codebase=/netfile archive=ips_nfui.jar"), page);
        assertTrue(page.contains("<param name=InitURL value=/NetFileLiteUIServlet>"), page);
        assertTrue(page.contains("<param name=userCharset value=UTF-8>"), page);
        assertTrue(read(open("/NetFileApplet?exitP=exit", null, null)).contains("window.close();"));
    }

    @Test
    void initOptionsAndSavedSession() throws Exception {
        // appletonly=yes asks for the applet's option lines; before any save the profile's window
        // size is 640|480.
        String init = post("/NetFileLiteUIServlet", "func=initOptions&appletonly=yes");
        assertTrue(init.contains("userid=demo\n"), init);
        assertTrue(init.contains("iwtNetFile-winsize=640|480\n"), init);
        assertTrue(init.contains("mailserver=127.0.0.1\n"), init);

        // URL-encoded values: %5E is ^, %7C is | and %3D is =, so hostdata arrives as
        // "name=fileserver|type=NT^".
        assertEquals("OK\n", post("/NetFileServlet", "func=putSessionInfo&usersession=x&hostlist=fileserver%5E"
                     + "&hostdata=name%3Dfileserver%7Ctype%3DNT%5E&winloc=5%7C6&j_encoding=UTF8&winsize=700%7C500"));
        // A second initOptions shows the values just stored, such as the new 700|500 window size.
        init = post("/NetFileLiteUIServlet", "func=initOptions&appletonly=yes");
        assertTrue(init.contains("iwtNetFile-hostlist=fileserver^\n"), init);
        assertTrue(init.contains("iwtNetFile-hostdata=name=fileserver|type=NT^\n"), init);
        assertTrue(init.contains("iwtNetFile-winsize=700|500\n"), init);
    }

    @Test
    void appletResources() throws Exception {
        String res = post("/NetFileServlet", "func=getAppletResource&locale=en_US&bundle=iwtNetFileApplet"
                          + "&j_encoding=UTF8&aplres=yes&usersession=x");
        assertTrue(res.contains("searchfunc=SEARCH\n"), res);
        assertTrue(res.contains("error4=host unknown\n"), res);
    }

    @Test
    void machineTypeOfKnownAndUnknownHosts() throws Exception {
        // getMachineType does not log in, and pass=secret is remembered for later pass=null calls.
        assertEquals("?NT\nWORKGROUP\n", post("/NetFileServlet", "func=getMachineType&machine=fileserver&domain="
                     + "&usersession=x&username=demo&pass=secret&type=autodetect&j_encoding=UTF8"));
        // An unknown machine gives the error4 resource text.
        assertEquals("ERROR:host unknown\n", post("/NetFileServlet", "func=getMachineType&machine=nohost"
                     + "&domain=&usersession=x&username=demo&pass=null&type=autodetect&j_encoding=UTF8"));
    }

    @Test
    void listSharesShareRootAndDirectory() throws Exception {
        assertEquals("public\n", file("expandMachine", ""));
        String root = file("expandVMS", "");
        assertTrue(root.contains("D\tdocs\n"), root);
        // readme.txt is listed with its 59-byte size and a formatted time.
        assertTrue(root.matches("(?s).*F\treadme\\.txt\t59\t[^\n]+\n.*"), root);
        // %5C is a backslash, so dir is "\docs".
        assertTrue(file("expandDir", "&dir=%5Cdocs").contains("F\tnotes.txt\t"));
        assertTrue(file("expandDir", "&dir=%5Cnothere").startsWith("ERROR:"));
    }

    @Test
    void createSearchDeleteAndCompress() throws Exception {
        // A successful createDir prints nothing.
        assertEquals("", file("createDir", "&newdir=new"));
        assertTrue(new File(share, "new").isDirectory());
        // Uppercase .TXT still matches notes.txt because the search ignores case.
        assertEquals("/docs/notes.txt\n", file("searchFile", "&pattern=not*.TXT&maxsearchdir=10"));
        Files.writeString(new File(share, "c(1).txt").toPath(), "ccc");
        // %28 and %29 are parentheses, which must match literally and not as regex syntax.
        assertEquals("/c(1).txt\n", file("searchFile", "&pattern=c%281%29*&maxsearchdir=10"));

        Files.writeString(new File(share, "a.txt").toPath(), "aaa");
        Files.writeString(new File(share, "b.txt").toPath(), "bbb");
        // Both names lose their trailing * and go into one archive named after the first file.
        assertEquals("a.zip\n", file("compressFile", "&filename=a.txt*,b.txt*"));
        // compressing the archive itself leaves it whole: the new one takes a free name
        assertEquals("a1.zip\n", file("compressFile", "&filename=a.zip*"));
        // a.zip still holds its two entries after the second compressFile, so it was not
        // overwritten.
        ZipFile zip = new ZipFile(new File(share, "a.zip"));
        assertEquals(2, zip.size());
        zip.close();
        assertEquals("a.txt\nb.txt\n", file("deleteFile", "&filename=a.txt*,b.txt*"));
        assertFalse(new File(share, "a.txt").exists());
    }

    @Test
    void openViewAndDownload() throws Exception {
        // openFile's reply is the temp copy's name, passed back as localfile.
        String handle = file("openFile", "&filename=readme.txt").trim();
        HttpURLConnection view = open("/NetFileServlet?func=viewFile&filename=readme.txt&localfile="
                                      + URLEncoder.encode(handle, "UTF-8") + "&usersession=x", null, null);
        assertTrue(read(view).startsWith("Welcome to the demo file server."));
        assertEquals("text/plain", view.getContentType());

        HttpURLConnection down = open("/NetFileServlet?func=downloadFile&usersession=x&username=demo&pass=null"
                                      + "&machine=fileserver&domain=&type=NT&VMS=public&dir=%5Cdocs&filename=notes.txt",
                                      null, null);
        assertEquals("attachment; filename=\"notes.txt\"", down.getHeaderField("Content-Disposition"));
        assertTrue(read(down).startsWith("Meeting notes"));
    }

    @Test
    void pathsOutsideTheShareAreRefused() throws Exception {
        Files.writeString(data.resolve("secret.txt"), "key");
        // "\..\..\.." as a folder and "../../../secret.txt" as a file name must both fail, and the
        // file outside the share must still exist.
        assertTrue(file("expandDir", "&dir=%5C..%5C..%5C..").startsWith("ERROR:"));
        assertTrue(file("deleteFile", "&filename=..%2F..%2F..%2Fsecret.txt*").startsWith("ERROR:"));
        assertTrue(data.resolve("secret.txt").toFile().exists());
    }

    @Test
    void mailFilesArriveWithAttachments() throws Exception {
        // the mail goes to the portal's mail host (ips.mail.host), not to the one the request names
        assertEquals("friend@127.0.0.1\n", file("mailFile", "&filename=readme.txt*&mailserver=127.0.0.2"
                     + "&replyto=&fromaddr=demo%40127.0.0.1&toname=friend%40127.0.0.1&ccname=&bccname="
                     + "&subject=Files&msgtext=See+attached"));
        // Waits up to 5 s for GreenMail to receive one message.
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        String raw = com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(mail.getReceivedMessages()[0]);
        assertTrue(raw.contains("Subject: Files"), raw);
        assertTrue(raw.contains("filename=readme.txt"), raw);
    }

    @Test
    void uploadInChunks() throws Exception {
        // 1 MiB plus 10 bytes: the first chunk of exactly 1 MiB is packet 0 and not last, answered
        // "OK"; the final 10 bytes are packet 1 and last, answered with the file name.
        byte[] data = new byte[1024 * 1024 + 10];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        assertEquals("OK\n", upload(data, 0, 1024 * 1024, 0, "false"));
        assertEquals("big.bin\n", upload(data, 1024 * 1024, 10, 1, "true"));
        // The assembled file in docs must equal the original bytes, proving the chunks were joined
        // in order.
        assertArrayEquals(data, Files.readAllBytes(new File(share, "docs/big.bin").toPath()));
    }

    /** One chunk as the applet's MultipartRequestBuilder sends it: no closing delimiter. */
    static String upload(byte[] data, int off, int len, int packet, String last) throws Exception {
        // The body's delimiter is "--" followed by the boundary "--12345" given in the
        // Content-Type header, which makes "----12345".
        String b = "----12345";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write((b + "\r\nContent-Disposition: form-data; name=\"field1\"; filename=\"/home/u/big.bin\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        body.write(data, off, len);
        body.write("\r\n".getBytes());
        // Name/value pairs, each sent as its own form field after the file part.
        String[] fields = { "Directory", "tmp/", "DestFilename", "big.bin", "usersession", "x", "username", "demo",
                            "pass", "null", "machine", "fileserver", "domain", "", "VMS", "public", "dir", "\\docs",
                            "type", "NT", "tmpfilename", "demo42", "packetNumber", "" + packet, "isLastPacket", last };
        for (int i = 0; i < fields.length; i += 2) {
            body.write((b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1]
                        + "\r\n").getBytes("UTF-8"));
        }
        return read(open("/NetFileUploadServlet", "multipart/form-data; boundary=--12345", body.toByteArray()));
    }

    @Test
    void noSessionGivesAnError() throws Exception {
        // Appending "x" spoils the session ID; finally restores it because the cookie is static
        // and shared with the other tests.
        cookie = cookie + "x";
        try {
            assertTrue(post("/NetFileLiteUIServlet", "func=initOptions&appletonly=yes").startsWith("ERROR:"));
        } finally {
            cookie = cookie.substring(0, cookie.length() - 1);
        }
    }
}
