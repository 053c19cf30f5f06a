import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.portalserver.netmail.protocol.Message;
import com.meltatra.portalserver.netmail.server.MailJobsTest;
import com.meltatra.portalserver.netmail.server.MailJobsTest.Ctl;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The applet's own jobs that talk to the mail server: NetMail started as its page starts it, with
 * the mail servlet (in Jetty) and GreenMail of MailJobsTest behind it.
 */
class MailAppletJobsTest {

    @BeforeAll
    static void start() throws Exception {
        MailJobsTest.start();
    }

    @AfterAll
    static void stop() throws Exception {
        MailJobsTest.stop();
    }

    /** The documents the applet asked the browser to show: "url target". */
    static Vector<String> shown = new Vector<>();

    /** Starts the applet NetMail for the portal user as its page does, and waits for INBOX. */
    static NetMail applet(String user) throws Exception {
        MailJobsTest.portalLogin(user);
        java.lang.reflect.Field started = NetMail.class.getDeclaredField("initialized");
        started.setAccessible(true);
        started.set(null, false);
        URL codeBase = new URL(new URL(MailJobsTest.servlet), "/netmail/");
        String resources = MailAppletJobsTest.class.getResource("/META-INF/resources/netmail/NetMail.properties").toString();
        ClassLoader cl = MailAppletJobsTest.class.getClassLoader();
        AppletContext context = (AppletContext) Proxy.newProxyInstance(cl, new Class[] { AppletContext.class }, (p, m, a) -> {
            if (m.getName().equals("showDocument"))
                shown.add(a[0] + " " + (a.length > 1 ? a[1] : "_self"));
            return null;
        });
        Map<String, String> params = Map.of("servletURL", "../NetMailServlet", "resourcesURL", resources,
            "exitURL", "../portal/bye.html");
        NetMail mail = new NetMail();
        mail.setStub((AppletStub) Proxy.newProxyInstance(cl, new Class[] { AppletStub.class }, (p, m, a) -> {
            switch (m.getName()) {
            case "getCodeBase": case "getDocumentBase": return codeBase;
            case "getAppletContext": return context;
            case "getParameter": return params.get(a[0]);
            case "isActive": return true;
            default: return null;
            }
        }));
        mail.init();
        settle(mail);
        assertEquals(NetMail.STATE_READY, mail.state);
        assertEquals("INBOX", mail.mainWindow.folderPanel.getFolderName());
        return mail;
    }

    /** Waits until the applet's requests are answered. */
    static void settle(NetMail mail) throws InterruptedException {
        for (int i = 0; i < 500 && !mail.requests.isEmpty(); i++)
            Thread.sleep(20);
        assertTrue(mail.requests.isEmpty());
    }

    /** Presses a button or menu item of a window, on the event thread. */
    static void press(java.awt.event.ActionListener window, Object source) throws Exception {
        EventQueue.invokeAndWait(() -> window.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "")));
    }

    @Test
    void appletStartsWithInboxFetchesOlderHeadersAndReloads() throws Exception {
        for (int i = 1; i <= 3; i++)
            MailJobsTest.deliver("ivan@localhost", "m" + i, "text " + i);
        Ctl ctl = new Ctl().login("ivan");
        ctl.session.prefs.initialHeaders = 2;
        ctl.session.saveProfile(ctl);
        ctl.run();

        NetMail mail = applet("ivan");
        MailClient client = mail.mainWindow;
        MessageListPanel list = client.folderPanel;
        assertEquals(2, list.getRowCount());
        press(client, client.fetchMoreItem);
        settle(mail);
        assertEquals(3, list.getRowCount());
        int received = MailJobsTest.mailHost.getReceivedMessages().length;
        MailJobsTest.deliver("ivan@localhost", "m4", "text 4");
        MailJobsTest.mailHost.waitForIncomingEmail(5000, received + 1);
        press(client, client.openButton);
        settle(mail);
        assertEquals(4, list.getRowCount());
        assertEquals("m4", ((Message) list.folder.msgs.lastElement()).subj);
        client.closeWindow();
    }

    @Test
    void appletDisconnectsSendsTheOutboxAfterConnectingStartsANewSessionAndExits() throws Exception {
        NetMail mail = applet("judy");
        MailClient client = mail.mainWindow;
        press(client, client.disconnectItem);
        settle(mail);
        assertEquals(NetMail.STATE_BADSESSION, mail.state);

        // written while disconnected, the message waits in the outbox until it is sent again
        press(client, client.newMessageButton);
        ComposeFrame c = (ComposeFrame) client.composeWindows.lastElement();
        c.addressField.setText("kim@localhost");
        c.subjectField.setText("queued");
        press(c, c.sendButton);
        settle(mail);
        assertEquals(1, mail.session.outbox.msgs.size());
        press(client, client.connectItem);
        settle(mail);
        assertEquals(NetMail.STATE_READY, mail.state);
        int received = MailJobsTest.mailHost.getReceivedMessages().length;
        OutboxFrame outbox = client.outboxWindow;
        outbox.messageList.select(0);
        press(outbox, outbox.readButton);
        ComposeFrame again = (ComposeFrame) client.composeWindows.lastElement();
        press(again, again.sendButton);
        settle(mail);
        assertEquals(0, mail.session.outbox.msgs.size());
        assertTrue(MailJobsTest.mailHost.waitForIncomingEmail(5000, received + 1));
        assertEquals("queued", MailJobsTest.mailHost.getReceivedMessagesForDomain("kim@localhost")[0].getSubject());

        // a new session: a new main window on a new session's INBOX
        press(client, client.loginItem);
        settle(mail);
        assertEquals(NetMail.STATE_READY, mail.state);
        assertNotSame(client, mail.mainWindow);
        assertEquals("INBOX", mail.mainWindow.folderPanel.getFolderName());

        // exit: disconnects, stops the local web server and goes to the exit page
        int port = mail.mainWindow.countMessages();
        shown.clear();
        press(mail.mainWindow, mail.mainWindow.exitItem);
        settle(mail);
        assertEquals(NetMail.STATE_EXITED, mail.state);
        assertEquals("[" + new URL(new URL(MailJobsTest.servlet), "/portal/bye.html") + " _self]", shown.toString());
        assertThrows(java.net.ConnectException.class, () -> new java.net.Socket("127.0.0.1", port).close());
    }
}
