/*
 * Tests how the file-job classes build request bodies and read replies, by pointing NetFileUtil's
 * service URLs at one FakeFileService started once for the class and checking the bodies it
 * records. Each test queues replies with svc.reply before the call that uses them, so the replies
 * must be queued in the order the requests are sent, and lastBody reads the newest recorded body.
 * The service, the rp instance and the LocationManager are static and shared by all tests.
 * NetFileUtil's static fields (URLs, messages, properties, session values) also keep their values
 * from one test to the next, so a test that changes them affects the tests that run after it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reply and request rules of the file jobs, through the applet's own classes against a
 * stand-in service on 127.0.0.1.
 */
class FileJobRulesTest {
    /**
     * Shared by every test, and its recorded bodies pile up, so tests either read lastBody or
     * index bodies from a count taken just before their own requests.
     */
    static FakeFileService svc;
    static rp applet;
    static LocationManager lm;

    @BeforeAll
    static void start() throws Exception {
        svc = new FakeFileService();
        // Requests from the classes under test go to svc; uploads use the same address with Upload
        // appended, so upload bodies are recorded in the same list.
        NetFileUtil.netFileUrl = svc.url;
        NetFileUtil.uploadUrl = svc.url + "Upload";
        // These are the message keys the code looks up when a reply reports an error; the error4
        // text matches the unknown-host reply used in machineTypeReplies.
        NetFileUtil.messages.put("error4", "unknown host");
        NetFileUtil.messages.put("getmachfunc", "no type");
        NetFileUtil.messages.put("error11", "share error");
        applet = new rp();
        // Machines created in the tests are built on this LocationManager, and the loadLocation
        // cases in machineTypeReplies go through it.
        lm = new LocationManager(applet);
    }

    static String lastBody() throws Exception {
        // Index size - 1 is the request sent by the most recent call.
        return svc.body(svc.bodies.size() - 1);
    }

    @Test
    void machineTypeReplies() throws Exception {
        NetworkMachine m = new NetworkMachine(lm, "nt1", "", "", "ISO-8859-1");
        // The asserts below take the type NT from the ?NT line and hostName CORP from the line
        // after it.
        svc.reply("\n?NT\nCORP\n");
        m.detectMachineType();
        assertEquals("NT", m.getMachineType());
        // Detecting NT also switches the path separator to a backslash.
        assertEquals("\\", m.pathSeparator);
        assertEquals("CORP", m.hostName);
        assertTrue(lastBody().startsWith("func=getMachineType&machine=nt1&domain=&usersession="), lastBody());
        // The body carries pass=null here, and j_encoding stays UTF8 while machineencoding takes
        // the machine's ISO-8859-1.
        assertTrue(lastBody().contains("&pass=null&type=autodetect&j_encoding=UTF8&machineencoding=ISO-8859-1&tmpdir="));

        // an unknown host keeps its own exception (the add-machine warning); other failures do not
        svc.reply("ERROR:ghost: unknown host");
        // An ERROR reply that ends in the unknown-host text must come out of loadLocation as a
        // ConnectionException.
        assertThrows(ConnectionException.class, () -> lm.loadLocation("ghost", "", "", null, true));
        svc.reply("ERROR:refused");
        // assertThrows also accepts subclasses, so the instanceof check is needed to prove that
        // this other failure is a plain CodedException.
        CodedException e = assertThrows(CodedException.class, () -> lm.loadLocation("ghost", "", "", null, true));
        assertFalse(e instanceof ConnectionException);
    }

    @Test
    void shareAndDirectoryListings() throws Exception {
        NetworkMachine m = new NetworkMachine(lm, "srv", "", "", "ISO-8859-1");
        // The type and separator are set by hand, so login is the first request this session
        // sends.
        m.setMachineType("UNIX");
        m.pathSeparator = "/";
        VmsSession s = new VmsSession(m, "/home/joe", "pw", "joe");
        // ?FTP replaces the machine type, D lines are directories, and F lines are files with
        // tab-separated size and date; the empty line ends the listing, so "late" after OK is
        // never added.
        svc.reply("?FTP\nD\tsub\nF\ta.txt\t12\t2024-01-01 10:00\n\nOK\nD\tlate\n");
        assertTrue(s.login(true));
        assertTrue(s.directories.containsKey("sub"));
        assertTrue(s.entries.containsKey("a.txt"));
        assertFalse(s.directories.containsKey("late"));
        assertEquals("FTP", m.getMachineType());
        // The share path /home/joe is form-encoded as %2Fhome%2Fjoe in the VMS parameter.
        assertTrue(lastBody().contains("&username=joe&pass=pw&machine=srv&domain=&type=UNIX&machineencoding=ISO-8859-1"
                + "&j_encoding=UTF8&VMS=%2Fhome%2Fjoe&tmpdir="), lastBody());

        // names of one or two characters stay in a directory listing
        RemoteDirectory d = (RemoteDirectory) s.directories.get("sub");
        svc.reply("D\tab\nD\tc\nF\tx.txt\t1\t2024\n");
        assertTrue(d.expand(true));
        assertTrue(d.subdirectories.containsKey("ab") && d.subdirectories.containsKey("c"));
        assertTrue(d.files.containsKey("x.txt"));
        // The dir parameter is the directory's path below the share (/sub), and the share itself
        // is still sent as VMS.
        assertTrue(lastBody().contains("&dir=%2Fsub&VMS=%2Fhome%2Fjoe"), lastBody());

        // a wrong password clears the machine's password too
        m.setPassword("old");
        svc.reply("ERROR:Login failed:password");
        assertThrows(ShareException.class, () -> s.login(true));
        // After the failed login the machine no longer holds the old password.
        assertNull(m.getPassword());
    }

    @Test
    void uploadChunks(@TempDir File dir) throws Exception {
        NetworkMachine m = new NetworkMachine(lm, "srv", "", "", "ISO-8859-1");
        m.pathSeparator = "/";
        RemoteDirectory d = new VmsSession(m, "docs", "pw", "joe").addDirectory("in");
        File f = new File(dir, "one.bin");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Exactly 1 MiB of zero bytes; the asserts below show that this fills exactly one data
            // packet.
            out.write(new byte[1024 * 1024]);
        }
        // Bodies from earlier tests are still recorded, so counts and indexes below are taken from
        // this size.
        int before = svc.bodies.size();
        // One reply for each of the two packet requests this upload sends.
        svc.reply("OK");
        svc.reply("OK");
        assertNotNull(d.uploadMultipart(f.getPath(), "one.bin", "joe", "pw", "srv", "docs", "", "UNIX",
                "ISO-8859-1", "", applet, ""));
        // exactly one chunk of data: a second, empty request carries the last-packet flag
        assertEquals(before + 2, svc.bodies.size());
        String first = svc.body(before), last = svc.body(before + 1);
        // The first packet carries the whole MiB plus the multipart headers, so its body is longer
        // than 1024 * 1024.
        assertTrue(first.length() > 1024 * 1024);
        assertTrue(first.contains("name=\"packetNumber\"\r\n\r\n0\r\n") && first.contains("name=\"isLastPacket\"\r\n\r\nfalse\r\n"));
        // In the last packet the file part is empty: the part headers are followed directly by the
        // boundary.
        assertTrue(last.contains("application/octet-stream\r\n\r\n\r\n----"));
        assertTrue(last.contains("name=\"packetNumber\"\r\n\r\n1\r\n") && last.contains("name=\"isLastPacket\"\r\n\r\ntrue\r\n----")
                && last.endsWith("--\r\n"));
        String tmp = "name=\"tmpfilename\"\r\n\r\n";
        // Splitting from the tmpfilename header gives the header line at [0], the blank line at
        // [1] and the value at [2], so both packets must name the same temporary file.
        assertEquals(first.substring(first.indexOf(tmp)).split("\r\n")[2], last.substring(last.indexOf(tmp)).split("\r\n")[2]);
        assertTrue(first.contains("name=\"dir\"\r\n\r\n/in\r\n") && first.contains("name=\"DestFilename\"\r\n\r\none.bin\r\n"));

        // an empty file is sent as one last packet
        File empty = new File(dir, "empty.txt");
        empty.createNewFile();
        svc.reply("OK");
        // A zero-length file is sent as a single request.
        d.uploadMultipart(empty.getPath(), "empty.txt", "joe", "pw", "srv", "docs", "", "UNIX", "ISO-8859-1", "", applet, "");
        assertEquals(before + 3, svc.bodies.size());
        // That single request is packet 0 and also carries the true last-packet flag.
        assertTrue(svc.body(before + 2).contains("name=\"packetNumber\"\r\n\r\n0\r\n") && lastBody().contains("\r\n\r\ntrue\r\n----"));
    }

    @Test
    void sessionInfoRoundTrip() throws Exception {
        NetFileUtil.setCurrentPath("reset");
        // Both are reset so that the saved hostlist holds only the two folders added here.
        NetFileUtil.properties.clear();
        NetFileUtil.addFolder("srv");
        NetFileUtil.addFolder("nt1*CORP");
        // Host data is kept as pipe-separated key=value pairs; the space in "p w" turns into + in
        // the form body.
        NetFileUtil.properties.put("srv", "type=UNIX|username=joe|password=p w|share=/home/joe");
        NetFileUtil.userSession = "sess 1";
        NetFileUtil.windowLocation = "10|20";
        NetFileUtil.windowSize = "640|480";
        svc.reply("");
        applet.saveSession();
        // Worked: hostlist srv^nt1*CORP^ is encoded with %5E for ^, and only srv has a properties
        // entry, so hostdata holds just name=srv followed by its stored pairs.
        assertEquals("func=putSessionInfo&usersession=sess+1&hostlist=srv%5Ent1*CORP%5E&hostdata=name%3Dsrv%7Ctype%3DUNIX"
                + "%7Cusername%3Djoe%7Cpassword%3Dp+w%7Cshare%3D%2Fhome%2Fjoe%5E&winloc=10%7C20&j_encoding=UTF8"
                + "&winsize=640%7C480", lastBody());

        // the next start reads them back from initOptions
        NetFileUtil.initUrl = svc.url + "Init";
        NetFileUtil.properties.clear();
        // Lines are key=value and the iwtNetFile- keys fill NetFileUtil; reading stops at the
        // empty line, so userid=late is never applied.
        svc.reply("usersession=abc\nuserid=joe\niwtNetFile-hostlist=srv^nt1*CORP^\n"
                + "iwtNetFile-hostdata=name=srv|type=UNIX|share=/a=b^\niwtNetFile-winsize=700|500\n"
                + "iwtNetFile-allowdelete=true\n\nuserid=late\n");
        // An empty string means the init options were read without error.
        assertEquals("", applet.readInitOptions());
        assertEquals("func=initOptions&appletonly=yes", lastBody());
        assertEquals("abc", NetFileUtil.userSession);
        assertEquals("joe", NetFileUtil.getUserId());
        assertEquals("srv^nt1*CORP^", NetFileUtil.getCurrentPath());
        assertEquals("700|500", NetFileUtil.windowSize);
        assertTrue(NetFileUtil.allowDelete);
        NetFileUtil.parseShareParams();
        // The stored entry loses its name=srv pair, and the value /a=b keeps its own = sign.
        assertEquals("type=UNIX|share=/a=b", NetFileUtil.properties.get("srv"));

        // without an InitURL the error16 text is fetched with the resources and returned
        NetFileUtil.initUrl = "";
        svc.reply("error16=No init URL\n");
        // With no InitURL, readInitOptions sends the resource request and returns the error16 text
        // taken from that reply.
        assertEquals("No init URL", applet.readInitOptions());
    }
}
