/*
 * Serves file operations on configured machines for the file applet, choosing the action from the
 * func parameter. viewFile and downloadFile stream raw bytes and turn any failure into a 404;
 * every other func writes text/plain lines and turns any exception into a single ERROR: line.
 * Every request first checks the portal session; most then go getDir → connect, which opens a
 * FileServer for the named machine, logs in with the given or remembered password kept per user in
 * NetFileUserInfo, and resolves the share folder. File and folder names taken from the request
 * pass through name(), which refuses separators and "..".
 */
package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.SystemProperties;

import fileservers.FileServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The file service that the file applet (rp) talks to: one func per request, answered
 * as text/plain lines; a failure is an ERROR: line.
 */
public class NetFileServlet extends HttpServlet {

    static Debug debug = Debug.getInstance("iwtNetFile");

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // GET is handled exactly like POST; viewFile and downloadFile arrive as GET links.
        doPost(req, res);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // Must come before the first getParameter, or the container decodes parameters with its
        // default charset.
        req.setCharacterEncoding("UTF-8");
        String func = req.getParameter("func");
        // Streaming funcs are dispatched before getWriter is called, because sendFile writes
        // through getOutputStream and a servlet response cannot use both.
        if ("viewFile".equals(func) || "downloadFile".equals(func)) {
            try {
                sendFile(req, res, func);
            } catch (Exception e) {
                res.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            }
            return;
        }
        res.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = res.getWriter();
        try {
            // Runs before the func switch, so an invalid session yields "ERROR:session not valid"
            // even for funcs that do not use the session.
            Session session = getSession(req);
            if ("getAppletResource".equals(func)) {
                out.print(new NetFileResource().getAppletResources(req.getParameter("bundle"), req.getParameter("locale")));
            } else if ("putSessionInfo".equals(func)) {
                putSessionInfo(session, req);
                out.println("OK");
            } else if ("getMachineType".equals(func)) {
                FileServer server = connect(req, false);
                // Replies "?" plus the type; NT machines add a domain line, for example
                // "?NT\nWORKGROUP\n".
                out.println("?" + server.getType());
                if (server.getType().equals("NT")) {
                    out.println(server.getDomain());
                }
            } else if ("expandMachine".equals(func)) {
                String[] shares = connect(req, true).getShares();
                for (int i = 0; i < shares.length; i++) {
                    out.println(shares[i]);
                }
            } else if ("expandVMS".equals(func) || "expandDir".equals(func)) {
                list(getDir(req), out);
            } else if ("createDir".equals(func)) {
                // mkdir returns false if the folder exists or cannot be made, giving "ERROR:name";
                // on success nothing is printed, so the reply is empty.
                File dir = new File(getDir(req), name(req.getParameter("newdir")));
                if (!dir.mkdir()) {
                    out.println("ERROR:" + dir.getName());
                }
            } else if ("searchFile".equals(func)) {
                // The request's maxsearchdir overrides the configured default of 100; a missing or
                // non-numeric value keeps the default.
                int max = Integer.parseInt(SystemProperties.get("ips.netfile.maxsearchdir", "100"));
                try {
                    max = Integer.parseInt(req.getParameter("maxsearchdir"));
                } catch (Exception e) {
                }
                File dir = getDir(req);
                // The limit sits in a one-element array so all recursive calls count down one
                // shared budget.
                search(dir, "", req.getParameter("pattern"), new int[] { max }, out);
            } else if ("openFile".equals(func)) {
                File f = new File(getDir(req), name(req.getParameter("filename")));
                // The copy's generated temp name, "view" plus random digits plus "." plus the file
                // name, is the handle that viewFile later accepts as localfile.
                File copy = File.createTempFile("view", "." + f.getName(), tempDir());
                copy(new FileInputStream(f), new FileOutputStream(copy));
                out.println(copy.getName());
            } else if ("deleteFile".equals(func)) {
                File dir = getDir(req);
                Vector names = fileNames(req);
                for (int i = 0; i < names.size(); i++) {
                    File f = new File(dir, (String) names.elementAt(i));
                    // Each name gets its own line, the name on success or "ERROR:name" on failure;
                    // later names are still tried after a failure.
                    out.println(f.delete() ? f.getName() : "ERROR:" + f.getName());
                }
            } else if ("compressFile".equals(func)) {
                out.println(compress(getDir(req), fileNames(req)));
            } else if ("mailFile".equals(func)) {
                mail(req, getDir(req), fileNames(req));
                // The reply echoes the recipients given in toname.
                out.println(req.getParameter("toname"));
            } else {
                out.println("ERROR:" + func);
            }
        } catch (Exception e) {
            debug.message("NetFileServlet " + func, e);
            // An exception without a message prints "ERROR:null".
            out.println("ERROR:" + e.getMessage());
        }
        out.close();
    }

    /** The user's portal session: from the session cookie, else from usersession. */
    static Session getSession(HttpServletRequest req) throws Exception {
        // The ID comes from the request's cookie; only when that ID is "@" is the usersession
        // parameter used instead.
        SessionID sid = new SessionID(req);
        if (sid.toString().equals("@") && req.getParameter("usersession") != null) {
            sid = new SessionID(req.getParameter("usersession"));
        }
        Session session = Session.getSession(sid);
        // Any state other than 1 ends the request with "session not valid".
        if (session.getState(true) != 1) {
            throw new IOException("session not valid");
        }
        return session;
    }

    /** The machine, logged in with the user and password given, or those given before. */
    static FileServer connect(HttpServletRequest req, boolean login) throws Exception {
        String machine = req.getParameter("machine");
        FileServer server;
        try {
            // Any IOException while opening the machine is replaced by the en_US error4 message,
            // so the reply is the same text whatever the cause.
            server = new FileServer(SystemProperties.get("ips.netfile.root", "data/netfile/machines"), machine);
        } catch (IOException e) {
            throw new IOException(com.meltatra.portalserver.util.Locale
                                  .getResourceBundle("iwtNetFileApplet", "en_US").getString("error4"));
        }
        String user = req.getParameter("username");
        String pass = req.getParameter("pass");
        NetFileUserInfo info = NetFileUserInfo.get(getSession(req).getClientID());
        // A missing password or the literal "null" means use the stored one: the text after
        // "|PASS:" (6 characters) in the machine's saved info, for example "...|PASS:secret" gives
        // "secret"; with no marker the password is "".
        if (pass == null || pass.equals("null")) {
            String known = info.getInfo(machine);
            int at = known.indexOf("|PASS:");
            pass = at < 0 ? "" : known.substring(at + 6);
        }
        // getMachineType passes login=false, so only the other funcs verify the password.
        if (login && !server.login(user, pass)) {
            throw new IOException("Login failed:password");
        }
        // Saved even when no login was tried, so later requests with pass=null reuse these
        // credentials.
        info.setInfo(machine, user, pass);
        return server;
    }

    /** The folder that VMS (share or path) and dir name on the machine. */
    static File getDir(HttpServletRequest req) throws Exception {
        String dir = req.getParameter("dir");
        // A missing dir means the share's root.
        File f = connect(req, true).getFile(req.getParameter("VMS"), dir == null ? "" : dir);
        // A missing path or a plain file ends the request with its name as the error text.
        if (!f.isDirectory()) {
            throw new IOException(f.getName());
        }
        return f;
    }

    static File tempDir() {
        // Created on every call if absent, so callers can write into it straight away.
        File dir = new File(SystemProperties.get("ips.netfile.tempdir", "data/netfile/tmp"));
        dir.mkdirs();
        return dir;
    }

    /**
     * One line per entry: "D\tname" for folders, "F\tname\tsize\tmodified" for files, with the
     * time formatted as "MMM dd, yyyy HH:mm".
     */
    static void list(File dir, PrintWriter out) {
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy HH:mm");
        String[] names = dir.list();
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            if (f.isDirectory()) {
                out.println("D\t" + names[i]);
            } else {
                out.println("F\t" + names[i] + "\t" + f.length() + "\t" + format.format(new Date(f.lastModified())));
            }
        }
    }

    /** Prints the paths below dir whose names match the pattern (* and ?); max counts the folders read. */
    static void search(File dir, String path, String pattern, int[] max, PrintWriter out) {
        // Checks and then decrements: with max 10 at most ten folders are read, and every later
        // call returns at once.
        if (max[0]-- <= 0) {
            return;
        }
        // The lowercased pattern is quoted with \Q...\E, and only ? and * break out of the quote:
        // "not*.TXT" becomes \Qnot\E.*\Q.txt\E, which matches "notes.txt", while characters such
        // as ( stay literal.
        String regex = "\\Q" + pattern.toLowerCase().replace("?", "\\E.\\Q").replace("*", "\\E.*\\Q") + "\\E";
        String[] names = dir.list();
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            // Lowercasing both sides makes the match case-insensitive.
            if (names[i].toLowerCase().matches(regex)) {
                // Printed paths are relative to the search root and start with "/", for example
                // "/docs/notes.txt".
                out.println(path + "/" + names[i]);
            }
            // Matching is tested before descending, so a matching folder is printed and then
            // searched as well.
            if (f.isDirectory()) {
                search(f, path + "/" + names[i], pattern, max, out);
            }
        }
    }

    /** A name of the folder's listing; a path (that could leave the share) is refused. */
    static String name(String name) throws IOException {
        // Rejecting both separators and ".." keeps new File(dir, name) a direct child of dir.
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.equals("..")) {
            throw new IOException(name);
        }
        return name;
    }

    /** The names of filename: "a*,b*"; text before a ':' was cut off by the applet. */
    static Vector fileNames(HttpServletRequest req) throws IOException {
        Vector names = new Vector();
        // StringTokenizer skips empty pieces, so "a,,b" gives two names.
        StringTokenizer st = new StringTokenizer(req.getParameter("filename"), ",");
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            // One trailing * is dropped and the rest is checked by name(): "a.txt*,b.txt*" gives
            // a.txt and b.txt.
            names.addElement(name(name.endsWith("*") ? name.substring(0, name.length() - 1) : name));
        }
        return names;
    }

    /**
     * Needs at least one name; the archive is named after the first file without its extension,
     * and taken names are skipped by counting: a.txt gives a.zip, or a1.zip if that exists, then
     * a2.zip.
     */
    static String compress(File dir, Vector names) throws IOException {
        String first = (String) names.elementAt(0);
        // The test is > 0 rather than >= 0 so a name starting with a dot, such as ".profile",
        // keeps its whole name.
        String base = first.lastIndexOf('.') > 0 ? first.substring(0, first.lastIndexOf('.')) : first;
        File zip = new File(dir, base + ".zip");
        for (int n = 1; zip.exists(); n++) {
            zip = new File(dir, base + n + ".zip");
        }
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (int i = 0; i < names.size(); i++) {
            // Entries are stored flat under their plain names.
            out.putNextEntry(new ZipEntry((String) names.elementAt(i)));
            InputStream in = new FileInputStream(new File(dir, (String) names.elementAt(i)));
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            out.closeEntry();
        }
        out.close();
        return zip.getName();
    }

    static void mail(HttpServletRequest req, File dir, Vector names) throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", SystemProperties.get("ips.mail.host", "127.0.0.1"));
        props.put("mail.smtp.port", SystemProperties.get("ips.mail.smtp.port", "25"));
        MimeMessage msg = new MimeMessage(javax.mail.Session.getInstance(props));
        msg.setFrom(new InternetAddress(req.getParameter("fromaddr")));
        // InternetAddress.parse accepts a comma-separated list, so toname may name several
        // recipients.
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(req.getParameter("toname")));
        String cc = req.getParameter("ccname");
        // Empty cc, bcc and replyto fields are skipped rather than parsed.
        if (cc != null && cc.length() > 0) {
            msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        }
        String bcc = req.getParameter("bccname");
        if (bcc != null && bcc.length() > 0) {
            msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
        }
        String replyto = req.getParameter("replyto");
        if (replyto != null && replyto.length() > 0) {
            msg.setReplyTo(InternetAddress.parse(replyto));
        }
        msg.setSubject(req.getParameter("subject"), "UTF-8");
        MimeMultipart body = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        // The message text is the first part, followed by one attachment per file named after the
        // file.
        text.setText(req.getParameter("msgtext") == null ? "" : req.getParameter("msgtext"), "UTF-8");
        body.addBodyPart(text);
        for (int i = 0; i < names.size(); i++) {
            MimeBodyPart part = new MimeBodyPart();
            File f = new File(dir, (String) names.elementAt(i));
            part.setDataHandler(new DataHandler(new FileDataSource(f)));
            part.setFileName(f.getName());
            body.addBodyPart(part);
        }
        msg.setContent(body);
        Transport.send(msg);
    }

    /** Stores the applet's hosts and window in the user's profile, for the next initOptions. */
    static void putSessionInfo(Session session, HttpServletRequest req) throws Exception {
        // Each key is stored as a one-value attribute "iwtNetFile-" plus the key, with "" for a
        // missing parameter, and the profile is saved once after all four.
        Profile profile = session.getUserProfile();
        String[] keys = { "hostlist", "hostdata", "winsize", "winloc" };
        for (int i = 0; i < keys.length; i++) {
            Vector v = new Vector();
            v.addElement(req.getParameter(keys[i]) == null ? "" : req.getParameter(keys[i]));
            profile.setAttribute("iwtNetFile-" + keys[i], v.elements(), 0);
        }
        profile.store(false);
    }

    /** viewFile sends a file that openFile prepared, downloadFile one of the machine. */
    void sendFile(HttpServletRequest req, HttpServletResponse res, String func) throws Exception {
        // Only validates the session; a failure propagates and doPost answers 404.
        getSession(req);
        File f;
        if (func.equals("viewFile")) {
            // Only the last path component of localfile is kept, so the file looked up is always
            // directly in the temp folder.
            f = new File(tempDir(), new File(req.getParameter("localfile")).getName());
        } else {
            f = new File(getDir(req), name(req.getParameter("filename")));
            res.setHeader("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
        }
        // The type is guessed from the filename parameter, also for viewFile; an unknown extension
        // falls back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(req.getParameter("filename"));
        res.setContentType(type == null ? "application/octet-stream" : type);
        res.setContentLength((int) f.length());
        copy(new FileInputStream(f), res.getOutputStream());
    }

    /**
     * Closes both streams when done; in sendFile that also closes the response output.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        out.close();
    }
}
