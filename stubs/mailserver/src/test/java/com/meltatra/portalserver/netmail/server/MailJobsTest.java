/*
 * Runs mail jobs end to end. start boots GreenMail with SMTP and IMAP on free ports and with
 * authentication disabled, points the ips.* system properties at it, and serves MailServlet from
 * Jetty on a free loopback port. portalLogin creates an activated portal session and keeps its ID
 * in the static cookie, which the default CookieHandler then sends as iwtSession. Ctl plays the
 * applet's Controller: it holds one pending Request at a time and starts it. It queues each
 * callback so that await can return them up to responseFinished, failing after ten seconds with
 * none.
 */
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
import java.io.Serializable;
import java.net.CookieHandler;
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
        // Unlike java.net.CookieManager, this handler stores nothing from responses because put is
        // empty. It offers the same cookie for every URI, so only portalLogin or a direct
        // assignment changes what is sent, and a null cookie sends none.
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
    void forwardTakesTheMessageAndAPartOfItFromTheMailHost() throws Exception {
        GreenMailUtil.sendAttachmentEmail("alice@localhost", "carol@localhost", "with file", "see file",
            "file content".getBytes(), "text/x-demo", "demo.txt", "a file", mailHost.getSmtp().getServerSetup());
        Ctl ctl = new Ctl().login("alice");
        Message m = (Message) ctl.inbox().msgs.elementAt(0);
        OtherMessagePart file = (OtherMessagePart) m.messageParts[1];
        NewMessage fwd = new NewMessage();
        fwd.to.addAddresses("hank@localhost", null);
        Message copy = (Message) m.clone();
        copy.isAttachment = true;
        fwd.attachments.addElement(copy);
        fwd.attachments.addElement(file);
        int received = mailHost.getReceivedMessages().length;
        fwd.send(ctl);
        assertNull(Ctl.get(ctl.run(), "sent")[2]);
        assertTrue(mailHost.waitForIncomingEmail(5000, received + 1));
        jakarta.mail.internet.MimeMessage got = mailHost.getReceivedMessagesForDomain("hank@localhost")[0];
        jakarta.mail.Multipart mp = (jakarta.mail.Multipart) got.getContent();
        assertEquals(3, mp.getCount());
        assertTrue(mp.getBodyPart(1).isMimeType("message/rfc822"));
        assertEquals("demo.txt", mp.getBodyPart(2).getFileName());
    }

    @Test
    void composedMessageArrivesAndIsLogged() throws Exception {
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

        // a bad address: the error comes back for the applet to show
        NewMessage bad = new NewMessage();
        bad.to.addresses.addElement(new Address(null, "x@@y"));
        bad.send(ctl);
        assertNotNull(Ctl.get(ctl.run(), "sent")[2]);
        assertThrows(IllegalArgumentException.class, () -> new AddressList().addAddresses("no address", null));
    }

    @Test
    void newMailIsReportedWithTheNextAnswer() throws Exception {
        deliver("erin@localhost", "one", "1");
        Ctl ctl = new Ctl().login("erin");
        Message one = (Message) ctl.inbox().msgs.elementAt(0);
        int received = mailHost.getReceivedMessages().length;
        deliver("erin@localhost", "three", "3");
        mailHost.waitForIncomingEmail(5000, received + 1);
        one.setFlag(ctl, (byte) 4, true);
        Object[] async = Ctl.get(ctl.run(), "async");
        assertEquals(7, async[1]);
        assertEquals("three", ((Message) ((Vector) ((Serializable[]) async[2])[1]).elementAt(0)).subj);
    }

    @Test
    void personalAddressBookGroupsExpandAndAreFound() throws Exception {
        Ctl ctl = new Ctl().login("fred");
        ctl.session.pab.addressBook.put("team", "a@localhost,b@localhost");
        AddressList l = new AddressList();
        l.addAddresses("team, c@localhost", ctl.session.pab);
        assertEquals("a@localhost, b@localhost, c@localhost", l.formattedList());
        ctl.session.pab.search(ctl, "tea", 0, 10);
        assertEquals(2, ((AddressList) Ctl.get(ctl.await(), "addresses")[1]).size());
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
