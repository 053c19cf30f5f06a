/*
 * Drives the started file manager applet through its commands and dialogs and checks, for each
 * job, the form body posted to FakeFileService and what the user is shown: browser URLs,
 * information text and warnings. Replies are queued on svc before the action that reads them, in
 * the order the job posts. start queues the session and message-text replies and builds the tree
 * from the host list. The tests share svc, frame and tree, so each test opens the share it needs
 * before acting.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Enumeration;
import java.util.Vector;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The file, tree and help jobs of the started applet, from its menus, buttons and dialogs, against
 * a stand-in service on 127.0.0.1.
 */
class FileJobsTest {
    /**
     * Tab-separated lines: D gives a directory name, F a file with name, size and date. Only the
     * files reach fileList, so row 0 is a.txt and row 1 is "b c.txt", whose space checks form
     * encoding.
     */
    static final String LISTING = "D\tdocs\nF\ta.txt\t5\t2024-01-01\nF\tb c.txt\t7\t2024-01-02\n";
    /**
     * Share parameters that every file job on host srv posts; the browser download URL carries
     * them without pass.
     */
    static final String SHARE = "&usersession=abc&username=joe&pass=pw&machine=srv&domain=&type=UNIX";
    static FakeFileService svc;
    static FileManagerFrame frame;
    static ListItemView tree;
    static DirectoryView root;
    /**
     * Each document the applet asks the browser to show, held as "url target", e.g. a URL followed
     * by " _blank".
     */
    static Vector shown = new Vector();

    @BeforeAll
    static void start() throws Exception {
        svc = new FakeFileService();
        // Session values and settings. Hosts are separated by ^ and host fields by |; host old has
        // the shares /data and /tmp, which hostSettingsAndRemoval edits.
        svc.reply("usersession=abc\nuserid=joe\nmailserver=mail.local\niwtNetFile-hostlist=srv^old^\n"
                + "iwtNetFile-hostdata=name=srv|type=UNIX|machineencoding=ISO-8859-1|username=joe|password=pw|share=/home/joe^"
                + "name=old|type=UNIX|machineencoding=ISO-8859-1|username=bob|password=x|share=/data|share=/tmp^\n"
                + "iwtNetFile-winsize=500|400\niwtNetFile-allowdelete=true\niwtNetFile-tempdir=/tmp/nf\n"
                + "iwtNetFile-maxsearchdir=3\niwtUser-locale=en_US\niwtUser-fromAddress=joe@x.example\n"
                + "iwtNetFile-prodname=FileMgr\niwtNetFile-appRelease=1.0\niwtNetFile-appReleaseDate=2001\n"
                + "iwtNetFile-companyName=Acme\n");
        // Message texts by key; warnings and information text are built from these, e.g.
        // "Failed:", "Mail not sent" and "Type not found".
        svc.reply("treeRootLabel=Network\nwarning37=Failed:\nerror7=Mail not sent\nerror13=Search failed: \n"
                + "info1=Folder made\ninfo3=Folder made in share\nerror4=unknown host\ngetmachfunc=no type\n"
                + "warning48=Save?\nwarning50=Type not found\nversion=version\ncopyright=(c)\n"
                + "auto=Auto\nwin=Windows\nftp=FTP\nnfs=NFS\nnetware=NetWare\n");
        frame = svc.startApplet(shown);
        tree = frame.treePanel.getTree();
        // Node 0 is the root; its children are hosts and their children are shares.
        root = (DirectoryView) tree.getNode(0);
    }

    @AfterAll
    static void stop() {
        frame.disposeAllDialogs();
        frame.dispose();
    }

    /**
     * Linear search by name; null when no child matches, which the removal checks rely on.
     */
    static DirectoryView child(DirectoryView parent, String name) {
        for (Enumeration e = parent.getChildren().elements(); e.hasMoreElements();) {
            DirectoryView node = (DirectoryView) e.nextElement();
            if (node.getName().equals(name))
                return node;
        }
        return null;
    }

    /** a double click on the node, whose listing the service answers */
    static void open(DirectoryView node, String listing) {
        // The listing is queued first, because toggling the node posts expandVMS and reads the
        // next reply.
        svc.reply(listing);
        // Commands that act on the tree read tree.selected, so it is set before the toggle.
        tree.selected = node;
        tree.toggle(node, false);
    }

    static void command(String command, int... rows) {
        // Old selections are cleared so that only the given rows are acted on; with no rows, a
        // command such as refresh acts on the current folder.
        for (int i = 0; i < frame.fileList.getItemCount(); i++)
            frame.fileList.deselect(i);
        for (int row : rows)
            frame.fileList.select(row);
        frame.actionPerformed(new ActionEvent(frame, 0, command));
    }

    /** Enter in the dialog, then wait for its worker */
    static void enter(ActionListener dialog, Supplier<Thread> worker) throws InterruptedException {
        // The dialog starts its worker inside actionPerformed, so the supplier is read only
        // afterwards. The join is capped at five seconds. A null worker is for dialogs whose work
        // ends within actionPerformed.
        dialog.actionPerformed(new ActionEvent(dialog, 0, "enter"));
        if (worker != null)
            worker.get().join(5000);
    }

    static String last() throws Exception {
        return svc.body(svc.bodies.size() - 1);
    }

    static String info() {
        return frame.aboutDialog.messageArea.getText();
    }

    static String warning() {
        // A warning's text is the Label that is the dialog's first component.
        return ((Label) frame.warningDialog.getComponent(0)).getText();
    }

    @Test
    void openDownloadDeleteCompressMail() throws Exception {
        open(child(child(root, "srv"), "/home/joe"), LISTING);
        String netFile = "http://127.0.0.1:" + svc.server.getLocalPort() + "/NetFile";
        // docs is the count of shown URLs before this test, so later indexes are relative to it.
        int docs = shown.size();

        command("open", 0);
        TransferProgressDialog opening = frame.openDialog;
        // openFile answers with the temporary path, which becomes the localfile parameter of the
        // viewer URL.
        svc.reply("/tmp/nf/v1\n");
        enter(opening, () -> opening.t);
        // Values are URL-encoded, e.g. /home/joe becomes %2Fhome%2Fjoe. dir is empty at the top of
        // the share.
        assertEquals("func=openFile" + SHARE + "&dir=&VMS=%2Fhome%2Fjoe&filename=a.txt&tmpdir=%2Ftmp%2Fnf"
                + "&j_encoding=UTF8&machineencoding=ISO-8859-1", last());
        String view = (String) shown.lastElement();
        // The date parameter changes on every run, so only the start and end of the URL are
        // compared.
        assertTrue(view.startsWith(netFile + "?func=viewFile&filename=a.txt&localfile=%2Ftmp%2Fnf%2Fv1&username=joe"
                + "&usersession=abc&date=") && view.endsWith("&j_encoding=UTF8&machineencoding=ISO-8859-1 _blank"), view);
        command("open", 0);
        TransferProgressDialog failing = frame.openDialog;
        svc.reply("ERROR:gone\n");
        enter(failing, () -> failing.t);
        assertEquals("Failed: ERROR:gone", warning());
        // The failed open shows a warning and no viewer: shown grew only by the first open's URL.
        assertEquals(docs + 1, shown.size());

        // two files download in two browser windows; nothing is posted
        int posted = svc.bodies.size();
        command("download", 0, 1);
        TransferProgressDialog download = frame.openDialog;
        enter(download, () -> download.t);
        // Download hands the browser one URL per file and posts no body, so the body count stays
        // the same.
        assertEquals(posted, svc.bodies.size());
        // the browser's URL holds no password: the file service uses the one the share was opened with
        String query = netFile + "?func=downloadFile" + SHARE.replace("&pass=pw", "") + "&dir=&VMS=%2Fhome%2Fjoe&filename=";
        String first = (String) shown.elementAt(docs + 1), second = (String) shown.elementAt(docs + 2);
        assertTrue(first.startsWith(query + "a.txt&tmpdir=%2Ftmp%2Fnf&date="), first);
        // The space in the file name is encoded as +, e.g. b+c.txt.
        assertTrue(second.startsWith(query + "b+c.txt&tmpdir=%2Ftmp%2Fnf&date=")
                && second.endsWith("&j_encoding=UTF8&machineencoding=ISO-8859-1 _blank"), second);

        // delete shows the reply and lists the share again
        command("delete", 0, 1);
        DeleteDialog delete = frame.deleteDialog;
        svc.reply("2 files deleted\n");
        svc.reply(LISTING);
        // Two replies are queued: deleteFile's text, then the listing for the expandVMS that
        // follows. The names are posted as "a.txt*,b c.txt*" encoded, each ending in * and
        // separated by a comma (%2C).
        enter(delete, () -> delete.deleteThread);
        assertEquals("func=deleteFile" + SHARE + "&dir=&VMS=%2Fhome%2Fjoe&filename=a.txt*%2Cb+c.txt*&tmpdir=%2Ftmp%2Fnf"
                + "&j_encoding=UTF8&machineencoding=ISO-8859-1", svc.body(posted));
        assertEquals("2 files deleted\n", info());
        assertTrue(svc.body(posted + 1).startsWith("func=expandVMS&"));

        command("compress", 1);
        CompressDialog compress = frame.compressDialog;
        svc.reply("ERROR:disk full\n");
        svc.reply(LISTING);
        // A failed compress still lists the share again, so its second reply is the listing.
        enter(compress, () -> compress.worker);
        assertEquals("func=compressFile" + SHARE + "&dir=&VMS=%2Fhome%2Fjoe&filename=b+c.txt*&j_encoding=UTF8"
                + "&machineencoding=ISO-8859-1&tmpdir=%2Ftmp%2Fnf", svc.body(posted + 2));
        assertEquals("Failed:  ERROR:disk full", warning());

        command("mail", 0);
        MailDialog mail = frame.mailDialog;
        mail.toField.setText("ann@y.example");
        mail.subjectField.setText("Hi");
        mail.messageArea.setText("see file");
        svc.reply("Mail sent\n");
        enter(mail, () -> mail.worker);
        // mailserver comes from the first reply, and fromaddr and replyto from
        // iwtUser-fromAddress; the empty cc and bcc fields are still posted.
        assertEquals("func=mailFile" + SHARE + "&dir=&VMS=%2Fhome%2Fjoe&filename=a.txt*&mailserver=mail.local"
                + "&replyto=joe%40x.example&fromaddr=joe%40x.example&toname=ann%40y.example&ccname=&bccname="
                + "&subject=Hi&msgtext=see+file&tmpdir=%2Ftmp%2Fnf&j_encoding=UTF8&machineencoding=ISO-8859-1", last());
        assertEquals("Mail sent\n", info());
        command("mail", 0);
        MailDialog refused = frame.mailDialog;
        refused.toField.setText("ann@y.example");
        svc.reply("ERROR:no relay\n");
        enter(refused, () -> refused.worker);
        // The refused mail's warning names the file and its error, then adds the error7 text on a
        // new line.
        assertEquals("a.txt: ERROR:no relay\nMail not sent", warning());
    }

    @Test
    void refreshNewFolderAndSearch() throws Exception {
        DirectoryView share = child(child(root, "srv"), "/home/joe");
        open(share, LISTING);
        svc.reply("F\tnew.txt\t1\t2024-01-03\n");
        command("refresh");
        // refresh posts expandVMS with its parameters in another order than the file jobs, and the
        // list shows the single new file.
        assertTrue(last().startsWith("func=expandVMS" + SHARE + "&machineencoding=ISO-8859-1&j_encoding=UTF8&VMS=%2Fhome%2Fjoe"));
        assertEquals(1, frame.fileList.getItemCount());
        // List items start with a space before the name.
        assertTrue(frame.fileList.getItem(0).startsWith(" new.txt"));

        // a folder made in the share is reported and the share listed again
        int posted = svc.bodies.size();
        command("newfolder");
        NewFolderDialog folder = frame.newFolderDialog;
        folder.nameField.setText("New Dir");
        svc.reply("OK\n");
        svc.reply(LISTING);
        enter(folder, () -> folder.worker);
        assertEquals("func=createDir" + SHARE + "&dir=&VMS=%2Fhome%2Fjoe&newdir=New+Dir&j_encoding=UTF8"
                + "&machineencoding=ISO-8859-1&tmpdir=%2Ftmp%2Fnf", svc.body(posted));
        // At the top of a share the info3 text is shown, not info1.
        assertEquals("Folder made in share", info());
        assertTrue(svc.body(posted + 1).startsWith("func=expandVMS&"));

        // in a directory: a refused folder warns; a search shows its result lines
        open(child(share, "docs"), "F\tx.txt\t1\t2024-01-01\n");
        command("newfolder");
        NewFolderDialog refused = frame.newFolderDialog;
        refused.nameField.setText("x");
        svc.reply("ERROR:exists\n");
        enter(refused, () -> refused.worker);
        // Inside docs, dir becomes %2Fdocs, and the warning is prefixed with the directory name.
        assertTrue(last().startsWith("func=createDir" + SHARE + "&dir=%2Fdocs&VMS=%2Fhome%2Fjoe&newdir=x&"), last());
        assertEquals("docs: ERROR:exists", warning());

        frame.treePanel.actionPerformed(new ActionEvent(frame.treePanel, 0, "search"));
        SearchDialog search = frame.searchDialog;
        search.searchField.setText("*.txt");
        svc.reply("/docs/x.txt\n\n/docs/sub/y.txt\n");
        enter(search, () -> search.searchThread);
        assertEquals("func=searchFile" + SHARE + "&dir=%2Fdocs&VMS=%2Fhome%2Fjoe&pattern=*.txt&maxsearchdir=3"
                + "&j_encoding=UTF8&machineencoding=ISO-8859-1&tmpdir=%2Ftmp%2Fnf", last());
        // The empty line in the search reply is dropped from the text shown.
        assertEquals("/docs/x.txt\n/docs/sub/y.txt\n", info());

        open(share, LISTING);
        frame.treePanel.actionPerformed(new ActionEvent(frame.treePanel, 0, "search"));
        SearchDialog failing = frame.searchDialog;
        failing.searchField.setText("*.txt");
        svc.reply("ERROR:too many\n");
        enter(failing, () -> failing.searchThread);
        // This search body puts maxsearchdir last, unlike the search in docs above.
        assertEquals("func=searchFile" + SHARE + "&dir=&VMS=%2Fhome%2Fjoe&pattern=*.txt&tmpdir=%2Ftmp%2Fnf&j_encoding=UTF8"
                + "&machineencoding=ISO-8859-1&maxsearchdir=3", last());
        // At the top of the share the warning is prefixed with the share path, then the error13
        // text and the reply.
        assertEquals("/home/joe: Search failed: ERROR:too many", warning());
    }

    /**
     * Selecting a choice by code fires no item event, so itemStateChanged is called by hand; a
     * null type keeps the current one.
     */
    static HostSettingsDialog hostSettings(DirectoryView host, String type) {
        tree.selected = host;
        command("hostdata");
        HostSettingsDialog d = frame.hostDataDialog;
        if (type != null) {
            d.systypeChoice.select(type);
            d.itemStateChanged(new ItemEvent(d.systypeChoice, ItemEvent.ITEM_STATE_CHANGED, type, ItemEvent.SELECTED));
        }
        return d;
    }

    @Test
    void hostSettingsAndRemoval() throws Exception {
        DirectoryView old = child(root, "old");
        NetworkMachine machine = (NetworkMachine) old.getData();
        tree.selected = child(old, "/data");
        command("remshare");
        assertNull(child(old, "/data"));
        // Removing /data rewrites the stored entry for old with only its remaining share.
        assertEquals("type=UNIX|machineencoding=ISO-8859-1|username=bob|password=x|share=/tmp", NetFileUtil.properties.get("old"));

        // new user and password are kept without asking the service
        int posted = svc.bodies.size();
        HostSettingsDialog user = hostSettings(old, null);
        user.userField.setText("ann");
        user.passwordField.setText("s3");
        enter(user, null);
        // A changed user and password are stored without posting anything.
        assertEquals(posted, svc.bodies.size());
        assertEquals("type=UNIX|machineencoding=ISO-8859-1|username=ann|password=s3|share=/tmp", NetFileUtil.properties.get("old"));

        // another system type is checked with the service; once confirmed the host is saved anew, without shares
        HostSettingsDialog type = hostSettings(old, "FTP");
        // A reply starting with ? leads to a confirmation dialog. It is found among the frame's
        // owned windows as the visible MachineConfirmDialog.
        svc.reply("?FTP\n");
        enter(type, null);
        assertEquals("func=getMachineType&machine=old&domain=&usersession=abc&username=ann&pass=s3&type=FTP&j_encoding=UTF8"
                + "&machineencoding=ISO-8859-1&tmpdir=%2Ftmp%2Fnf", last());
        MachineConfirmDialog confirm = null;
        for (Window w : frame.getOwnedWindows())
            if (w instanceof MachineConfirmDialog && w.isVisible())
                confirm = (MachineConfirmDialog) w;
        enter(confirm, null);
        // Once confirmed, old is stored with the new type and no share fields, and its tree node
        // loses its shares.
        assertEquals("type=FTP|machineencoding=ISO-8859-1|username=ann|password=s3", NetFileUtil.properties.get("old"));
        assertTrue(old.getChildren().isEmpty());
        HostSettingsDialog unknown = hostSettings(old, "NFS");
        svc.reply("ERROR:refused\n");
        enter(unknown, null);
        assertEquals("Type not found", warning());
        // An ERROR reply only warns, so the machine keeps the type confirmed before.
        assertEquals("FTP", machine.getMachineType());

        tree.selected = old;
        command("remmachine");
        assertNull(child(root, "old"));
        assertNull(frame.applet.getSession().getLocation("old"));
        assertNull(NetFileUtil.properties.get("old"));
        // Removing the machine clears its node, its session location, its stored entry and its
        // name in the joined host list.
        assertFalse(NetFileUtil.joinFolders().contains("old^"), NetFileUtil.joinFolders());
    }

    @Test
    void helpAndAbout() {
        command("helptopic");
        // The help URL is built from the service's host and port and the en_US locale, and is
        // shown in the wthelp target.
        assertEquals("http://127.0.0.1:" + svc.server.getLocalPort() + "/docs/en_US/online_help/user_help/netfile/netfileTOC.html wthelp",
                shown.lastElement());
        command("aboutapp");
        assertEquals("FileMgr version 1.0\n\n(c) 2001 Acme", info());
    }
}
