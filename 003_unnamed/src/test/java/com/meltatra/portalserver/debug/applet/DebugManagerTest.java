package com.meltatra.portalserver.debug.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import appletviewer.AppletHost;
import com.meltatra.portalserver.debug.service.DebugServlet;
import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.util.Debug;
import unnamed.GraphPanel;
import unnamed.LogLevelPanel;
import unnamed.MemoryPanel;
import unnamed.PropertiesSourcePanel;

/**
 * The debug applet's jobs: the portal page DebugManager.html in the applet host, logged in as
 * the shipped admin (session cookie in a cookie file), against DebugServlet in Jetty.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DebugManagerTest {
    static Server server;
    static String origin;
    static DebugFrame frame;

    @BeforeAll
    static void open() throws Exception {
        // These paths are relative to the working directory the tests run in.
        System.setProperty("ips.config", "../data/platform.properties");
        System.setProperty("ips.profile.dir", "../data/profiles");
        // The debugTest logger starts at error, the value test 2 expects before it changes the
        // level.
        Debug.getInstance("debugTest").setDebug("error");
        server = new Server();
        ServerConnector http = new ServerConnector(server);
        // No port is set, so the port is chosen when the server starts, and it is read with
        // getLocalPort only after start.
        http.setHost("127.0.0.1");
        server.addConnector(http);
        ServletContextHandler ctx = new ServletContextHandler();
        // Static files are looked up in the portal webapp first, then in the module's
        // META-INF/resources.
        ctx.setBaseResource(new ResourceCollection(Resource.newResource("../portal/src/main/webapp"),
                                                   Resource.newResource("target/classes/META-INF/resources")));
        ctx.addServlet(DebugServlet.class, "/DebugServlet/*");
        ctx.addServlet(DefaultServlet.class, "/");
        server.setHandler(ctx);
        server.start();
        origin = "http://127.0.0.1:" + http.getLocalPort();
        // The server list is only this origin, which test 1 expects as the single server entry.
        System.setProperty("ips.debug.servers", origin);

        InternalSession admin = InternalSession.newSession("/portal");
        admin.setClientID("admin");
        admin.activate();
        Path cookies = Files.createTempFile("cookies", ".txt");
        // Netscape cookie line: host, subdomain flag, path, secure flag, expiry 0, then the
        // iwtSession cookie holding the admin session's id.
        Files.writeString(cookies, "# Netscape HTTP Cookie File\n127.0.0.1\tFALSE\t/\tFALSE\t0\tiwtSession\t"
                          + admin.getID() + "\n");
        AppletHost.useCookies(cookies.toString());
        new AppletHost(new URL(origin + "/DebugManager.html")).start();
        // Only a displayable DebugFrame is taken, so disposed frames from earlier runs are
        // skipped.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof DebugFrame && f.isDisplayable()) frame = (DebugFrame) f;
        }
    }

    @AfterAll
    static void close() throws Exception {
        server.stop();
    }

    /**
     * Depth first, in component order, including the container's own descendants at every depth;
     * the tests rely on this order when they pick matches by index.
     */
    static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(all((Container) child, type));
        }
        return found;
    }

    /**
     * Label texts in the same depth-first order as all.
     */
    static List<String> labels(Container c) {
        List<String> texts = new ArrayList<>();
        for (JLabel l : all(c, JLabel.class)) texts.add(l.getText());
        return texts;
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 100 times at 100 ms, about 10 seconds, then asserts one last time so a
        // timeout fails the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    static JTabbedPane tabs() {
        return all(frame.getContentPane(), JTabbedPane.class).get(0);
    }

    /**
     * Selects the tab on the event thread, then returns the tab component if it already has the
     * wanted type, or else its first descendant of that type.
     */
    static <T> T tab(int index, Class<T> type) throws Exception {
        onEdt(() -> tabs().setSelectedIndex(index));
        Component c = tabs().getComponentAt(index);
        return type.cast(c instanceof Container && !type.isInstance(c)
                         ? all((Container) c, type).get(0) : c);
    }

    @Test
    @Order(1)
    void hostTreeListsServersAndGateways() {
        TreeModel m = all(frame.getContentPane(), JTree.class).get(0).getModel();
        Object gateways = m.getChild(m.getRoot(), 0);
        Object servers = m.getChild(m.getRoot(), 1);
        assertEquals("Gateway Hosts", gateways.toString());
        // The gateway entry is the configured gateway URL, not this Jetty origin.
        assertEquals("https://127.0.0.1:8443", m.getChild(gateways, 0).toString());
        assertEquals(1, m.getChildCount(servers));
        assertEquals(origin, m.getChild(servers, 0).toString());
    }

    @Test
    @Order(2)
    void logLevelIsShownChangedAndReadBack() throws Exception {
        LogLevelPanel panel = tab(0, LogLevelPanel.class);
        // Labels and combo boxes are matched by position, so the index of "debugTest:" among the
        // labels picks its combo box.
        int row = labels(panel).indexOf("debugTest:");
        JComboBox box = all(panel, JComboBox.class).get(row);
        assertEquals("error", box.getSelectedItem());
        onEdt(() -> box.setSelectedItem("message"));
        // The servlet runs in the same JVM, so the change shows up directly on the Debug instance.
        assertEquals("message", Debug.getInstance("debugTest").getLevel());
        assertTrue(all(frame.getContentPane(), JTextArea.class).get(0).getText()
                   .contains("Log level changed: debugTest=message"));

        // Switching away and back makes the tab show the level again, and it must still be
        // message.
        tab(1, PropertiesSourcePanel.class);
        LogLevelPanel again = tab(0, LogLevelPanel.class);
        assertEquals("message", all(again, JComboBox.class).get(labels(again).indexOf("debugTest:"))
                     .getSelectedItem());
    }

    @Test
    @Order(3)
    void propertyTabsShowSystemPlatformAndLdapLists() throws Exception {
        PropertiesSourcePanel panel = tab(1, PropertiesSourcePanel.class);
        List<AbstractButton> sources = all(panel, AbstractButton.class);
        // The three source buttons are clicked in order; each click replaces the listed
        // properties, so the gateways key from the second list is gone after the third.
        onEdt(() -> sources.get(0).doClick());
        assertTrue(labels(panel).contains("java.vm.version:"));
        onEdt(() -> sources.get(1).doClick());
        assertTrue(labels(panel).contains("ips.debug.gateways:"));
        onEdt(() -> sources.get(2).doClick());
        assertTrue(labels(panel).contains("ips.profile.dir:"));
        assertFalse(labels(panel).contains("ips.debug.gateways:"));
    }

    static int greenColumns(GraphPanel graph) throws Exception {
        BufferedImage img = new BufferedImage(graph.getWidth(), graph.getHeight(), BufferedImage.TYPE_INT_RGB);
        // The graph is painted into an off-screen image, so pixels can be read without a screen
        // capture.
        onEdt(() -> graph.paint(img.getGraphics()));
        int columns = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                // Only pure green counts, and the break counts each column once; for example, bars
                // covering 12 columns give 12.
                if ((img.getRGB(x, y) & 0xffffff) == 0x00ff00) {
                    columns++;
                    break;
                }
            }
        }
        return columns;
    }

    @Test
    @Order(4)
    void memoryTabShowsNumbersAndAGrowingChart() throws Exception {
        MemoryPanel panel = tab(2, MemoryPanel.class);
        // The number is three labels after "Used:" and is written with digits and comma separators
        // only.
        String used = labels(panel).get(labels(panel).indexOf("Used:") + 3);
        assertTrue(used.matches("[0-9,]+"), used);

        JTextField interval = all(panel, JTextField.class).get(0);
        GraphPanel graph = all(panel, GraphPanel.class).get(0);
        // BufferedImage needs a width above zero, so painting waits until the graph is shown and
        // laid out.
        waitFor(() -> graph.isShowing() && graph.getWidth() > 0);
        // The first button is clicked here and again at the end of the test, so the sampling
        // started here does not keep running into later tests.
        onEdt(() -> all(panel, AbstractButton.class).get(0).doClick());
        onEdt(() -> {
            interval.setText("1");
            // Posting the action event is what applies the 1 in the field.
            interval.postActionEvent();
        });
        // no green before the first chart; then each sample widens the green (total) bars
        waitFor(() -> uncheck(() -> greenColumns(graph)) > 0);
        // Kept in its own variable so the next lambda can compare against it.
        int first = uncheck(() -> greenColumns(graph));
        waitFor(() -> uncheck(() -> greenColumns(graph)) > first);
        onEdt(() -> all(panel, AbstractButton.class).get(0).doClick());
    }

    @Test
    @Order(5)
    void badSampleCountPutsBackTheSampleField() throws Exception {
        MemoryPanel panel = tab(2, MemoryPanel.class);
        JTextField interval = all(panel, JTextField.class).get(0);
        JTextField samples = all(panel, JTextField.class).get(1);
        onEdt(() -> {
            interval.setText("7");
            // A sample count of 1 is rejected: the field goes back to 100, while the interval text
            // 7 is left as typed.
            samples.setText("1");
            samples.postActionEvent();
        });
        assertEquals("100", samples.getText());
        assertEquals("7", interval.getText());
    }

    @Test
    @Order(6)
    void closingTheWindowGoesToExitUrl() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The applet host prints showDocument calls to standard output, so output is captured and
        // restored in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        } finally {
            System.setOut(out);
        }
        // Closing the window must ask for the origin's root page in target _self, and the frame
        // must be disposed.
        assertTrue(printed.toString().contains("showDocument: " + origin + "/ _self"), printed.toString());
        assertFalse(frame.isDisplayable());
    }

    interface IntCall {
        int call() throws Exception;
    }

    /**
     * Wraps checked exceptions so greenColumns can be used inside BooleanSupplier lambdas.
     */
    static int uncheck(IntCall c) {
        try {
            return c.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
