/*
 * Drives the mail applet's window jobs without a server. applet() builds a NetMail whose stub and
 * context are dynamic proxies, with a Session made in place. Each test builds folders and messages
 * in memory, fires the ActionEvents and ItemEvents that clicks would send, and checks the
 * resulting windows, drafts, flags, dialogs and shown documents. Every test runs its body through
 * onEventThread and ends with closeWindow; the static shown vector is shared by all tests.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.portalserver.netmail.protocol.Folder;
import com.meltatra.portalserver.netmail.protocol.Message;
import com.meltatra.portalserver.netmail.protocol.MessagePart;
import com.meltatra.portalserver.netmail.protocol.OtherMessagePart;
import com.meltatra.portalserver.netmail.protocol.Session;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The jobs of the read and compose windows and of the main window's menus, offline,
 * driven on the event thread as the applet's own events are.
 */
class MailWindowJobsTest {

    /**
     * Like Runnable but allowed to throw checked exceptions, so test bodies can call methods that
     * declare them.
     */
    interface Job {
        void run() throws Exception;
    }

    /**
     * Runs the job synchronously on the AWT event thread and rethrows what it threw, so a failed
     * assertion inside it fails the test.
     */
    static void onEventThread(Job job) throws Throwable {
        try {
            EventQueue.invokeAndWait(() -> {
                try {
                    job.run();
                } catch (Exception e) {
                    // Checked exceptions are wrapped to leave the lambda; invokeAndWait then
                    // reports any throwable as an InvocationTargetException.
                    throw new RuntimeException(e);
                }
            });
        } catch (InvocationTargetException e) {
            // The cause is the original error or unchecked exception, or the RuntimeException
            // wrapper for a checked one.
            throw e.getCause();
        }
    }

    /** The documents the applet asked the browser to show: "url target". */
    static Vector<String> shown = new Vector<>();

    /** The applet offline, with its resources, in the code base the gateway gives it. */
    static NetMail applet() throws Exception {
        URL codeBase = new URL("http://127.0.0.1:8443/http://127.0.0.1:8080/portal/netmail/");
        // A file URL built from a path relative to the working directory, so the tests must run
        // from the module root for the properties to be found.
        String resources = new File("src/main/resources/META-INF/resources/netmail/NetMail.properties").toURI().toString();
        ClassLoader cl = MailWindowJobsTest.class.getClassLoader();
        AppletContext context = (AppletContext) Proxy.newProxyInstance(cl, new Class[] { AppletContext.class },
            (p, m, a) -> {
                // Records each showDocument call as "url target"; the one-argument form is logged
                // with _self. Every other context method returns null.
                if (m.getName().equals("showDocument")) shown.add(a[0] + " " + (a.length > 1 ? a[1] : "_self"));
                return null;
            });
        // Answers the code base and the document base with the same URL and knows three
        // parameters; any other parameter name gets null.
        AppletStub stub = (AppletStub) Proxy.newProxyInstance(cl, new Class[] { AppletStub.class }, (p, m, a) -> {
            switch (m.getName()) {
            case "getCodeBase": case "getDocumentBase": return codeBase;
            case "getAppletContext": return context;
            case "getParameter": return a[0].equals("resourcesURL") ? resources
                : a[0].equals("servletURL") ? "../NetMailServlet" : a[0].equals("helpURL") ? "help/mail.html" : null;
            case "isActive": return true;
            default: return null;
            }
        });
        NetMail mail = new NetMail();
        // The stub must be set before loadResources and getParameter run, since Applet answers
        // getParameter through its stub.
        mail.setStub(stub);
        mail.loadResources();
        // Kept relative, "../NetMailServlet", as the stub gives it.
        mail.servletURL = mail.getParameter("servletURL");
        // The Session is made here rather than coming from an INIT answer; replyToAddress names
        // the user, whom reply-to-all leaves out of its recipients.
        mail.session = new Session();
        mail.session.prefs.replyToAddress = "alice@localhost";
        mail.mainWindow = new MailClient(mail);
        mail.state = NetMail.STATE_BADSESSION;
        return mail;
    }

    /** A message with its text loaded, added to the folder. */
    static Message message(Folder folder, int n, String from, String subject, String text) {
        // msgnum and uid both take n; every message is addressed to alice and bob, so the user's
        // own address is among the recipients.
        Message m = new Message();
        m.msgnum = n;
        m.uid = n;
        m.from.addAddresses(from, null);
        m.to.addAddresses("alice@localhost, bob@localhost", null);
        m.subj = subject;
        // The only part is text/plain with its content already set, made from the string in the
        // platform's default charset.
        OtherMessagePart part = new OtherMessagePart();
        part.MIMEType = "text/plain";
        part.owner = m;
        part.content = text.getBytes();
        m.messageParts = new MessagePart[] { part };
        folder.addMessage(m);
        return m;
    }

    static ActionEvent click(Object source) {
        // The command string is empty, so the handlers have to tell buttons and menu items apart
        // by the event's source.
        return new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "");
    }

    /** The texts of the open information dialogs. */
    static String dialogs() {
        // Joins each open dialog's text followed by "|", in openDialogs order, giving "" when none
        // is open. The cast takes the first component of an InfoDialog to be its TextCanvas.
        String s = "";
        for (Object d : InfoDialog.openDialogs) s += ((TextCanvas) ((InfoDialog) d).getComponent(0)).text + "|";
        return s;
    }

    @Test
    void replyReplyAllAndForwardFromTheReadWindow() throws Throwable {
        NetMail mail = applet();
        onEventThread(() -> {
            MailClient client = mail.mainWindow;
            Folder inbox = new Folder(mail.session.primaryAccount, "INBOX", true);
            // The sender has a display name, which shows in the reply's attribution; the second
            // body line begins with "From" and is quoted like the first.
            Message m = message(inbox, 1, "Carol <carol@localhost>", "plans", "see you\nFrom noon on\n");
            m.cc.addAddresses("dan@localhost", null);
            client.showFolder(inbox);
            client.openReadWindow(m);
            MessageViewFrame read = (MessageViewFrame) client.readWindows.firstElement();

            read.actionPerformed(click(read.replyButton));
            ComposeFrame reply = (ComposeFrame) client.composeWindows.lastElement();
            assertEquals("Re: plans", reply.subjectField.getText());
            // A plain reply goes only to the sender's bare address. The body starts with an empty
            // line, then "address (name) wrote:", then each original line behind the default
            // indent prefix "> ".
            assertEquals("carol@localhost", reply.draft.to.formattedList());
            assertTrue(reply.bodyArea.getText().startsWith("\ncarol@localhost (Carol) wrote:\n> see you\n> From noon on\n"),
                reply.bodyArea.getText());

            // reply to all: the other recipients too, without the user's own address
            read.actionPerformed(click(read.replyAllButton));
            ComposeFrame all = (ComposeFrame) client.composeWindows.lastElement();
            // The order is the sender first, then the remaining To addresses; dan stays in Cc.
            assertEquals("carol@localhost, bob@localhost", all.draft.to.formattedList());
            assertEquals("dan@localhost", all.draft.cc.formattedList());

            // forward: the message goes along as an attachment
            read.actionPerformed(click(read.labelButton));
            ComposeFrame fwd = (ComposeFrame) client.composeWindows.lastElement();
            assertEquals("Fwd: plans", fwd.subjectField.getText());
            Message attached = (Message) fwd.draft.attachments.firstElement();
            // The attachment is a separate Message object marked as an attachment, not the one
            // held by the folder.
            assertNotSame(m, attached);
            assertTrue(attached.isAttachment() && attached.subj.equals("plans"));

            // sending the reply marks the message answered
            reply.actionPerformed(click(reply.sendButton));
            // Bit 2 of flags is the answered mark, and the sent reply's window leaves
            // composeWindows.
            assertEquals(2, m.flags & 2);
            assertFalse(client.composeWindows.contains(reply));
            client.closeWindow();
        });
    }

    @Test
    void composeShowsAnEmptyToAndABadAddress() throws Throwable {
        NetMail mail = applet();
        onEventThread(() -> {
            MailClient client = mail.mainWindow;
            client.actionPerformed(click(client.newMessageButton));
            ComposeFrame c = (ComposeFrame) client.composeWindows.lastElement();
            // An empty compose window refuses to send and opens a single dialog.
            c.actionPerformed(click(c.sendButton));
            assertEquals("Enter at least one address in the To field.|", dialogs());
            // Closing all dialogs between checks leaves dialogs() holding only what the next send
            // opens.
            InfoDialog.closeAll();
            // With an unclosed angle bracket the send opens two dialogs, first the bad address,
            // then the empty To, since the bad text is not taken as an address; the window stays
            // open and nothing reaches the outbox.
            c.addressField.setText("x <y@z");
            c.actionPerformed(click(c.sendButton));
            assertEquals("Not a valid address: x <y@z|Enter at least one address in the To field.|", dialogs());
            assertTrue(c.isVisible());
            assertEquals(0, mail.session.outbox.msgs.size());
            InfoDialog.closeAll();
            client.closeWindow();
        });
    }

    @Test
    void readWindowGoesToTheNextMessageAndOpensAUrlOfTheText() throws Throwable {
        NetMail mail = applet();
        onEventThread(() -> {
            MailClient client = mail.mainWindow;
            Folder inbox = new Folder(mail.session.primaryAccount, "INBOX", true);
            Message first = message(inbox, 1, "carol@localhost", "one", "text\n");
            Message second = message(inbox, 2, "carol@localhost", "two", "the notes are at (127.0.0.1/notes) now\n");
            client.showFolder(inbox);
            client.openReadWindow(first);
            MessageViewFrame read = (MessageViewFrame) client.readWindows.firstElement();
            // The next-message button shows message 2 in the same window instead of opening
            // another.
            read.actionPerformed(click(read.nextMessageButton));
            assertSame(second, read.message);
            assertEquals(1, client.readWindows.size());

            // a URL selected in the text opens through the gateway's redirect
            String text = read.bodyArea.getText();
            int at = text.indexOf("(127");
            read.bodyArea.select(at, text.indexOf(" now"));
            // shown is static and shared across tests, so it is cleared right before each check.
            shown.clear();
            read.actionPerformed(click(read.openUrlButton));
            assertEquals("[http://127.0.0.1:8443/redirect/http://127.0.0.1/notes _blank]", shown.toString());

            // past the last message the window closes
            read.actionPerformed(click(read.nextMessageButton));
            assertEquals(0, client.readWindows.size());
            client.closeWindow();
        });
    }

    @Test
    void menusSortFilterAndSelectAndHelpAndAboutShow() throws Throwable {
        NetMail mail = applet();
        onEventThread(() -> {
            MailClient client = mail.mainWindow;
            MessageListPanel list = client.folderPanel;
            Folder inbox = new Folder(mail.session.primaryAccount, "INBOX", true);
            Message read = message(inbox, 1, "carol@localhost", "b", "");
            // Flags: b has 8, c has 4 and 8, a none. The checks below show that bit 4 hides a
            // message under "not deleted" and bit 8 counts as read.
            read.setFlags(8);
            message(inbox, 2, "carol@localhost", "c", "").setFlags(4 | 8);
            message(inbox, 3, "carol@localhost", "a", "");
            client.showFolder(inbox);

            // Order: by subject
            client.itemStateChanged(new ItemEvent(client.orderItems[6], ItemEvent.ITEM_STATE_CHANGED, client.orderItems[6], ItemEvent.SELECTED));
            assertEquals("abc", MessageListPanelTest.subjects(list));
            // View: not deleted
            client.itemStateChanged(new ItemEvent(client.viewItems[2], ItemEvent.ITEM_STATE_CHANGED, client.viewItems[2], ItemEvent.SELECTED));
            // c, which carries 4, drops out; the view items act as a group, item 2 on and item 0
            // off.
            assertEquals("ab", MessageListPanelTest.subjects(list));
            assertTrue(client.viewItems[2].getState() && !client.viewItems[0].getState());
            // Select: the read ones
            client.actionPerformed(click(client.sortItems[6]));
            assertArrayEquals(new Message[] { read }, list.getSelectedMessages());

            // Help opens the help page beside the applet; About tells in the log
            shown.clear();
            client.actionPerformed(click(client.helpItem));
            // help/mail.html resolves against the code base and opens in the window named wthelp.
            assertEquals("[http://127.0.0.1:8443/http://127.0.0.1:8080/portal/netmail/help/mail.html wthelp]", shown.toString());
            client.actionPerformed(click(client.aboutItem));
            // About writes the resource string mf.i on a new line at the end of the log.
            assertTrue(client.logArea.getText().endsWith("\n" + NetMail.getString("mf.i")), client.logArea.getText());
            client.closeWindow();
        });
    }
}
