/*
 * Starts the gateway's HTTPS reverse proxy in this JVM, in front of a Jetty server that hosts the
 * login, session and a small site servlet, then drives it over raw TLS sockets and checks the
 * bytes that come back. start() puts all configuration into system properties and temp profile
 * files before any gateway component is created, and writes the ports chosen at run time back into
 * those profiles. send opens a new TLS connection per request with the client factory built from
 * the demo certificate; header reads a reply's head and login gets an authenticated portal cookie.
 * The tests share the static site URL, access log path, tier port and client factory.
 */
package com.meltatra.portalserver.gateway.connectionhandler;

import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.portalserver.auth.service.LoginServlet;
import com.meltatra.portalserver.gateway.server.HTTPSConnectionManager;
import com.meltatra.portalserver.gateway.server.ReverseProxy;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWLocale;
import com.meltatra.portalserver.gwutils.GWNSSInit;
import com.meltatra.portalserver.gwutils.GWThreadPool;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.session.SessionEvent;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.session.service.SessionServlet;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.*;
import javax.servlet.http.*;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The gateway's HTTPS listener (ReverseProxy) in this JVM, in front of the portal's login and
 * session servlets and a web site in Jetty. The gateway host 127.0.0.1 is certificate-enabled,
 * so every client shows the demo user's certificate.
 */
class ReverseProxyTest {
    /**
     * Prefix the gateway puts before every rewritten URL; it must agree with the Host header that
     * send writes.
     */
    static final String GW = "https://127.0.0.1:8443/";
    static String site, accessLog;
    /**
     * A port found free during setup and written into the gateway profile as httpproxy-port, so
     * nextTierProxyGetsTheWholeURL can listen on it later.
     */
    static int tierPort;
    static SSLSocketFactory client;

    /**
     * Gives the tests a fixed shape: /moved answers 302 with a relative Location, and every other
     * path returns one absolute link, one relative image and one fragment link, so each kind of
     * URL rewriting can be checked.
     */
    public static class Site extends HttpServlet {
        protected void doGet(HttpServletRequest q, HttpServletResponse r) throws IOException {
            if (q.getPathInfo().equals("/moved")) {
                r.setStatus(302);
                r.setHeader("Location", "/site/page");
                return;
            }
            r.setContentType("text/html");
            r.getWriter().print("<a href=\"/site/next\">n</a><img src='img.png'><a href=\"#x\">");
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Profiles are copied into a temp folder because setup overwrites two of them below.
        Path profiles = Files.createTempDirectory("profiles");
        com.meltatra.portalserver.gateway.eprox.GatewayHarness.copyProfiles(profiles);
        // These properties must be set before GWDebug, GWNSSInit and the profile classes are
        // created further down.
        System.setProperty("ips.config", "../data/platform.properties");
        System.setProperty("ips.profile.dir", profiles.toString());
        System.setProperty("ips.auth.templateDir", "../data/auth");
        System.setProperty("ips.auth.Cert.caFile", "../data/auth/certs/ca.pem");
        System.setProperty("ips.keybase", "../data/gateway/cert");
        System.setProperty("ips.nickname", "../data/gateway/cert/.nickname");
        System.setProperty("ips.pass", "../data/gateway/cert/.jsspass");
        accessLog = Files.createTempFile("access", ".log").toString();
        System.setProperty("ips.gateway.logging.access.enabled", "true");
        System.setProperty("ips.gateway.logging.access.file", accessLog);

        // Port 0 lets the system choose a free port; it is read back from the connector once the
        // server has started.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.addServlet(LoginServlet.class, "/login/*");
        ctx.addServlet(SessionServlet.class, "/session/*");
        ctx.addServlet(Site.class, "/site/*");
        server.setHandler(ctx);
        server.start();
        String port = "" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        System.setProperty("ips.server.port", port);
        site = "http://127.0.0.1:" + port + "/site/";
        // Points the portal's servers entry at the Jetty port; loginURL=/login is what makes the
        // login redirect Location in loginRedirectThenProxiedWithLinksRewritten.
        Files.writeString(profiles.resolve("application/iwtPlatform.properties"),
            "protocol=http\nloginURL=/login\nlogoutURL=/logout\nservers=http://127.0.0.1:" + port + "\n");
        // The socket is opened only to learn a free port number and is closed at once, so the
        // number stays free for the tier listener.
        try (ServerSocket s = new ServerSocket(0)) { tierPort = s.getLocalPort(); }
        Path gw = profiles.resolve("application/iwtGateway.properties");
        Files.writeString(gw, Files.readString(gw).replace("httpproxy-port=10443", "httpproxy-port=" + tierPort)
                          + "certificateEnabledList=127.0.0.1\n");

        GWDebug.createDefault("iwtGateway");
        assertTrue(GWNSSInit.initialize());
        InternalSession app = InternalSession.newSession("portal");
        app.setClientID("gateway-127.0.0.1");
        app.activate();
        PropertiesProfile.createDefault("iwtGateway", app.getID());
        GWLocale.createDefault();
        GWThreadPool.init();
        new ReverseProxy();

        // The key manager offers the demo user's certificate from demo.p12; the trust manager
        // trusts the gateway's own keystore so the handshake accepts the gateway's server
        // certificate.
        SSLContext c = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(keyStore("../data/auth/certs/demo.p12", "changeit"), "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(keyStore("../data/gateway/cert/keystore.p12", "gwpass"));
        c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        client = c.getSocketFactory();
        // Waits up to 100 × 50 ms = 5 s for rProxyPort to become non-zero; setup carries on even
        // if it never does.
        for (int i = 0; i < 100 && HTTPSConnectionManager.rProxyPort == 0; i++) Thread.sleep(50);
    }

    /**
     * Loads a PKCS12 file with one password, used here both for key stores and trust stores.
     */
    static KeyStore keyStore(String file, String pw) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) { ks.load(in, pw.toCharArray()); }
        return ks;
    }

    /** One request to the gateway's TLS listener; the whole reply. */
    static String send(String uri, String headers, String body) throws IOException {
        // A fresh connection per request; readAllBytes returns only when the gateway closes the
        // connection, so the whole reply is read.
        try (Socket s = client.createSocket("127.0.0.1", HTTPSConnectionManager.rProxyPort)) {
            // GET when body is null, else POST with a Content-Length; body.length() counts
            // characters, which equals the byte count because the request is encoded as
            // ISO-8859-1. Every header in headers must end with CRLF.
            String r = (body == null ? "GET " : "POST ") + uri + " HTTP/1.1\r\nHost: 127.0.0.1:8443\r\n"
                + headers + (body == null ? "" : "Content-Length: " + body.length() + "\r\n") + "\r\n"
                + (body == null ? "" : body);
            s.getOutputStream().write(r.getBytes(StandardCharsets.ISO_8859_1));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Looks only at the head before the first blank line, matches the name case-insensitively and
     * returns the first match trimmed, or null; a reply with no CRLFCRLF makes substring throw.
     */
    static String header(String reply, String name) {
        for (String line : reply.substring(0, reply.indexOf("\r\n\r\n")).split("\r\n"))
            if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) return line.substring(name.length() + 1).trim();
        return null;
    }

    /** The session cookie of a password login at the portal. */
    static String login(String user) throws IOException {
        // First GET obtains a session cookie, then a POST with TOKEN0 and TOKEN1 both set to the
        // user logs in under that same cookie, so the cookie returned is the authenticated one.
        URL u = new URL(site.replace("/site/", "/login/Membership"));
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        // split(";")[0] keeps only name=value and drops attributes such as the path.
        String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        c = (HttpURLConnection) u.openConnection();
        // Redirects are not followed so the 302 from a successful login can be asserted.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", cookie);
        c.getOutputStream().write(("TOKEN0=" + user + "&TOKEN1=" + user).getBytes());
        assertEquals(302, c.getResponseCode());
        return cookie;
    }

    @Test
    void statisticsResetAndAccessLog() throws Exception {
        // Reset runs first so the count checked below sees exactly one request since the reset.
        assertTrue(send("/statistics/reset", "", null).contains("<p>Reset is ok.</p>"));
        String r = send("/statistics/req&read&sent", "", null);
        // The gateway answers its own status pages with HTTP/1.0 even though the request said
        // HTTP/1.1.
        assertTrue(r.startsWith("HTTP/1.0 200"), r);
        assertTrue(r.contains("<p>Number of Requests: 1</p><p>Number of Bytes Read: "), r);
        // The access log records the quoted request line and the status code.
        assertTrue(Files.readString(Paths.get(accessLog)).contains("\"GET /statistics/req&read&sent HTTP/1.1\" 200 "));
    }

    @Test
    void loginRedirectThenProxiedWithLinksRewritten() throws Exception {
        // A target URL is sent as the path after "/"; with no cookie the gateway redirects to the
        // portal's login with gw and domain parameters.
        String r = send("/" + site + "page", "", null);
        String port = site.substring(17, site.indexOf("/site/"));
        assertEquals(GW + "http://127.0.0.1:" + port + "/login?gw=127.0.0.1&domain=127.0.0.1", header(r, "Location"));

        String cookie = "Cookie: " + login("demo") + "\r\n";
        r = send("/" + site + "page", cookie, null);
        assertTrue(r.startsWith("HTTP/1.1 200"), r);
        // The absolute and the relative link both get GW + site in front; the fragment link "#x"
        // is left as it is.
        assertTrue(r.endsWith("<a href=\"" + GW + site + "next\">n</a><img src='" + GW + site + "img.png'><a href=\"#x\">"), r);
        // The Content-Length must match the rewritten body: reply length minus the index of the
        // blank line minus the 4 bytes of CRLFCRLF.
        assertEquals("" + (r.length() - r.indexOf("\r\n\r\n") - 4), header(r, "Content-Length"));
        // The site's relative redirect /site/page comes back as a full gateway URL.
        assertEquals(GW + site + "page", header(send("/" + site + "moved", cookie, null), "Location"));

        r = send("/" + site.replace("127.0.0.1", "localhost") + "page", cookie, null);
        assertTrue(r.contains("<p>Access Denied</p>"), r);
    }

    @Test
    void certificateLoginPostsTheClientCertificate() throws Exception {
        // No cookie at the gateway root: the gateway logs in with the client certificate and sets
        // the new session cookie.
        String r = send("/", "", null);
        // Strips the "iwtSession=" prefix so the session ID itself can be looked up.
        String sid = header(r, "Set-Cookie").split(";")[0].substring("iwtSession=".length());
        assertEquals("demo", InternalSession.getSession(new SessionID(sid)).getClientID());
        assertTrue(header(r, "Location").startsWith(GW + "http://127.0.0.1:"), r);
    }

    @Test
    void debugDataForAdminOnly() throws Exception {
        // An admin session gets plain-text memory figures, a demo session gets the Access Denied
        // page.
        String r = send("/debug/getMemoryUsage", "Cookie: " + login("admin") + "\r\n", null);
        assertEquals("text/plain", header(r, "Content-Type"));
        assertTrue(r.contains("\ntotal="), r);
        r = send("/debug/getMemoryUsage", "Cookie: " + login("demo") + "\r\n", null);
        assertTrue(r.contains("<p>Access Denied</p>"), r);
    }

    @Test
    void notificationReachesTheListeners() throws Exception {
        InternalSession is = InternalSession.newSession("portal");
        LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<>();
        // The listener is registered through Session, not InternalSession, and queues each event
        // type it receives.
        com.meltatra.portalserver.session.Session.getSession(is.getID())
            .addSessionListener(e -> events.add(e.getType()));
        // a notice to a URL that this gateway did not give the session server is refused
        String notice = "sid=" + URLEncoder.encode(is.getID().toString(), "UTF-8") + "&type=";
        // Without the key in the path the gateway does not answer with the OK body.
        String r = send("/notification", "", notice + SessionEvent.PROPERTY_CHANGED);
        assertFalse(r.endsWith("\r\n\r\nOK\n"), r);
        r = send("/notification/" + com.meltatra.portalserver.session.Session.NOTICE_KEY, "",
                 notice + SessionEvent.DESTROYED);
        assertTrue(r.startsWith("HTTP/1.0 200 OK") && r.endsWith("\r\n\r\nOK\n"), r);
        // Waits up to 5 s for the listener thread to see the destroyed event.
        assertEquals(SessionEvent.DESTROYED, events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void otherServersGetNoSessionCookie() throws Exception {
        // Backlog 1 on loopback; the thread below serves one connection, keeps the last Cookie
        // header it reads and echoes that line as the reply body.
        try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = target.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    String cookie = "";
                    for (String line; (line = in.readLine()) != null && line.length() > 0;)
                        if (line.startsWith("Cookie:")) cookie = line;
                    s.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + cookie).getBytes());
                } catch (IOException e) {
                }
            }).start();
            String r = send("/http://127.0.0.1:" + target.getLocalPort() + "/",
                            "Cookie: " + login("demo") + "; lang=de\r\n", null);
            // The iwtSession part is removed before forwarding to this server while lang=de is
            // passed on.
            assertTrue(r.endsWith("\r\n\r\nCookie: lang=de"), r);
        }
    }

    @Test
    void urlRepair() throws Exception {
        String host = site.substring(0, site.indexOf("/site/"));
        // A bare host with no path is redirected to the same URL with a trailing slash.
        assertEquals(GW + host + "/", header(send("/" + host, "", null), "Location"));
        try (Socket s = client.createSocket("127.0.0.1", HTTPSConnectionManager.rProxyPort)) {
            // HTTP/1.0 with an unusable Host of "127" is redirected to the gateway root.
            s.getOutputStream().write("GET / HTTP/1.0\r\nHost: 127\r\n\r\n".getBytes());
            assertEquals(GW, header(new String(s.getInputStream().readAllBytes()), "Location"));
        }
        String cookie = "Cookie: " + login("demo") + "\r\n";
        // A relative /site/next is resolved against the Referer, whether that holds a full gateway
        // URL or just the target host.
        assertEquals(GW + site + "next",
            header(send("/site/next", cookie + "Referer: " + GW + site + "page\r\n", null), "Location"));
        assertEquals(GW + site + "next",
            header(send("/site/next", cookie + "Referer: " + host + "\r\n", null), "Location"));
        // Without a Referer there is nothing to resolve against, so the gateway answers 404.
        assertTrue(send("/site/next", cookie, null).startsWith("HTTP/1.0 404 Not Found"));
    }

    @Test
    void nextTierProxyGetsTheWholeURL() throws Exception {
        // Stands in for the next-tier proxy on tierPort, using the gateway's keystore as its
        // server key and recording the first request line it receives.
        SSLContext c = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(keyStore("../data/gateway/cert/keystore.p12", "gwpass"), "gwpass".toCharArray());
        c.init(kmf.getKeyManagers(), null, null);
        // One-element array so the listener thread can hand its result back to the test.
        String[] line = new String[1];
        try (ServerSocket tier = c.getServerSocketFactory().createServerSocket(tierPort)) {
            new Thread(() -> {
                try (Socket s = tier.accept()) {
                    line[0] = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<a href=\"x\">".getBytes());
                } catch (IOException e) { }
            }).start();
            // With this flag on, the test expects the gateway to send the request through the tier
            // listener rather than straight to Jetty.
            Session._useHTTPProxy = true;
            String r = send("/" + site + "page", "Cookie: " + login("demo") + "\r\n", null);
            // The tier proxy receives the whole target URL in the request line, sent as HTTP/1.0.
            assertEquals("GET /" + site + "page HTTP/1.0", line[0]);
            assertTrue(r.endsWith("<a href=\"" + GW + site + "x\">"), r);
        } finally {
            // Reset in finally because the flag is static and would otherwise affect the other
            // tests.
            Session._useHTTPProxy = false;
        }
    }
}
