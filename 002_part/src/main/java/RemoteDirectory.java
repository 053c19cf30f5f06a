/*
 * Represents one node in a tree of remote directories: the root holds a VmsSession, and each child
 * holds its parent, so the session, machine, handler, password and path id are all found by
 * walking parent links up to the root. Each server operation builds a URL-encoded form query from
 * that state, sends it through CgiConnection and reads the reply line by line, turning any line
 * that starts with ERROR: into a CodedException. expand fetches a listing and parses it into the
 * files and subdirectories tables, creating child nodes as it goes, while uploadMultipart sends a
 * local file as a series of 1 MiB multipart requests. expand asks the root session for a
 * connection before querying and releases the machine afterwards.
 */
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

import netscape.security.PrivilegeManager;

public class RemoteDirectory implements RemoteRegistrar
{
    /**
     * Uploads localFile under the name remoteFile into this directory. If the session needs a
     * login, a prompt labelled Password: is shown first with the session as its target. The
     * server's reply is then scanned for ERROR: lines, and the info4 message is shown on success;
     * if uploadMultipart returns null, the method returns without any message.
     */
    public void uploadFile(FileManagerFrame fmf, String localFile, String remoteFile) throws CodedException
    {
        NetworkMachine nmVMS;
        VmsSession vmsSession;

        try
        {
            nmVMS = getMachine();
            vmsSession = getVms();
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());

            return;
        }

        if (vmsSession.needsLogin())
            try
            {
                fmf.showTransferShort((String)NetFileUtil.messages.get("prompt2"),
                                      (String)NetFileUtil.messages.get("prompt3"), name,
                                      false, false,
                                      "Password:", true, vmsSession,
                                      null);
            }
            catch (Exception e)
            {
                System.out.println(e.getMessage());

                return;
            }

        try
        {
            String machine = nmVMS.machine;
            String type = nmVMS.machineType;
            String encoding = nmVMS.machineEncoding;
            String username = nmVMS.username;
            String share = vmsSession.getShare();
            String password = vmsSession.getPassword();
            BufferedReader br;

            // The reader returned belongs to the request for the final chunk, so only that reply
            // is checked for errors below.
            br = uploadMultipart(localFile,
                                 remoteFile,
                                 username,
                                 password,
                                 machine, share,
                                 getMachineId(), type,
                                 encoding, nmVMS.domain,
                                 getHandler(),
                                 NetFileUtil.uploadUrl);

            if (br == null)
                return;

            String line;
            String s = "";
            String results = "";

            while ((line = br.readLine()) != null)
            {
                s = line.trim();

                if (s.startsWith("ERROR:"))
                    throw new CodedException(name, s);
                else
                    results = results + s + "\n";
            }

            br.close();
            br = null;
            getHandler().showMessage(fmf, (String)NetFileUtil
                                         .messages.get("info4"));
        }
        catch (IOException ioex)
        {
            System.out.println(ioex.getMessage());
        }
    }

    /**
     * Passes the object up the parent chain until it reaches the root, whose session acquires a
     * connection for it; expand uses this so that a child's listing is served by the root session.
     */
    public void relayEvent(Object o)
    {
        if (vms != null)
        {
            vms.acquireConnection(o);
        }
        else
            parent.relayEvent(o);
    }

    /**
     * Builds the path id by joining names with the machine's path separator from the root down,
     * e.g. root users and child docs with separator / give /users/docs. Returns P??? when there is
     * neither a session nor a parent.
     */
    String getMachineId()
    {
        String id = "P???";

        if (vms != null)
        {
            NetworkMachine self = getMachine();

            id = self.pathSeparator + name;
        }
        else if (parent != null)
            id = parent.getMachineId() + getMachine().pathSeparator + name;
        else
            System.out.println("getMachine: no vms or parent for" + name);

        return id;
    }

    /**
     * Every node resolves to the applet handler of its root session.
     */
    rp getHandler()
    {
        if (vms != null)
        {
            return vms.applet();
        }
        else
            return parent.getHandler();
    }

    /**
     * Asks the server (func=createDir) to create newdir inside the directory named by this node's
     * path id, and shows the info1 message once the whole reply has been read without an ERROR:
     * line. Returns quietly when no netFileUrl is configured.
     */
    public void createDirectory(FileManagerFrame fmf, String newdir)
            throws CodedException
    {
        String username;
        String query = "";

        if (NetFileUtil.netFileUrl.equals(""))
        {
            System.out.println("file cannot be opened, no URL");
            return;
        }

        try
        {
            NetworkMachine self = getMachine();
            VmsSession vs = getVms();

            username = vs.getUsername();
            // Every value except machineencoding is URL-encoded as UTF-8, and the tmpdir parameter
            // carries NetFileUtil.tempDir.
            query = "func=createDir&usersession=" + NetFileUtil.encodeUrlUtf8(NetFileUtil
                                                                                    .userSession)
                    + "&username=" + NetFileUtil.encodeUrlUtf8(username)
                    + "&pass=" + NetFileUtil.encodeUrlUtf8(vs.password)
                    + "&machine=" + NetFileUtil.encodeUrlUtf8(self.machine)
                    + "&domain=" + NetFileUtil.encodeUrlUtf8(self.domain)
                    + "&type=" + NetFileUtil.encodeUrlUtf8(self.machineType)
                    + "&dir=" + NetFileUtil.encodeUrlUtf8(getMachineId())
                    + "&VMS=" + NetFileUtil.encodeUrlUtf8(vs.share) + "&newdir="
                    + NetFileUtil.encodeUrlUtf8(newdir) + "&j_encoding=UTF8"
                    + "&machineencoding=" + self.machineEncoding + "&tmpdir="
                    + NetFileUtil.encodeUrlUtf8(NetFileUtil.tempDir);

            CgiConnection conn = new CgiConnection(getHandler(), query,
                                                   NetFileUtil.netFileUrl);
            BufferedReader br = conn.openReader();
            String line;
            String s = "";
            String results = "";

            while ((line = br.readLine()) != null)
            {
                s = line.trim();

                if (s.startsWith("ERROR:"))
                    throw new CodedException(name, s);
                else
                    results = results + s + "\n";
            }

            getHandler().showMessage(fmf, (String)NetFileUtil
                                         .messages.get("info1"));
        }
        catch (IOException ioex)
        {
            System.out.println(ioex.getMessage());
        }
    }

    /**
     * Sends the same query shape as createDirectory, but with func=searchFile, the pattern and
     * NetFileUtil's maxsearchdir value. Blank reply lines are dropped, and the remaining lines are
     * shown to the user as one newline-joined message.
     */
    public void searchFiles(FileManagerFrame fmf, String pattern)
            throws CodedException
    {
        String username;
        String query = "";

        if (NetFileUtil.netFileUrl.equals(""))
        {
            System.out.println("file cannot be opened, no URL");
            return;
        }

        try
        {
            NetworkMachine self = getMachine();
            VmsSession vs = getVms();

            username = vs.getUsername();
            query = "func=searchFile&usersession=" + NetFileUtil.encodeUrlUtf8(NetFileUtil
                                                                                     .userSession)
                    + "&username=" + NetFileUtil.encodeUrlUtf8(username)
                    + "&pass=" + NetFileUtil.encodeUrlUtf8(vs.password)
                    + "&machine=" + NetFileUtil.encodeUrlUtf8(self.machine)
                    + "&domain=" + NetFileUtil.encodeUrlUtf8(self.domain)
                    + "&type=" + NetFileUtil.encodeUrlUtf8(self.machineType)
                    + "&dir=" + NetFileUtil.encodeUrlUtf8(getMachineId())
                    + "&VMS=" + NetFileUtil.encodeUrlUtf8(vs.share) + "&pattern="
                    + NetFileUtil.encodeUrlUtf8(pattern) + "&maxsearchdir="
                    + NetFileUtil.encodeUrlUtf8(NetFileUtil.maxSearchDir)
                    + "&j_encoding=UTF8" + "&machineencoding="
                    + self.machineEncoding + "&tmpdir="
                    + NetFileUtil.encodeUrlUtf8(NetFileUtil.tempDir);

            CgiConnection conn = new CgiConnection(getHandler(), query,
                                                   NetFileUtil.netFileUrl);
            BufferedReader br = conn.openReader();
            String line;
            String s = "";
            String results = "";

            while ((line = br.readLine()) != null)
            {
                s = line.trim();

                if (s.startsWith("ERROR:"))
                    throw new CodedException(name,
                                             "Unable to search: " + s);
                else if (s.equals(""))
                    continue;
                else
                    results = results + s + "\n";
            }

            getHandler().showMessage(fmf, results);
        }
        catch (IOException ioex)
        {
            System.out.println(ioex.getMessage());
        }
    }

    /**
     * Returns the nearest session up the chain, or prints a console message and returns null if
     * the chain ends without one.
     */
    VmsSession getVms()
    {
        if (vms != null)
        {
            return vms;
        }

        if (parent != null)
        {
            return parent.getVms();
        }
        else
            System.out.println("getVMS: no vms or parent for" + name);

        return null;
    }

    /**
     * Child constructor: the node has no session of its own, so every lookup goes through p.
     */
    RemoteDirectory(RemoteDirectory p, String name)
    {
        subdirectories = null;
        files = null;
        vms = null;
        parent = p;
        this.name = name;
    }

    /**
     * Root constructor: the node holds the session and has no parent.
     */
    RemoteDirectory(VmsSession vms, String name)
    {
        subdirectories = null;
        files = null;
        this.vms = vms;
        parent = null;
        this.name = name;
    }

    /**
     * E.g. machine host1, share S and path id /a/b give host1:S/a/b.
     */
    String getDisplayName()
    {
        NetworkMachine self = getMachine();

        return self.machine + ":" + getVms().share + getMachineId();
    }

    /**
     * Skips blank lines and lines shorter than three characters, and aborts on an ERROR: line with
     * a CodedException titled expandDir. Every other line is split on tabs; a line with fewer
     * fields than its kind needs makes nextToken throw NoSuchElementException.
     */
    void parseListing(BufferedReader br) throws IOException, CodedException
    {
        String line;
        String s = "";

        for (line = br.readLine(); line != null; line = br.readLine())
        {
            s = line.trim();

            if (s.length() == 0)
                continue;

            if (s.startsWith("ERROR:"))
            {
                throw new CodedException("expandDir", s);
            }

            if (s.length() < 3)
                continue;

            StringTokenizer st = new StringTokenizer(s, "\t");
            String station = st.nextToken();

            // A first field of D in either case marks a subdirectory named by the second field;
            // the new child is stored by name, replacing any entry with the same name, and
            // announced through the handler.
            if (station.equalsIgnoreCase("D"))
            {
                String name = st.nextToken();
                RemoteDirectory rd = new RemoteDirectory(this, name);

                subdirectories.put(rd.name, rd);
                getHandler().broadcastChange(rd, this);
            }
            else
            {
                // Any other first field is followed by size, date and time, which are handed to
                // RemoteFile; the file is stored under its fileName and broadcast.
                String size = st.nextToken();
                String date = st.nextToken();
                String time = st.nextToken();
                RemoteFile rf = new RemoteFile(this, size, date, time);

                files.put(rf.fileName, rf);
                getHandler().broadcastMessage(rf);
            }
        }

    }

    /**
     * The machine is the root session's current connection; the result is null when the chain has
     * no session.
     */
    NetworkMachine getMachine()
    {
        NetworkMachine self;

        if (vms != null)
        {
            self = vms.getConnection();
        }
        else if (parent != null)
            self = parent.getMachine();
        else
        {
            System.out.println("getMachine: no vms or parent for " + name);
            self = null;
        }

        return self;
    }

    /**
     * Falls back to NetFileUtil.password at a node that has neither a session nor a parent.
     */
    public String getPassword()
    {
        if (vms != null)
        {
            return vms.getPassword();
        }

        if (parent != null)
        {
            return parent.getPassword();
        }
        else
            return NetFileUtil.password;
    }

    /**
     * Sends sourcename in 1 MiB chunks, one multipart POST per chunk to NetFileUtil.uploadUrl.
     * Every chunk shares tmpFileName (username plus a random int), sequenceNumber counts up from
     * 0, and the chunk that ends the file is flagged as last. E.g. a 2.5 MiB file makes three
     * requests numbered 0, 1 and 2 carrying 1, 1 and 0.5 MiB, and only number 2 is flagged.
     * Returns the reader of the last request opened, or null if none was opened.
     */
    public BufferedReader uploadMultipart(String sourcename, String putname,
                                          String username, String password,
                                          String hostname, String share,
                                          String dir, String type,
                                          String machineencoding,
                                          String domainname,
                                          rp handler, String separator)
    {
        BrowserType browserType = new BrowserType();

        // Only when BrowserType reports Java version 1 is file access requested from the browser:
        // through PrivilegeManager for Netscape, and through PolicyEngine for any other browser.
        if (browserType.getJavaVersion() == 1)
        {
            String brName = browserType.getBrowserName();

            if (brName.equals("Netscape"))
            {
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
            }
            else
            {
                PolicyEngine.assertPermission(PermissionID.FILEIO);
            }
        }

        int bufSize = 1024 * 1024;
        File toRead = new File(sourcename);
        byte[] buf;
        int bytesRead;
        int sequenceNumber = 0;
        boolean isLastRecord = false;

        int fileSize = bufSize;
        BufferedReader br = null;

        /* generate unique tmp filename */
        Random rand = new Random();
        String tmpFileName = username + rand.nextInt();

        try
        {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(toRead));

            buf = new byte[bufSize];

            do
            {
                /* generate a random boundary string */
                Random rand1 = new Random();
                // A fresh random boundary is made for each chunk, and the same string goes into
                // both the Content-Type header and the request body.
                String boundary = "--" + rand1.nextInt();
                String ctype_line = "multipart/form-data; boundary=" + boundary;
                MultipartRequestBuilder mrb = new MultipartRequestBuilder(sourcename,
                                                                          putname,
                                                                          username,
                                                                          password,
                                                                          hostname,
                                                                          share,
                                                                          getMachineId(),
                                                                          type,
                                                                          machineencoding,
                                                                          tmpFileName,
                                                                          domainname,
                                                                          boundary);

                // A short read marks the last chunk, so a file of exactly 2 MiB ends with a third
                // request carrying 0 bytes (read returns -1 at end of file).
                if ((bytesRead = bis.read(buf, 0, bufSize)) != bufSize)
                {
                    isLastRecord = true;
                }
                // An empty file reads -1 at once; clamping to 0 turns that into one request with
                // no data, flagged as last.
                if (bytesRead < 0) bytesRead = 0;

                ByteArrayOutputStream baos = mrb.buildRequestBody(buf,
                                                                  bytesRead,
                                                                  sequenceNumber,
                                                                  isLastRecord);

                CgiConnection conn = new CgiConnection(getHandler(), baos,
                                                       NetFileUtil.uploadUrl,
                                                       ctype_line);

                br = conn.openReader();
                baos = null;
                sequenceNumber++;
            }
            while (bytesRead == bufSize);

            bis.close();
            bis = null;
            buf = null;
        }
        catch (FileNotFoundException ex)
        {
            String msg = "File Not Found : " + sourcename;

            System.out.println(msg);
        }
        catch (IOException ex)
        {
            String msg = "IOException : " + sourcename;

            System.out.println(msg);
        }

        return br;
    }

    /**
     * Fetches the listing once and caches it; later calls return false without contacting the
     * server unless refresh is true. Returns true only when a listing was requested and parsed.
     * Being synchronized, concurrent expands of the same node run one after another rather than
     * rebuilding the tables at the same time.
     */
    public synchronized boolean expand(boolean refresh) throws CodedException
    {
        if (!refresh && (files != null) && (subdirectories != null))
            return false;

        // New tables mean a refresh drops entries that the new listing no longer contains;
        // parseListing fills them.
        files = new Hashtable();
        subdirectories = new Hashtable();

        if (vms != null)
        {
            vms.acquireConnection(this);
        }
        else
            parent.relayEvent(this);

        if (NetFileUtil.netFileUrl.equals(""))
        {
            System.out.println("directory cannot expand, no URL");
            return false;
        }

        try
        {
            String query = "";
            String password;

            // Uses the same lookup order as getPassword.
            if (vms != null)
            {
                password = vms.getPassword();
            }
            else if (parent != null)
                password = parent.getPassword();
            else
                password = NetFileUtil.password;

            NetworkMachine self = getMachine();
            String id = getMachineId();
            String vmsShare = getVms().share;
            String username = getVms().getUsername();
            query = "func=expandDir&usersession=" +
                    NetFileUtil.encodeUrlUtf8(NetFileUtil.userSession) + "&username=" +
                    NetFileUtil.encodeUrlUtf8(username) + "&pass=" +
                    NetFileUtil.encodeUrlUtf8(password) + "&machine=" +
                    NetFileUtil.encodeUrlUtf8(self.machine) + "&type=" +
                    NetFileUtil.encodeUrlUtf8(self.machineType) + "&domain=" +
                    NetFileUtil.encodeUrlUtf8(self.domain) + "&dir=" +
                    NetFileUtil.encodeUrlUtf8(id) + "&VMS=" +
                    NetFileUtil.encodeUrlUtf8(vmsShare) + "&tmpdir=" +
                    NetFileUtil.encodeUrlUtf8(NetFileUtil.tempDir) +
                    "&j_encoding=UTF8" + "&machineencoding=" +
                    self.machineEncoding;

            CgiConnection conn = new CgiConnection(getHandler(), query, NetFileUtil.netFileUrl);
            BufferedReader br = conn.openReader();

            parseListing(br);
        }
        catch (IOException ioex)
        {
            System.out.println(ioex.getMessage());

            return false;
        }
        finally
        {
            // The machine is released on every exit from the try block, including when
            // parseListing throws a CodedException.
            getMachine().release();
        }

        return true;
    }

    /**
     * Always refuses: every call throws a CodedException with the dirstring title and the
     * warning13 text.
     */
    public void register(FileManagerFrame fmf, String old_name,
                         String new_name, String file_transfer,
                         boolean replaceAlways) throws CodedException
    {
        throw new CodedException((String)NetFileUtil
                                                        .messages.get("dirstring"),
                                                 (String)NetFileUtil.messages
                                                         .get("warning13"));
    }

    /**
     * Set only on the root node; null in children.
     */
    VmsSession vms;
    RemoteDirectory parent;
    String name;
    /**
     * Both tables stay null until the first expand; files are keyed by file name and
     * subdirectories by directory name.
     */
    Hashtable files;
    Hashtable subdirectories;
}
