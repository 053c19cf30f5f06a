/*
 * Checks the main window's message list built from an in-memory Folder. A header-click grid event
 * sorts it and checks the matching Order menu item, a double click opens the selected message in a
 * read window, and saved column widths size the list and are written back unchanged. The whole
 * check runs inside one invokeAndWait call.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.portalserver.netmail.protocol.Folder;
import com.meltatra.portalserver.netmail.protocol.Message;
import com.meltatra.portalserver.netmail.protocol.Preferences;
import com.meltatra.portalserver.netmail.protocol.Session;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;

import org.junit.jupiter.api.Test;

class MessageListPanelTest {

    static Message message(String subject) {
        Message m = new Message();
        m.subj = subject;
        return m;
    }

    static String subjects(MessageListPanel list) {
        String s = "";
        // Joins the subjects in column 1 of rows 1 through getRowCount, so the row order reads as
        // one string such as "abre: c".
        for (int r = 1; r <= list.getRowCount(); r++) s += ((Message) list.cellObject(1, r)).subj;
        return s;
    }

    @Test
    void headerClickSortsDoubleClickOpensAndSavedWidthsSizeTheList() throws Throwable {
        // driven on the event thread, as the applet's own events are, so no paint runs in between
        try {
            EventQueue.invokeAndWait(MessageListPanelTest::run);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    static void run() {
        NetMail mail = new NetMail();
        mail.session = new Session();
        MailClient client = new MailClient(mail);
        MessageListPanel list = client.folderPanel;
        Folder folder = new Folder(null, "INBOX", false);
        folder.addMessage(message("b"));
        folder.addMessage(message("re: c"));
        folder.addMessage(message("a"));
        list.setFolder(folder);
        list.reloadFromFolder();

        // the grid's header-click event reaches the list's handler, which sorts on the subject
        list.fireEvent(new GridEvent(list, 1009, 0, 7, 0));
        assertEquals("abre: c", subjects(list));
        assertEquals("a", list.cellText(7, 1));
        assertTrue(client.orderItems[6].getState());
        // The same header event again reverses the order.
        list.fireEvent(new GridEvent(list, 1009, 0, 7, 0));
        assertEquals("re: cba", subjects(list));

        // a double click on a row reaches the handler that opens the selected message
        mail.state = NetMail.STATE_BADSESSION;
        // After the descending sort the rows are "re: c", "b", "a", so row 2 is b, the message the
        // read window must show.
        list.selectRow(2, false);
        list.handleDoubleClick(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 30, 2, false), 1, 2);
        assertEquals("b", ((MessageViewFrame) client.readWindows.firstElement()).message.subj);

        Preferences prefs = mail.session.prefs;
        // Seven widths summing 20+30+30+100+40+60+120 = 400, the list width checked after loading.
        prefs.gridColWidths = "20,30,30,100,40,60,120";
        prefs.gridHeight = 200;
        list.loadPreferences(prefs);
        assertEquals(400, list.getSize().width);
        list.savePreferences(prefs);
        assertEquals("20,30,30,100,40,60,120", prefs.gridColWidths);
        client.closeWindow();
    }
}
