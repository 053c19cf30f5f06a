import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.meltatra.portalserver.netmail.protocol.Account;
import com.meltatra.portalserver.netmail.protocol.Folder;
import com.meltatra.portalserver.netmail.protocol.Message;
import com.meltatra.portalserver.netmail.server.MailJobsTest;
import com.meltatra.portalserver.netmail.server.MailJobsTest.Ctl;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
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
        // The AppletContext proxy only records each showDocument call as "url target" in shown,
        // using "_self" for the one-argument form, and opens nothing; every other method returns
        // null, so getApplets gives null rather than an enumeration and getImage and getAudioClip
        // give nothing, unlike a browser's context.
        AppletContext context = (AppletContext) Proxy.newProxyInstance(cl, new Class[] { AppletContext.class }, (p, m, a) -> {
            if (m.getName().equals("showDocument"))
                shown.add(a[0] + " " + (a.length > 1 ? a[1] : "_self"));
            return null;
        });
        Map<String, String> params = Map.of("servletURL", "../NetMailServlet", "resourcesURL", resources,
            "exitURL", "../portal/bye.html");
        NetMail mail = new NetMail();
        // The AppletStub proxy gives one URL for both getCodeBase and getDocumentBase, which in a
        // browser are the applet's code directory and the page's own URL. isActive is always true
        // and appletResize does nothing. getParameter reads only the fixed map, so any other name
        // gives null.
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

    /** The body of a URL, fetched with the portal session cookie. */
    static String fetch(String url) throws Exception {
        try (java.io.InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    void appletReadsAMessageWithFullHeaderAndHiddenQuotesAndOpensItsAttachment() throws Exception {
        GreenMailUtil.sendAttachmentEmail("lena@localhost", "carol@localhost", "with file", "see file\r\n> quoted line",
            "file content".getBytes(), "text/x-demo", "demo.txt", "a file", MailJobsTest.mailHost.getSmtp().getServerSetup());
        NetMail mail = applet("lena");
        MailClient client = mail.mainWindow;
        Message m = (Message) client.folderPanel.folder.msgs.firstElement();
        EventQueue.invokeAndWait(() -> client.openReadWindow(m));
        settle(mail);
        MessageViewFrame read = (MessageViewFrame) client.readWindows.firstElement();
        assertTrue(read.bodyArea.getText().startsWith("From: carol@localhost\n"), read.bodyArea.getText());
        assertTrue(read.bodyArea.getText().endsWith("\n\nsee file\n> quoted line"), read.bodyArea.getText());
        assertEquals(8, m.flags & 8);

        // the full header comes from the mail host; quoted text can be hidden
        EventQueue.invokeAndWait(() -> {
            read.headerCheckbox.setState(true);
            read.itemStateChanged(new ItemEvent(read.headerCheckbox, ItemEvent.ITEM_STATE_CHANGED, read.headerCheckbox, ItemEvent.SELECTED));
        });
        settle(mail);
        EventQueue.invokeAndWait(() -> {
            read.bodyCheckbox.setState(false);
            read.itemStateChanged(new ItemEvent(read.bodyCheckbox, ItemEvent.ITEM_STATE_CHANGED, read.bodyCheckbox, ItemEvent.DESELECTED));
        });
        String text = read.bodyArea.getText();
        assertTrue(text.contains("\nSubject: with file\n") && text.contains("Message-ID: "), text);
        assertTrue(text.contains("\nsee file") && !text.contains("quoted line"), text);

        // the attachment opens from the server, and once downloaded, from the local web server
        shown.clear();
        press(read, read.openPartButton);
        String[] doc = shown.lastElement().split(" ");
        assertEquals("_blank", doc[1]);
        assertEquals("file content", fetch(doc[0]));
        EventQueue.invokeAndWait(() -> client.folderPanel.selectMessage(m));
        press(client, client.openItems[0]);
        settle(mail);
        assertTrue(m.isCached());
        press(read, read.openPartButton);
        doc = shown.lastElement().split(" ");
        assertTrue(doc[0].startsWith("http://localhost:" + client.countMessages() + "/"), doc[0]);
        assertEquals("file content", fetch(doc[0]));
        client.closeWindow();
    }

    /** The components of a window of a kind, in their order. */
    static <T> Vector<T> parts(java.awt.Container c, Class<T> kind, Vector<T> found) {
        for (java.awt.Component k : c.getComponents()) {
            if (kind.isInstance(k))
                found.add(kind.cast(k));
            if (k instanceof java.awt.Container)
                parts((java.awt.Container) k, kind, found);
        }
        return found;
    }

    /** Opens the folder dialog of a menu item, picks a folder or types a name, and presses OK. */
    static void pick(NetMail mail, MenuItem item, String folder, String name) throws Exception {
        MailClient client = mail.mainWindow;
        press(client, item);
        FolderPickerDialog d = client.dialog;
        EventQueue.invokeAndWait(() -> {
            for (int i = 0; folder != null && i < d.folderList.getItemCount(); i++)
                if (d.folderList.getItem(i).equals(folder))
                    d.folderList.select(i);
            if (name != null)
                parts(d, java.awt.TextField.class, new Vector<>()).firstElement().setText(name);
        });
        press(d, parts(d, java.awt.Button.class, new Vector<>()).firstElement());
        settle(mail);
    }

    static String subjects(Folder f) {
        String s = "";
        for (Object m : f.msgs) s += ((Message) m).subj + " ";
        return s.trim();
    }

    @Test
    void appletFoldersNewRenameOpenDeleteAndMessagesCopiedAndMoved() throws Exception {
        MailJobsTest.deliver("omar@localhost", "one", "1");
        MailJobsTest.deliver("omar@localhost", "two", "2");
        NetMail mail = applet("omar");
        MailClient client = mail.mainWindow;
        Account account = mail.session.primaryAccount;
        Message one = (Message) client.folderPanel.folder.msgs.elementAt(0), two = (Message) client.folderPanel.folder.msgs.elementAt(1);
        pick(mail, client.purgeItem, null, "Work");
        assertNotNull(account.getFolder("Work"));
        EventQueue.invokeAndWait(() -> client.folderPanel.selectMessage(two));
        pick(mail, client.unflagItem, "Work", null);
        assertFalse(two.isDeleted());
        EventQueue.invokeAndWait(() -> client.folderPanel.selectMessage(one));
        pick(mail, client.flagItem, "Work", null);
        assertTrue(one.isDeleted());
        pick(mail, client.copyItem, "Work", "Old");
        assertNull(account.getFolder("Work"));
        pick(mail, client.archiveItem, "Old", null);
        assertEquals("Old", client.folderPanel.getFolderName());
        assertEquals("two one", subjects(client.folderPanel.folder));
        press(client, client.inboxItem);
        settle(mail);
        pick(mail, client.moveItem, "Old", null);
        assertNull(account.getFolder("Old"));
        // a folder made on the mail host is listed right after Refresh Folder List
        javax.mail.Store store = javax.mail.Session.getInstance(new java.util.Properties()).getStore("imap");
        store.connect("127.0.0.1", MailJobsTest.mailHost.getImap().getPort(), "omar@localhost", "any");
        store.getFolder("Fresh").create(javax.mail.Folder.HOLDS_MESSAGES);
        store.close();
        press(client, client.syncItem);
        settle(mail);
        assertNotNull(account.getFolder("Fresh"));
        client.closeWindow();
    }

    @Test
    void appletDeletesUndeletesExpungesAndSearches() throws Exception {
        MailJobsTest.deliver("pia@localhost", "one", "1");
        MailJobsTest.deliver("pia@localhost", "two", "2");
        NetMail mail = applet("pia");
        MailClient client = mail.mainWindow;
        Folder inbox = client.folderPanel.folder;
        Message one = (Message) inbox.msgs.elementAt(0), two = (Message) inbox.msgs.elementAt(1);

        // the toggle button deletes the selected message, and undeletes it
        for (boolean deleted : new boolean[] { true, false }) {
            EventQueue.invokeAndWait(() -> {
                client.folderPanel.selectMessage(two);
                client.update(client.getGraphics());
            });
            press(client, client.toggleReadButton);
            settle(mail);
            assertEquals(deleted, two.isDeleted());
        }
        EventQueue.invokeAndWait(() -> client.folderPanel.selectMessage(one));
        press(client, client.toggleReadButton);
        press(client, client.expungeItem);
        settle(mail);
        assertTrue(one.isExpunged());
        assertEquals("two", subjects(inbox));

        // message search selects what it found
        MailJobsTest.deliver("pia@localhost", "three", "3");
        press(client, client.openButton);
        settle(mail);
        press(client, client.filterItem);
        SearchDialog search = client.optionsWindow;
        EventQueue.invokeAndWait(() -> search.textField.setText("three"));
        press(search, search.searchButton);
        settle(mail);
        Message[] found = client.folderPanel.getSelectedMessages();
        assertEquals(1, found.length);
        assertEquals("three", found[0].subj);
        client.closeWindow();
    }

    @Test
    void appletReplyTakesAPartOfTheMessageAndAnAddressFoundOnTheMailHostAndIsSent() throws Exception {
        GreenMailUtil.sendAttachmentEmail("rita@localhost", "carol@localhost", "report", "see file",
            "file content".getBytes(), "text/x-demo", "demo.txt", "a file", MailJobsTest.mailHost.getSmtp().getServerSetup());
        NetMail mail = applet("rita");
        MailClient client = mail.mainWindow;
        Message m = (Message) client.folderPanel.folder.msgs.firstElement();
        EventQueue.invokeAndWait(() -> client.folderPanel.selectMessage(m));
        press(client, client.replyButton);
        ComposeFrame c = (ComposeFrame) client.composeWindows.lastElement();

        // a part of the replied message, picked in the part dialog
        press(c, c.showPartsButton);
        PartPickerDialog parts = null;
        for (java.awt.Window w : c.getOwnedWindows())
            if (w instanceof PartPickerDialog)
                parts = (PartPickerDialog) w;
        java.awt.List list = parts(parts, java.awt.List.class, new Vector<>()).firstElement();
        EventQueue.invokeAndWait(() -> list.select(1));
        press(parts, parts(parts, java.awt.Button.class, new Vector<>()).firstElement());
        assertSame(m.messageParts[1], c.draft.attachments.firstElement());

        // the address book of the mail host finds the sender, who is added to Cc
        EventQueue.invokeAndWait(() -> {
            c.addressBookChoice.select(1);
            c.searchFieldChoice.select(4);
            c.searchField.setText("carol");
        });
        press(c, c.searchButton);
        settle(mail);
        assertEquals("carol@localhost", c.searchResults.getItem(0));
        EventQueue.invokeAndWait(() -> c.searchResults.select(0));
        press(c, c.addCcButton);
        assertEquals("carol@localhost", c.draft.cc.formattedList());

        int received = MailJobsTest.mailHost.getReceivedMessages().length;
        press(c, c.sendButton);
        settle(mail);
        assertTrue(MailJobsTest.mailHost.waitForIncomingEmail(5000, received + 2));
        jakarta.mail.internet.MimeMessage got = MailJobsTest.mailHost.getReceivedMessagesForDomain("carol@localhost")[0];
        assertEquals("Re: report", got.getSubject());
        assertEquals("carol@localhost", got.getHeader("Cc", ","));
        assertEquals("demo.txt", ((jakarta.mail.Multipart) got.getContent()).getBodyPart(1).getFileName());
        client.closeWindow();
    }

    @Test
    void appletPreferencesAreAppliedSavedAndReadAtTheNextStart() throws Exception {
        NetMail mail = applet("sam");
        MailClient client = mail.mainWindow;
        press(client, client.prefsItem);
        PreferencesDialog prefs = client.prefsWindow;
        EventQueue.invokeAndWait(() -> {
            prefs.indentPrefixField.setText("| ");
            prefs.sizeChoice.select("18");
            prefs.itemStateChanged(new ItemEvent(prefs.sizeChoice, ItemEvent.ITEM_STATE_CHANGED, "18", ItemEvent.SELECTED));
        });
        press(prefs, prefs.okButton);
        settle(mail);
        assertEquals(18, NetMail.monoFont.getSize());
        assertTrue(client.logArea.getText().endsWith("\n" + NetMail.getString("mf.M")), client.logArea.getText());
        client.closeWindow();

        NetMail next = applet("sam");
        assertEquals("| ", next.session.prefs.indentPrefix);
        assertEquals(18, next.session.prefs.textSize);
        next.mainWindow.closeWindow();
    }
}
