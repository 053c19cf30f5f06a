/*
 * Runs LoginServlet inside an in-process Jetty server and drives it with raw HTTP/1.1 text through
 * a LocalConnector, so no network port is opened. start() copies the shipped profiles into a
 * temporary directory, copies selected settings from the shipped platform file into Java system
 * properties (which SystemProperties prefers over the file), and starts one server for all tests.
 * Each request goes through send(), which parses the reply into a Resp and blocks until the
 * servlet's handler has returned. The tests then check server-side state directly through
 * InternalSession.
 */
package com.meltatra.portalserver.auth.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.util.Password;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The login service's jobs, through LoginServlet at /login/* and /logout/* in Jetty. */
class LoginServletTest {
    static Server server;
    static LocalConnector connector;
    static Path profiles;
    /**
     * Starts with no permits: each finished request adds one and each send() takes one, so every
     * request is paired with its own completion.
     */
    static Semaphore done = new Semaphore(0);

    @BeforeAll
    static void start() throws Exception {
        // Profiles are copied so that tests which create users, such as the certificate test,
        // never change ../data/profiles.
        profiles = Files.createTempDirectory("profiles");
        Path from = Paths.get("../data/profiles");
        try (Stream<Path> s = Files.walk(from)) {
            // Files.walk lists a directory before its entries, so each target directory exists
            // before its files are copied into it.
            for (Path p : s.collect(Collectors.toList())) {
                Path to = profiles.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
            }
        }
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get("../data/platform.properties"))) {
            settings.load(in);
        }
        // System.setProperty throws on a null value, so each of these keys must be present in
        // ../data/platform.properties.
        for (String k : new String[] {"ips.auth.modules", "ips.auth.defaultDomain",
                                      "ips.server.protocol", "ips.server.host", "ips.server.port",
                                      "ips.password.key"}) {
            System.setProperty(k, settings.getProperty(k));
        }
        // These paths are relative to the working directory, which must therefore be the module
        // directory that sits beside ../data.
        System.setProperty("ips.profile.dir", profiles.toString());
        System.setProperty("ips.auth.templateDir", "../data/auth");
        System.setProperty("ips.auth.Cert.caFile", "../data/auth/certs/ca.pem");
        server = new Server();
        // A LocalConnector takes request text in memory and returns the response text.
        connector = new LocalConnector(server);
        server.addConnector(connector);
        ServletContextHandler ctx = new ServletContextHandler();
        ServletHolder login = new ServletHolder(LoginServlet.class);
        ctx.addServlet(login, "/login/*");
        // Both paths map to the same holder, so login and logout are served by one servlet
        // instance.
        ctx.addServlet(login, "/logout/*");
        // the servlet may go on after the response is complete: send() waits for its end
        HandlerWrapper ended = new HandlerWrapper() {
            public void handle(String t, Request b, HttpServletRequest q, HttpServletResponse s)
                throws IOException, ServletException {
                try {
                    super.handle(t, b, q, s);
                } finally {
                    // Released in finally, so a request whose handler throws still lets send()
                    // return instead of blocking for ever.
                    done.release();
                }
            }
        };
        ended.setHandler(ctx);
        server.setHandler(ended);
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static Resp send(String method, String host, String uri, String cookie,
                                    String body) throws Exception {
        StringBuilder r = new StringBuilder(method + " " + uri + " HTTP/1.1\r\nHost: " + host
                                            + "\r\nConnection: close\r\n");
        if (cookie != null) r.append("Cookie: ").append(cookie).append("\r\n");
        // Content-Length counts chars here; the bodies built by these tests are URL-encoded ASCII,
        // where chars and bytes agree.
        if (body != null) r.append("Content-Type: application/x-www-form-urlencoded\r\n"
                                   + "Content-Length: " + body.length() + "\r\n");
        r.append("\r\n").append(body == null ? "" : body);
        Resp resp = new Resp(connector.getResponse(r.toString()));
        // Waiting here means the assertions on sessions and profile files see the servlet's final
        // state.
        done.acquire();
        return resp;
    }

    /** A response: status, header lines, body. */
    static class Resp {
        int status;
        List<String> headers = new ArrayList<>();
        String body;

        Resp(String raw) {
            // The raw reply must contain the blank line that ends the headers; everything after it
            // is the body.
            int end = raw.indexOf("\r\n\r\n");
            String[] lines = raw.substring(0, end).split("\r\n");
            // The status is the second word of the status line, e.g. 302 from "HTTP/1.1 302
            // Found".
            status = Integer.parseInt(lines[0].split(" ")[1]);
            for (int i = 1; i < lines.length; i++) headers.add(lines[i]);
            body = raw.substring(end + 4);
        }

        int getStatus() { return status; }
        String getContent() { return body; }
        /**
         * Lets passwordLogin record a header the server did not send.
         */
        void add(String name, String value) { headers.add(name + ": " + value); }

        List<String> getValuesList(String name) {
            List<String> v = new ArrayList<>();
            for (String h : headers) {
                // Names match case-insensitively, and only the full name followed by a colon
                // counts, so Set-Cookie does not match Set-Cookie2.
                if (h.regionMatches(true, 0, name + ":", 0, name.length() + 1))
                    v.add(h.substring(name.length() + 1).trim());
            }
            return v;
        }

        String get(String name) {
            List<String> v = getValuesList(name);
            return v.isEmpty() ? null : v.get(0);
        }
    }

    static Resp get(String uri, String cookie) throws Exception {
        return send("GET", "127.0.0.1:8080", uri, cookie, null);
    }

    /** The value the response sets for the cookie, or null. */
    static String cookie(Resp r, String name) {
        String v = null;
        for (String c : r.getValuesList("Set-Cookie")) {
            // For a value such as "iwtSession=abc; Path=/" this yields abc. If the name is set
            // more than once, the last one wins.
            if (c.startsWith(name + "=")) v = c.substring(name.length() + 1).split(";")[0];
        }
        return v;
    }

    static InternalSession session(String sid) {
        return InternalSession.getSession(new SessionID(sid));
    }

    static String cert(String file) throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get(file)), "US-ASCII");
        // Drops the PEM BEGIN/END lines and all whitespace, leaving the base64 body. It then
        // URL-encodes the body so that +, / and = survive inside a form.
        return URLEncoder.encode(pem.replaceAll("-----[A-Z ]*-----|\\s", ""), "UTF-8");
    }

    /** Screen of the Membership module, then its reply; returns the reply's response. */
    static Resp passwordLogin(String host, String uri, String user, String pw,
                                             String extra) throws Exception {
        Resp r = send("GET", host, uri, null, null);
        String sid = cookie(r, "iwtSession");
        // The first GET must show the Membership password screen, whose password field is TOKEN1;
        // if it does not, the body is printed.
        assertTrue(r.getContent().contains("TYPE=\"PASSWORD\" NAME=TOKEN1"), r.getContent());
        r = send("POST", host, "/login/Membership", "iwtSession=" + sid,
                 "TOKEN0=" + user + "&TOKEN1=" + pw + extra);
        // A reply that sets no new session cookie keeps the one from the screen. It is recorded
        // here so callers read the session id the same way in both cases.
        if (cookie(r, "iwtSession") == null) r.add("Set-Cookie", "iwtSession=" + sid);
        return r;
    }

    @Test
    void menuThenPasswordLoginFailsOrRedirectsAndLogoutGoesToGoto() throws Exception {
        // Without a session, the menu of modules must link to both Membership and Cert.
        Resp r = get("/login", null);
        assertTrue(r.getContent().contains("href=\"/login/Membership\""), r.getContent());
        assertTrue(r.getContent().contains("href=\"/login/Cert\""));

        // A wrong password leaves the user on a 200 page with the failure text, not a redirect.
        r = passwordLogin("127.0.0.1:8080", "/login/Membership", "demo", "wrong", "");
        assertEquals(200, r.getStatus());
        assertTrue(r.getContent().contains("Login failed"), r.getContent());

        r = passwordLogin("127.0.0.1:8080", "/login/Membership", "demo", "demo", "");
        assertEquals(302, r.getStatus());
        assertEquals("http://127.0.0.1:8080/", r.get("Location"));
        String sid = cookie(r, "iwtSession");
        // A finished login gives state 1, the client id of the user, and auth level 0 for the
        // password module.
        assertEquals(1, session(sid).getState());
        assertEquals("demo", session(sid).getClientID());
        assertEquals("0", session(sid).getProperty("iwtSession-authLevel"));

        // Logout with goto redirects to that URL and removes the session, so the lookup returns
        // null.
        r = get("/logout?goto=http://127.0.0.1:8080/bye", "iwtSession=" + sid);
        assertEquals(302, r.getStatus());
        assertEquals("http://127.0.0.1:8080/bye", r.get("Location"));
        assertNull(session(sid));
    }

    @Test
    void persistentCookieLogsInAgainAndLogoutShowsPage() throws Exception {
        Resp r = passwordLogin("127.0.0.1:8080", "/login/Membership", "demo", "demo",
                                              "&iPSPCookie=yes");
        String pc = cookie(r, "iwtPCookie");
        // The decoded persistent cookie begins with user, domain and module, joined by %.
        assertTrue(Password.decode(pc).startsWith("demo%/portal%Membership%"));

        // With only the persistent cookie and no session, /login logs the user in again and hands
        // out a new session.
        r = get("/login", "iwtPCookie=" + pc);
        assertEquals(302, r.getStatus());
        String sid = cookie(r, "iwtSession");
        assertEquals("demo", session(sid).getClientID());

        r = get("/logout", "iwtSession=" + sid + "; iwtPCookie=" + pc);
        assertTrue(r.getContent().contains("Logged out"), r.getContent());
        // Logout does not drop the persistent cookie but sets it to the code of a fixed text.
        // Because encode is deterministic, the expected value can be computed here.
        assertEquals(Password.encode("inPersistentCookie"), cookie(r, "iwtPCookie"));
    }

    @Test
    void promptAsksUserIdFirst() throws Exception {
        // Requests to this host name get a flow that asks for the user id, in a field named TOKEN,
        // before the password screen.
        String host = "prompt.localhost:8080";
        Resp r = send("GET", host, "/login", null, null);
        assertTrue(r.getContent().contains("name=\"TOKEN\""), r.getContent());
        String sid = cookie(r, "iwtSession");
        r = send("GET", host, "/login/prompt?TOKEN=demo", "iwtSession=" + sid, null);
        assertTrue(r.getContent().contains("NAME=TOKEN1"), r.getContent());
        r = send("POST", host, "/login/Membership", "iwtSession=" + sid, "TOKEN0=demo&TOKEN1=demo");
        assertEquals(302, r.getStatus());
        assertEquals("demo", session(sid).getClientID());
    }

    @Test
    void chainingAsksPasswordAfterCertificate() throws Exception {
        String host = "chain.localhost:8080";
        Resp r = send("POST", host, "/login/Cert", null,
                                     "cert123=" + cert("../data/auth/certs/demo.pem"));
        // After the certificate step the login is not finished: the client is sent on to the
        // Membership module of domain /chain. The session stays in state 0 until that step is
        // done.
        assertEquals("http://chain.localhost:8080/login/Membership?domain=/chain", r.get("Location"));
        String sid = cookie(r, "iwtSession");
        assertEquals(0, session(sid).getState());
        r = send("GET", host, "/login/Membership?domain=/chain", "iwtSession=" + sid, null);
        assertTrue(r.getContent().contains("NAME=TOKEN1"), r.getContent());
        r = send("POST", host, "/login/Membership", "iwtSession=" + sid, "TOKEN0=demo&TOKEN1=demo");
        assertEquals(302, r.getStatus());
        // authMethName names the last module of the chain.
        assertEquals("Membership", session(sid).getProperty("authMethName"));
    }

    @Test
    void certificateLoginCreatesProfileAtFirstLogin() throws Exception {
        // The profile must be absent so that its creation can be seen; the fresh temporary copy
        // keeps this true on every run.
        assertTrue(!new File(profiles.toFile(), "user/portal/newuser.properties").exists());
        Resp r = send("POST", "127.0.0.1:8080", "/login/Cert", null,
                                     "gw=127.0.0.1&client=127.0.0.1&domain=127.0.0.1&cert123="
                                     + cert("src/test/resources/newuser.pem") + "&testxyz=justatest");
        assertEquals(302, r.getStatus());
        String sid = cookie(r, "iwtSession");
        assertEquals("newuser", session(sid).getClientID());
        // The certificate module gives auth level 5 and creates the user's profile file on the
        // first login, even with the extra form fields sent alongside.
        assertEquals("5", session(sid).getProperty("iwtSession-authLevel"));
        assertTrue(new File(profiles.toFile(), "user/portal/newuser.properties").exists());

        // A body that is not a valid certificate yields the failure page.
        r = send("POST", "127.0.0.1:8080", "/login/Cert", null, "cert123=AAAA");
        assertTrue(r.getContent().contains("Login failed"), r.getContent());
    }

    @Test
    void adminLoginRedirectsToGoto() throws Exception {
        // The wtadmin module shows the same password screen, and its login follows the goto
        // parameter.
        Resp r = passwordLogin("127.0.0.1:8080",
                                              "/login/wtadmin?goto=http://127.0.0.1:8080/console",
                                              "admin", "admin", "");
        assertEquals("http://127.0.0.1:8080/console", r.get("Location"));
        assertEquals("admin", session(cookie(r, "iwtSession")).getClientID());
    }

    @Test
    void applicationLoginGivesGatewaySession() throws Exception {
        // Application login takes no password; the client id is "gateway-" followed by the gw
        // value.
        Resp r = get("/login/Application?gw=gw1&app=iwtGateway", null);
        assertEquals(302, r.getStatus());
        assertEquals("gateway-gw1", session(cookie(r, "iwtSession")).getClientID());
    }

    @Test
    void timedOutSessionGetsTimeoutPage() throws Exception {
        String sid = cookie(passwordLogin("127.0.0.1:8080", "/login/Membership", "demo", "demo", ""),
                            "iwtSession");
        // An idle limit of 0 plus a short sleep makes the session count as expired at the next
        // request.
        session(sid).setMaxIdleTime(0);
        Thread.sleep(5);
        Resp r = get("/login", "iwtSession=" + sid);
        assertTrue(r.getContent().contains("Session timed out"), r.getContent());
    }

    @Test
    void logoutOfAnotherServersSessionRedirectsThere() throws Exception {
        // The session id is the code of a text whose fields name another server on port 9090.
        // Logout forwards the client there and keeps the query string.
        String sid = Password.encode("x@http@127.0.0.1@9090@portal");
        Resp r = send("GET", "localhost:8080", "/logout?a=b", "iwtSession=" + sid, null);
        assertEquals(302, r.getStatus());
        assertEquals("http://127.0.0.1:9090/logout?a=b", r.get("Location"));
    }
}
