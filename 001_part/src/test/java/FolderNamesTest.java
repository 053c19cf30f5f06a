/*
 * Checks, on the AWT event thread, the FolderNames address book built over a session holding two
 * entries. A new entry's name prompt hides when its close box is clicked. Picking another entry
 * shows that entry's addresses. After an unsaved edit, a pick of another entry is undone, so the
 * list stays on the edited entry and the text is kept.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.meltatra.portalserver.netmail.protocol.Session;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class FolderNamesTest {

    @Test
    void anUnsavedEditKeepsTheSelectionOnItsEntry() throws Throwable {
        try {
            // invokeAndWait wraps whatever run throws, assertion errors included, in
            // InvocationTargetException; rethrowing the cause lets JUnit report the real failure.
            EventQueue.invokeAndWait(FolderNamesTest::run);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    static void run() {
        NetMail mail = new NetMail();
        mail.session = new Session();
        mail.session.pab.addressBook = new Hashtable();
        mail.session.pab.addressBook.put("friends", "a@x,b@y");
        mail.session.pab.addressBook.put("work", "c@z");
        MailClient client = new MailClient(mail);
        FolderNames book = new FolderNames(client, mail.session);
        // The stored comma-separated value is shown one address per line, each ending in a line
        // feed: "a@x,b@y" becomes "a@x\nb@y\n".
        assertEquals("a@x\nb@y\n", book.addressesArea.getText());
        // the name prompt of a new entry hides with its close box
        book.actionPerformed(new ActionEvent(book.addButton, ActionEvent.ACTION_PERFORMED, ""));
        book.picker.dispatchEvent(new WindowEvent(book.picker, WindowEvent.WINDOW_CLOSING));
        assertFalse(book.picker.isVisible());

        book.entryList.select(1);
        // A programmatic select fires no AWT item event, so the handler is called by hand.
        book.itemStateChanged(null);
        assertEquals(1, book.currentIndex);
        assertEquals("c@z\n", book.addressesArea.getText());

        book.addressesArea.append("d@w\n");
        // The appended line is not saved, so the handler puts the selection back on index 1
        // instead of loading entry 0.
        book.entryList.select(0);
        book.itemStateChanged(null);
        assertEquals(1, book.entryList.getSelectedIndex());
        assertEquals("c@z\nd@w\n", book.addressesArea.getText());

        InfoDialog.closeAll();
        book.dispose();
        client.closeWindow();
    }
}
