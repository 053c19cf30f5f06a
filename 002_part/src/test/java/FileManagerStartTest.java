/*
 * Runs a whole applet start against a FakeFileService, then drives the GUI it builds. The queued
 * replies answer, in order, the init request, the resource fetch, the share listing, the upload
 * and the mounts, and svc.body(n) counts requests from the start of this service. The test checks
 * that the tree is rebuilt from the saved host list, that a double click on the share lists it,
 * that an upload through the dialog closes the dialog, and how shares mounted on WIN and NT hosts
 * are saved in NetFileUtil.properties.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Startup rebuilds the saved hosts and shares in the tree; a double click on a share lists it.
 */
class FileManagerStartTest {

    @Test
    void savedHostsShowAndShareOpens() throws Exception {
        FakeFileService svc = new FakeFileService();
        // Init reply: one saved host srv whose host data includes the share /home/joe.
        svc.reply("usersession=abc\nuserid=joe\niwtNetFile-hostlist=srv^\n"
                + "iwtNetFile-hostdata=name=srv|type=UNIX|username=joe|password=pw|share=/home/joe^\n"
                + "iwtNetFile-winsize=400|300\n");
        // Resource reply; treeRootLabel gives the root row its text.
        svc.reply("treeRootLabel=Network\nldirLabel=Folder \n");
        FileManagerFrame frame = svc.startApplet(new Vector());
        rp applet = frame.applet;
        try {
            assertTrue(svc.body(1).startsWith("func=getAppletResource&locale=&bundle=iwtNetFileApplet&j_encoding=UTF8"));
            ListItemView tree = frame.treePanel.getTree();
            DirectoryView root = (DirectoryView) tree.getNode(0), host = (DirectoryView) tree.getNode(1);
            assertEquals("Network", root.getName());
            assertEquals("srv", host.getName());
            DirectoryView share = (DirectoryView) host.getChildren().elementAt(0);
            assertEquals("/home/joe", share.getName());
            // getNode counts only visible rows (row 0 is the root, row 1 the host), so the share
            // has no row until the host is expanded.
            assertNull(tree.getNode(2)); // the host is still closed

            host.setExpanded(true);
            svc.reply("D\tdocs\nF\tr.txt\t5\t2024-01-01\n");
            for (int clicks = 1; clicks <= 2; clicks++) {
                // At 18 pixels per row, y = 2 * 18 + 5 = 41 lands in row 2, which is the share
                // once the host is open; sending click counts 1 and then 2 makes the second pair a
                // double click.
                tree.processMouseEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, 60, 2 * 18 + 5, clicks, false));
                tree.processMouseEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, 60, 2 * 18 + 5, clicks, false));
            }
            assertTrue(svc.body(2).startsWith("func=expandVMS&usersession=abc&username=joe&pass=pw&machine=srv"));
            assertSame(share, tree.getSelectedNode());
            // The listing puts the directory docs under the share as row 3, and the file r.txt
            // goes into the file list with a leading space.
            assertEquals("docs", ((DirectoryView) tree.getNode(3)).getName());
            assertTrue(frame.fileList.getItem(0).startsWith(" r.txt"));

            // an upload to the share closes its dialog when done
            java.io.File f = java.io.File.createTempFile("upload", ".txt");
            f.deleteOnExit();
            frame.showAttributesDialog((VmsSession) share.getData());
            UploadDialog up = frame.attributesDialog;
            up.filePathField.setText(f.getPath());
            up.fileNameField.setText("up.txt");
            // Two replies are queued for the requests made by the upload; body 3 is checked as the
            // upload packet.
            svc.reply("OK\n");
            svc.reply("");
            up.actionPerformed(new java.awt.event.ActionEvent(up, 0, "enter"));
            // The upload runs on its own thread, so the test waits up to 5 seconds before it
            // checks the dialog.
            up.uploadThread.join(5000);
            assertTrue(svc.body(3).contains("name=\"DestFilename\"\r\n\r\nup.txt\r\n"));
            assertFalse(up.isVisible());
            // When the upload is done, the dialog is hidden and the frame's reference to it is
            // cleared.
            assertNull(frame.attributesDialog);

            // a share added on a WIN host is saved once, with its password and the machine's encoding
            applet.getSession().loadLocation("pc1", "", "", "ISO-8859-1", false);
            NetworkMachine pc = applet.getSession().getLocation("pc1");
            pc.setMachineType("WIN");
            svc.reply("F\ta.txt\t1\t2024\n");
            int listed = frame.fileList.getItemCount();
            pc.mountShare("pub", "secret", "joe", frame);
            // Mounting lists the share's files, but the listing already open must keep the same
            // number of rows.
            assertEquals(listed, frame.fileList.getItemCount()); // the share's files stay out of the open listing
            String saved = (String) NetFileUtil.properties.get("pc1");
            // The share pair must occur only once in the saved entry.
            assertTrue(saved.contains("machineencoding=ISO-8859-1") && saved.contains("|share=pub|winpassword=secret")
                    && saved.indexOf("share=pub") == saved.lastIndexOf("share=pub"), saved);
            // on an NT host the share itself is saved
            applet.getSession().loadLocation("nt2", "CORP", "", "ISO-8859-1", false);
            NetworkMachine nt = applet.getSession().getLocation("nt2");
            nt.setMachineType("NT");
            svc.reply("OK\n");
            nt.mountShare("data", "pw", "joe", frame);
            // The NT host's entry is stored under its name joined to its domain with *, here
            // nt2*CORP.
            saved = (String) NetFileUtil.properties.get("nt2*CORP");
            assertTrue(saved.contains("machineencoding=ISO-8859-1") && saved.endsWith("|share=data"), saved);
        } finally {
            // Disposing in finally keeps a failing assert from leaving the frame open.
            frame.dispose();
        }
    }
}
