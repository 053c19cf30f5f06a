/*
 * Writes a folder holding one cached message to a cache file under a password, then reads that
 * file into a second NetMail that has no connection. The resources give back the user name; a
 * wrong password fails, and its repeated prompt is cancelled by the close box; the right password
 * restores the message and its body. Offline, a copy and a delete with expunge are then answered
 * from the cached session once the request thread has finished.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.portalserver.netmail.protocol.Folder;
import com.meltatra.portalserver.netmail.protocol.Message;
import com.meltatra.portalserver.netmail.protocol.MessagePart;
import com.meltatra.portalserver.netmail.protocol.OtherMessagePart;
import com.meltatra.portalserver.netmail.protocol.Session;

import java.awt.event.WindowEvent;
import java.io.File;

import org.junit.jupiter.api.Test;

class OfflineCacheTest {

    /**
     * Each call builds its own Session and MailClient around the same cache path, so the second
     * instance knows only what the first wrote to the file.
     */
    static NetMail applet(File cache) {
        NetMail mail = new NetMail();
        mail.session = new Session();
        mail.mainWindow = new MailClient(mail);
        mail.cachePath = cache.getPath();
        mail.state = NetMail.STATE_BADSESSION;
        return mail;
    }

    @Test
    void cacheWrittenWithAPasswordIsReadBackAndAnsweredOffline() throws Throwable {
        MailWindowJobsTest.onEventThread(OfflineCacheTest::run);
    }

    static void run() throws Exception {
        File cache = File.createTempFile("netmail", ".cache");
        NetMail mail = applet(cache);
        Folder inbox = new Folder(mail.session.primaryAccount, "INBOX", true);
        mail.session.primaryAccount.folders.put("INBOX", inbox);
        Message m = new Message();
        m.subj = "kept";
        m.uid = 4;
        m.msgnum = 1;
        OtherMessagePart text = new OtherMessagePart();
        text.MIMEType = "text/plain";
        text.owner = m;
        text.content = "body".getBytes();
        // The one part has content set, so isCached holds for the message as well; that state must
        // survive the round trip through the cache.
        m.messageParts = new MessagePart[] { text };
        inbox.addMessage(m);
        mail.session.prefs.IMAPUserName = "alice@localhost";
        mail.cacheKey = "pw";
        // The write is keyed with cacheKey, so the retrieve below succeeds only when the same key
        // is set again.
        assertTrue(mail.cacheOperation(NetMail.CACHE_WRITETOCACHE));
        mail.mainWindow.closeWindow();

        NetMail next = applet(cache);
        assertTrue(next.cacheOperation(NetMail.CACHE_READRESOURCES));
        assertEquals("alice@localhost", next.imapUserName);
        next.cacheKey = "wrong";
        assertFalse(next.cacheOperation(NetMail.CACHE_RETREIVE));
        // a wrong password prompts again; the prompt's close box cancels it
        next.state = NetMail.STATE_PENDINGCACHEAUTH;
        next.onPasswordEntered("wrong");
        PasswordDialog prompt = next.mainWindow.searchWindow;
        prompt.dispatchEvent(new WindowEvent(prompt, WindowEvent.WINDOW_CLOSING));
        assertFalse(prompt.isVisible());
        assertEquals(NetMail.STATE_PENDINGCACHEAUTHR, next.state);
        // The state goes back to the one applet set before the retrieve is repeated with the right
        // key.
        next.state = NetMail.STATE_BADSESSION;
        next.cacheKey = "pw";
        assertTrue(next.cacheOperation(NetMail.CACHE_RETREIVE));
        Folder back = next.session.primaryAccount.getFolder("INBOX");
        Message kept = (Message) back.getMessages().nextElement();
        assertEquals("kept", kept.subj);
        assertTrue(kept.isCached());
        assertEquals("body", kept.messageParts[0].getContentAsString());
        assertFalse(next.session.isConnected());

        // an offline copy is a message of the target folder, with parts of its own
        Folder saved = new Folder(next.session.primaryAccount, "Saved", true);
        next.session.primaryAccount.folders.put("Saved", saved);
        // Offline the COPY answer has no result, so Message.answer clones the message, sets uid to
        // -1 and msgnum to the target's exists+1, and adds it to the target. Because the original
        // owns itself, the clone and its cloned parts are owned by the clone.
        kept.copyTo(next, saved);
        // Joining the request thread makes sure its answers have been applied before the folder is
        // read.
        next.startRequest().join();
        Message copy = (Message) saved.getMessages().nextElement();
        assertTrue(copy != kept && copy.owner == copy && copy.messageParts[0].owner == copy);

        // offline the requests are answered from the cached session: delete and expunge
        next.mainWindow.showFolder(back);
        // Flag 4 is the deleted bit; setFlag sets it locally at once and queues the FLAG request.
        kept.setFlag(next, (byte) 4, true);
        back.expunge(next);
        next.startRequest().join();
        assertTrue(kept.isExpunged());
        assertEquals(0, back.size());
        next.mainWindow.closeWindow();
    }
}
