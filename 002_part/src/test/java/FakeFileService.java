/*
 * A loopback HTTP stub on a free port. A daemon thread serves one connection at a time, records
 * each request body in order of arrival and answers with the oldest queued reply, or an empty one
 * if none is queued. The test thread and the server thread share the two vectors under this
 * object's monitor. startApplet gives an applet proxy AppletStub and AppletContext objects
 * pointing at the stub, runs init and finds the window that init opened.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

/**
 * Test helper: answers each POST on 127.0.0.1 with the next queued text reply (text/plain) and
 * keeps the request bodies; starts the applet against it as its page would.
 */
class FakeFileService implements Runnable {
    final ServerSocket server;
    final Vector replies = new Vector(), bodies = new Vector();
    final String url;

    FakeFileService() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        url = "http://127.0.0.1:" + server.getLocalPort() + "/netfile";
        Thread t = new Thread(this);
        // As a daemon thread, the accept loop cannot keep the JVM alive after the tests finish.
        t.setDaemon(true);
        t.start();
    }

    synchronized void reply(String text) {
        replies.addElement(text);
    }

    synchronized String body(int i) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so the body's bytes are kept unchanged.
        return new String((byte[]) bodies.elementAt(i), "ISO-8859-1");
    }

    /**
     * Starts the applet from the /NetFileApplet page of this service (replies to initOptions and
     * getAppletResource must be queued) and returns its window; each showDocument call is added to
     * shown as "url target".
     */
    FileManagerFrame startApplet(Vector shown) throws Exception {
        URL page = new URL(url + "/NetFileApplet");
        AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { AppletContext.class }, (p, m, a) -> {
                    // Every other context method returns null; a one-argument showDocument records
                    // just the URL.
                    if (m.getName().equals("showDocument"))
                        shown.addElement(a[0] + (a.length > 1 ? " " + a[1] : ""));
                    return null;
                });
        AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { AppletStub.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getDocumentBase": return page;
                    case "getCodeBase": return new URL(url + "/");
                    case "getAppletContext": return context;
                    // Only these three parameter names are answered; any other name gets null.
                    case "getParameter": return a[0].equals("InitURL") ? "/Init" : a[0].equals("NetFileURL") ? "/NetFile"
                            : a[0].equals("uploadURL") ? "/Upload" : null;
                    case "isActive": return true;
                    default: return null;
                    }
                });
        rp applet = new rp();
        // The stub must be set before init so that init can read the parameters and the document
        // base.
        applet.setStub(stub);
        applet.init();
        // Matches on the frame's applet field; returns null if init opened no such frame.
        for (Frame f : Frame.getFrames())
            if (f instanceof FileManagerFrame && ((FileManagerFrame) f).applet == applet)
                return (FileManagerFrame) f;
        return null;
    }

    public void run() {
        while (!server.isClosed()) {
            // Try-with-resources closes each connection after its single reply; an IOException
            // drops that connection and the loop keeps going until the socket is closed.
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                int length = 0;
                // Headers are read up to the blank line; only Content-Length is used, with 15
                // being the length of "content-length:". Without that header the body is empty.
                // The request method is not checked.
                for (String line = readLine(in); line.length() > 0; line = readLine(in))
                    if (line.toLowerCase().startsWith("content-length:"))
                        length = Integer.parseInt(line.substring(15).trim());
                byte[] body = new byte[length];
                in.readFully(body);
                String reply;
                synchronized (this) {
                    bodies.addElement(body);
                    reply = replies.isEmpty() ? "" : (String) replies.remove(0);
                }
                byte[] r = reply.getBytes("UTF-8");
                OutputStream out = s.getOutputStream();
                // Content-Length is the UTF-8 byte count rather than the character count, and
                // Connection: close tells the client not to reuse the socket.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: "
                        + r.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                out.write(r);
                out.flush();
            } catch (IOException e) {
            }
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Drops CR and stops at LF or end of stream; at end of stream it returns an empty string,
        // which also ends the header loop.
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
            if (c != '\r')
                b.write(c);
        return b.toString("ISO-8859-1");
    }
}
