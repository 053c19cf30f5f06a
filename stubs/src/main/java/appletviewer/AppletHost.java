// Stand-in for the browser's applet host (the Java plug-in of a web browser, or appletviewer),
// which JDK 17 no longer ships. It does the browser's part and no more: it fetches the page,
// reads its <applet> tag and <param>s, sends the portal's session cookie (read from a cookie file
// in the Netscape format that curl writes with -c) with every URLConnection, creates the applet
// from this JVM's own class path with an AppletStub/AppletContext, calls init and start and shows
// it in a Frame. showDocument prints the URL and target. Its window (JSObject.getWindow) runs the
// two scripts the applets evaluate: window.open and window.close. Run with --limit-modules java.se.
package appletviewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class AppletHost implements AppletStub, AppletContext {

    private static final Pattern APPLET =
        Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR =
        Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private static final Pattern OPEN = Pattern.compile("window\\.open\\('([^']*)',\\s*'([^']*)'");
    private static final Pattern CLOSE = Pattern.compile("(parent\\.)?window\\.close\\(\\);?");

    private final URL documentBase;
    private URL codeBase;
    private final Hashtable attributes;
    private final Hashtable params = new Hashtable();
    private final Hashtable streams = new Hashtable();
    private Applet applet;
    private Frame frame;

    /**
     * The page's window as the applet's scripts see it: window.open shows the document in the
     * target and answers a window, [parent.]window.close() leaves the page and ends the host;
     * other scripts throw.
     */
    public final JSObject window = new JSObject() {
        public Object eval(String script) throws JSException {
            Matcher open = OPEN.matcher(script);
            if (CLOSE.matcher(script.trim()).matches()) {
                stop();
                System.exit(0);
            } else if (open.find()) {
                try {
                    showDocument(new URL(documentBase, open.group(1)), open.group(2));
                } catch (MalformedURLException e) {
                    throw new JSException(e.toString());
                }
            } else {
                throw new JSException("not a script of this host: " + script);
            }
            return this;   // the window opened (null would tell the caller that the popup failed)
        }
    };

    /** Reads the page and its applet tag. */
    public AppletHost(URL page) throws IOException {
        documentBase = page;
        InputStream in = page.openStream();
        String html = new String(in.readAllBytes(), "ISO-8859-1");
        in.close();
        Matcher m = APPLET.matcher(html);
        if (!m.find()) {
            throw new IOException("no <applet> tag in " + page);
        }
        attributes = attributes(m.group(1));
        Matcher p = PARAM.matcher(m.group(2));
        while (p.find()) {
            Hashtable a = attributes(p.group(1));
            if (a.get("name") != null) {
                params.put(((String) a.get("name")).toLowerCase(), a.get("value") == null ? "" : a.get("value"));
            }
        }
        String cb = (String) attributes.get("codebase");
        codeBase = new URL(page, cb == null ? "." : (cb.endsWith("/") ? cb : cb + "/"));
    }

    private static Hashtable attributes(String tag) {
        Hashtable h = new Hashtable();
        Matcher m = ATTR.matcher(tag);
        while (m.find()) {
            String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            h.put(m.group(1).toLowerCase(), v);
        }
        return h;
    }

    /** Keeps the cookies of a Netscape cookie file (as curl -c writes it) for every URLConnection. */
    public static void useCookies(String cookieFile) throws IOException {
        CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        BufferedReader r = new BufferedReader(new FileReader(cookieFile));
        String line;
        while ((line = r.readLine()) != null) {
            if (line.startsWith("#HttpOnly_")) {
                line = line.substring("#HttpOnly_".length());
            } else if (line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            if (f.length < 7) {
                continue;
            }
            String domain = f[0].startsWith(".") ? f[0].substring(1) : f[0];
            HttpCookie cookie = new HttpCookie(f[5], f[6]);
            cookie.setDomain(domain);
            cookie.setPath(f[2]);
            cookie.setSecure(f[3].equalsIgnoreCase("TRUE"));
            cookie.setVersion(0);
            manager.getCookieStore().add(URI.create((cookie.getSecure() ? "https://" : "http://") + domain + "/"), cookie);
        }
        r.close();
        CookieHandler.setDefault(manager);
    }

    /** Creates the applet named by the code attribute, calls init and start and shows it. */
    public Applet start() throws Exception {
        String code = (String) attributes.get("code");
        if (code.endsWith(".class")) {
            code = code.substring(0, code.length() - ".class".length());
        }
        applet = (Applet) Class.forName(code.replace('/', '.')).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        frame = new Frame(attributes.get("name") != null ? (String) attributes.get("name") : code);
        frame.add(applet);
        frame.setSize(size("width", 300), size("height", 200));
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                stop();
            }
        });
        // the page is shown before the applet starts (the applet's own windows come over it)
        frame.setVisible(true);
        applet.init();
        frame.validate();
        applet.start();
        return applet;
    }

    private int size(String name, int otherwise) {
        try {
            return Integer.parseInt((String) attributes.get(name));
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** Leaves the page: stop and destroy the applet and close its frame. */
    public void stop() {
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    // AppletStub

    public boolean isActive() {
        return applet != null;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return (String) params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        frame.setSize(width, height);
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().createImage(url);
    }

    public Applet getApplet(String name) {
        return name.equals(attributes.get("name")) ? applet : null;
    }

    /**
     * This lists only the page's one applet; a browser lists every applet of the document.
     */
    public Enumeration getApplets() {
        Vector v = new Vector();
        v.addElement(applet);
        return v.elements();
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    /**
     * This only prints; a browser shows the document in the target window or frame.
     */
    public void showDocument(URL url, String target) {
        System.out.println("showDocument: " + url + " " + target);
    }

    /**
     * This prints to standard output instead of a browser's status bar.
     */
    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return (InputStream) streams.get(key);
    }

    public Iterator getStreamKeys() {
        return streams.keySet().iterator();
    }

    /** AppletHost pageURL cookieFile */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java --limit-modules java.se -cp <classes> appletviewer.AppletHost <pageURL> [cookiefile]");
            System.exit(2);
        }
        if (args.length > 1) {
            useCookies(args[1]);
        }
        new AppletHost(new URL(args[0])).start();
    }
}
