package com.meltatra.portalserver.netmail.server;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.meltatra.portalserver.netmail.protocol.*;
import com.meltatra.portalserver.session.service.InternalSession;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mail jobs through the protocol classes, the mail servlet (in Jetty) and GreenMail. */
public class MailJobsTest {
    public static GreenMail mailHost;
    static Server web;
    public static String servlet;
    static volatile String cookie;

    @BeforeAll
    public static void start() throws Exception {
        mailHost = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        mailHost.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mailHost.start();
        System.setProperty("ips.config", "../../data/platform.properties");
        System.setProperty("ips.mail.host", "127.0.0.1");
        System.setProperty("ips.mail.imap.port", "" + mailHost.getImap().getPort());
        System.setProperty("ips.mail.smtp.port", "" + mailHost.getSmtp().getPort());
        System.setProperty("ips.netmail.profiles", Files.createTempDirectory("netmail").toString());
        System.setProperty("ips.server.protocol", "http");
        System.setProperty("ips.server.host", "127.0.0.1");
        System.setProperty("ips.server.port", "8080");
        web = new Server();
        ServerConnector c = new ServerConnector(web);
        c.setHost("127.0.0.1");
        web.addConnector(c);
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.addServlet(MailServlet.class, "/NetMailServlet/*");
        web.setHandler(ctx);
        web.start();
        servlet = "http://127.0.0.1:" + c.getLocalPort() + "/NetMailServlet";
        CookieHandler.setDefault(new CookieHandler() {
            public Map<String, List<String>> get(URI u, Map<String, List<String>> h) {
                return cookie == null ? Collections.emptyMap()
                    : Collections.singletonMap("Cookie", Collections.singletonList("iwtSession=" + cookie));
            }
            public void put(URI u, Map<String, List<String>> h) {
            }
        });
    }

    @AfterAll
    public static void stop() throws Exception {
        web.stop();
        mailHost.stop();
    }

    /** Logs user in to the portal and returns the cookie. */
    public static String portalLogin(String user) {
        InternalSession s = InternalSession.newSession("portal");
        s.setClientID(user);
        s.activate();
        return cookie = s.getID().toString();
    }

    /** The applet's side: queues like NetMail and records every callback. */
    public static class Ctl implements Controller {
        public Session session = new Session();
        Request pending;
        boolean offline;
        LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

        public synchronized Request getRequest() {
            if (pending == null) {
                try {
                    pending = offline ? new Request(this)
                        : new Request(this, new URL(new URL(servlet), "NetMailServlet?nsid=" + session.getSessionId()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return pending;
        }
        public synchronized Request startRequest() {
            Request r = pending;
            pending = null;
            r.start();
            return r;
        }
        public Request beginProgress(String msg) { return startRequest(); }
        void told(Object... a) { calls.add(a); }
        public void newMessageSent(NewMessage m, String err) { told("sent", m, err); }
        public void folderUpdated(Folder f, int reason, int data) { told("folder", f, reason, data); }
        public void accountUpdated(Account a) { told("account", a); }
        public void foundAddresses(AddressBook b, AddressList l, String msg) { told("addresses", l, msg); }
        public void foundMessages(Message[] m) { told("found", m); }
        public void asyncResponse(int tag, Serializable[] objs) { told("async", tag, objs); }
        public void sessionUpdated(Session s) { told("session", s); }
        public void messagePartUpdated(MessagePart p) { told("part", p); }
        public void messageUpdated(Message m) { told("message", m); }
        public void copyFailed(Message m, Message c, int code) { told("copyFailed", code); }
        public void profileSaved(boolean ok) { told("profile", ok); }
        public void responseStarted(Request r, int n) { }
        public void responseBytesRead(Request r, int n) { }
        public void responseFinished(Request r, int code) { told("finished", code); }

        /** Sends what is queued and returns the callbacks up to responseFinished. */
        public Vector<Object[]> run() throws InterruptedException {
            startRequest();
            return await();
        }

        /** The callbacks of a started request, up to responseFinished. */
        Vector<Object[]> await() throws InterruptedException {
            Vector<Object[]> v = new Vector<>();
            for (Object[] a; (a = calls.poll(10, TimeUnit.SECONDS)) != null; ) {
                v.add(a);
                if (a[0].equals("finished"))
                    return v;
            }
            throw new AssertionError("no answer: " + v);
        }

        static Object[] get(Vector<Object[]> v, String kind) {
            for (Object[] a : v)
                if (a[0].equals(kind))
                    return a;
            throw new AssertionError(kind + " not in " + v.stream().map(a -> a[0]).toList());
        }

        public Ctl login(String user) throws Exception {
            portalLogin(user);
            session.init(this);
            Vector<Object[]> v = run();
            assertEquals(0, get(v, "finished")[1]);
            assertTrue(session.isConnected());
            return this;
        }

        Folder inbox() {
            return session.primaryAccount.getFolder("INBOX");
        }
    }

    public static void deliver(String to, String subject, String text) {
        GreenMailUtil.sendTextEmail(to, "carol@localhost", subject, text, mailHost.getSmtp().getServerSetup());
    }

    @Test
    void startShowsInboxAndAMessageIsRead() throws Exception {
        deliver("alice@localhost", "first", "hello\n> quoted");
        GreenMailUtil.sendAttachmentEmail("alice@localhost", "carol@localhost", "with file", "see file",
            "file content".getBytes(), "text/x-demo", "demo.txt", "a file", mailHost.getSmtp().getServerSetup());
        Ctl ctl = new Ctl().login("alice");
        Folder inbox = ctl.inbox();
        assertEquals(2, inbox.size());
        assertEquals(2, inbox.exists);
        Message m = (Message) inbox.getMessages().nextElement();
        assertEquals("first", m.subj);
        assertEquals("carol@localhost", m.from.formattedList());
        assertFalse(m.isCached());

        // read (as the read window loads it): the text part marks the message read; the full header
        MessagePart text = m.messageParts[0];
        assertEquals("text/plain", text.getMIMEType());
        text.load(ctl, false, false);
        m.loadFullHeader(ctl);
        Vector<Object[]> v = ctl.run();
        assertSame(text, Ctl.get(v, "part")[1]);
        assertEquals("hello\r\n> quoted", text.getContentAsString().trim());
        assertTrue(m.fullheader.contains("Subject: first") && m.fullheader.endsWith("\n\n"));
        assertTrue(m.isCached());
        m.flags = 0;
        inbox.open(ctl, 50);    // reload: the read flag comes back from the mail host
        assertEquals(3, Ctl.get(ctl.run(), "folder")[2]);
        assertEquals(8, m.flags & 8);

        // the attachment as the applet opens it from the server
        Message second = (Message) inbox.msgs.elementAt(1);
        OtherMessagePart file = (OtherMessagePart) second.messageParts[1];
        assertTrue(second.hasAttachments());
        assertEquals("demo.txt", file.filename);
        assertEquals(2, second.load(ctl, false, true));    // download for offline, not marked read
        ctl.await();
        assertTrue(second.isCached());
        assertEquals(0, second.flags & 8);
        URL u = new URL(new URL(servlet), "NetMailServlet/nsid=" + ctl.session.getSessionId()
            + "&viewAttachment=yes&" + file.getRef().toArgString() + "/demo.txt");
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        try (InputStream in = c.getInputStream()) {
            assertEquals("file content", new String(in.readAllBytes()));
        }
        assertTrue(c.getContentType().startsWith("text/x-demo"));

        // forward: the message itself and a part of it go along from the mail host
        NewMessage fwd = new NewMessage();
        fwd.to.addAddresses("hank@localhost", null);
        Message copy = (Message) second.clone();
        copy.isAttachment = true;
        fwd.attachments.addElement(copy);
        fwd.attachments.addElement(file);
        fwd.send(ctl);
        assertNull(Ctl.get(ctl.run(), "sent")[2]);
        assertTrue(mailHost.waitForIncomingEmail(5000, 3));
        jakarta.mail.internet.MimeMessage got = mailHost.getReceivedMessagesForDomain("hank@localhost")[0];
        jakarta.mail.Multipart mp = (jakarta.mail.Multipart) got.getContent();
        assertEquals(3, mp.getCount());
        assertTrue(mp.getBodyPart(1).isMimeType("message/rfc822"));
        assertEquals("demo.txt", mp.getBodyPart(2).getFileName());
    }

    @Test
    void composedMessageArrivesIsLoggedAndItsAddressesAreFound() throws Exception {
        Ctl ctl = new Ctl().login("dave");
        NewMessage m = new NewMessage();
        m.to.addAddresses("Bob B <bob@localhost>", null);
        m.subj = "report";
        m.body = "see attached";
        File f = Files.createTempFile("att", ".txt").toFile();
        Files.writeString(f.toPath(), "attached text");
        m.attachments.addElement(new FileMessagePart(f));
        m.log = true;
        m.send(ctl);
        Object[] sent = Ctl.get(ctl.run(), "sent");
        assertSame(m, sent[1]);
        assertNull(sent[2]);
        assertTrue(mailHost.waitForIncomingEmail(5000, 1));
        jakarta.mail.internet.MimeMessage got = mailHost.getReceivedMessagesForDomain("bob@localhost")[0];
        assertEquals("report", got.getSubject());
        assertEquals("dave@localhost", got.getFrom()[0].toString());
        assertTrue(GreenMailUtil.getBody(got).contains("attached text"));

        // logged to Sent: the folder list shows it, and it holds the message
        ctl.session.primaryAccount.listAll(ctl);
        Ctl.get(ctl.run(), "account");
        Folder sentFolder = ctl.session.primaryAccount.getFolder("Sent");
        sentFolder.open(ctl, 10);
        ctl.run();
        assertEquals("report", ((Message) sentFolder.getMessages().nextElement()).subj);

        // the mail host's address book finds the addressee
        AddressBook book = ctl.session.addressBooks[1];
        book.search(ctl, "bob", 4, 10);
        AddressList found = (AddressList) Ctl.get(ctl.await(), "addresses")[1];
        assertEquals("Bob B <bob@localhost>", ((Address) found.addresses.elementAt(0)).getAddress(true));

        // a bad address: the error comes back for the applet to show
        NewMessage bad = new NewMessage();
        bad.to.addresses.addElement(new Address(null, "x@@y"));
        bad.send(ctl);
        assertNotNull(Ctl.get(ctl.run(), "sent")[2]);
        assertThrows(IllegalArgumentException.class, () -> new AddressList().addAddresses("no address", null));
        assertThrows(IllegalArgumentException.class, () -> new AddressList().addAddresses("x <y@z", null));
    }

    @Test
    void deleteExpungeNewMailFoldersAndSearch() throws Exception {
        deliver("erin@localhost", "one", "1");
        deliver("erin@localhost", "two", "2");
        Ctl ctl = new Ctl().login("erin");
        Folder inbox = ctl.inbox();
        Message one = (Message) inbox.msgs.elementAt(0), two = (Message) inbox.msgs.elementAt(1);

        // folders: create, copy a message in, rename
        Folder work = new Folder(ctl.session.primaryAccount, "Work", false);
        work.create(ctl);
        two.copyTo(ctl, work);
        work.rename(ctl, "Old");
        Vector<Object[]> v = ctl.run();
        assertEquals(0, Ctl.get(v, "finished")[1]);
        assertSame(work, ctl.session.primaryAccount.getFolder("Old"));
        work.open(ctl, 10);
        ctl.run();
        assertEquals("two", ((Message) work.getMessages().nextElement()).subj);
        work.delete(ctl);
        assertEquals(5, Ctl.get(ctl.run(), "folder")[2]);
        assertNull(ctl.session.primaryAccount.getFolder("Old"));

        // search on the mail host
        SearchCriteria c = new SearchCriteria();
        c.text = "two";
        inbox.search(ctl, c);
        Message[] found = (Message[]) Ctl.get(ctl.run(), "found")[1];
        assertEquals(1, found.length);
        assertSame(two, found[0]);

        // delete, expunge; mail that came meanwhile is reported with the answer
        one.setFlag(ctl, (byte) 4, true);
        inbox.expunge(ctl);
        deliver("erin@localhost", "three", "3");
        mailHost.waitForIncomingEmail(5000, 5);
        v = ctl.run();
        assertSame(one, Ctl.get(v, "message")[1]);
        assertTrue(one.isExpunged());
        assertEquals(1, two.IMAPnumber());
        Object[] async = Ctl.get(v, "async");
        assertEquals(7, async[1]);
        assertEquals("three", ((Message) ((Vector) ((Serializable[]) async[2])[1]).elementAt(0)).subj);
    }

    @Test
    void profileIsSavedAndReadAtTheNextStart() throws Exception {
        Ctl ctl = new Ctl().login("fred");
        ctl.session.prefs.signature = "-- fred";
        ctl.session.pab.addressBook.put("team", "a@localhost,b@localhost");
        ctl.session.saveProfile(ctl);
        assertEquals(true, Ctl.get(ctl.run(), "profile")[1]);

        Ctl next = new Ctl().login("fred");
        assertEquals("-- fred", next.session.prefs.signature);
        AddressList l = new AddressList();
        l.addAddresses("team, c@localhost", next.session.pab);
        assertEquals("a@localhost, b@localhost, c@localhost", l.formattedList());
        next.session.pab.search(next, "tea", 0, 10);
        assertEquals(2, ((AddressList) Ctl.get(next.await(), "addresses")[1]).size());
    }

    @Test
    void withoutPortalSessionOrWithAnUnknownOneTheRequestSaysSo() throws Exception {
        Ctl ctl = new Ctl().login("gina");
        cookie = null;
        ctl.inbox().open(ctl, 10);
        assertEquals(5, Ctl.get(ctl.run(), "finished")[1]);
        portalLogin("gina");
        ctl.session.sessionId = "unknown";
        ctl.inbox().open(ctl, 10);
        assertEquals(6, Ctl.get(ctl.run(), "finished")[1]);
    }
}
