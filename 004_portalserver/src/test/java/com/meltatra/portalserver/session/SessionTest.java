/*
 * Exercises sessions across JVMs and the parts they rest on. The main test serves notifications in
 * this JVM, starts a second JVM running SessionServerMain that prints a session ID, then reads,
 * changes and destroys that session over HTTP through Session, checking that an untrusted caller
 * is refused and that listener events arrive. The other tests parse SessionIDs from a cookie or a
 * rewritten URL, reject missing or forged IDs, and time out an idle InternalSession.
 */
package com.meltatra.portalserver.session;

import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.portalserver.pll.client.PLLNotificationServlet;
import com.meltatra.portalserver.session.service.InternalSession;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import org.junit.jupiter.api.Test;

class SessionTest {

    @Test
    void sessionOfThePortalJvmIsReadChangedAndDestroyedFromAnother() throws Exception {
        // the listener's notification URL is served over TLS with the gateway's certificate,
        // which the portal JVM trusts through its settings alone
        String gatewayKeys = "../data/gateway/cert/keystore.p12";
        System.setProperty("ips.password.key", "test-key");
        // serve returns the port it listens on; addSessionListener appends NOTICE_KEY to this URL.
        System.setProperty("ips.notification.url", "https://127.0.0.1:" + SessionServerMain.serve(
            PLLNotificationServlet.class, "/notification/*", gatewayKeys) + "/notification");
        // The child gets the same class path and password key, plain http for its session server,
        // and the keystore as its notification truststore; its errors show in this test's output.
        Process portal = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "-Dips.server.protocol=http",
            "-Dips.notification.truststore=" + gatewayKeys, "-Dips.notification.truststore.password=gwpass",
            "-Dips.server.host=127.0.0.1", "-Dips.password.key=test-key", SessionServerMain.class.getName())
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            // The child's first output line is the session ID it made.
            SessionID sid = new SessionID(new BufferedReader(
                new InputStreamReader(portal.getInputStream())).readLine());
            // The session lives in the child JVM, so Session must go over HTTP.
            assertNull(InternalSession.getSession(sid));
            // a caller that is not a trusted server is refused
            try (Socket c = new Socket("127.0.0.1", Integer.parseInt(sid.getSessionServerPort()),
                                       InetAddress.getByName("127.0.0.2"), 0)) {
                c.getOutputStream().write(("GET /session/get?sid=" + URLEncoder.encode(sid.toString(), "UTF-8")
                                           + " HTTP/1.0\r\n\r\n").getBytes());
                assertTrue(new String(c.getInputStream().readAllBytes()).startsWith("HTTP/1.1 403"));
            }

            // Session.getState(true) also restarts the remote session's idle time.
            Session s = Session.getSession(sid);
            assertEquals(1, s.getState(true));
            assertEquals("u", s.getClientID());
            // getProperty adds the p. prefix under which the server reports properties.
            assertEquals("default", s.getProperty("WT.gateway"));

            LinkedBlockingQueue<Integer> told = new LinkedBlockingQueue<>();
            // Events arrive asynchronously on the notification server, hence the polls with a
            // timeout.
            s.addSessionListener(e -> told.add(e.getType()));
            s.setProperty("WT.gateway", "gw1");
            assertEquals(SessionEvent.PROPERTY_CHANGED, told.poll(5, TimeUnit.SECONDS));
            // A fresh Session reads the server, showing the set reached it.
            assertEquals("gw1", Session.getSession(sid).getProperty("WT.gateway"));

            s.destroy();
            assertEquals(SessionEvent.DESTROYED, told.poll(5, TimeUnit.SECONDS));
            // The destroyed session now gets a 404, which Session turns into SessionException.
            assertThrows(SessionException.class, () -> Session.getSession(sid));
        } finally {
            // The child JVM is killed even when an assertion fails.
            portal.destroy();
        }
    }

    private static HttpServletRequest request(Cookie[] cookies, String query) {
        // Only getCookies and getQueryString give values; every other call returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(SessionTest.class.getClassLoader(),
            new Class[] { HttpServletRequest.class }, (p, m, a) ->
            m.getName().equals("getCookies") ? cookies : m.getName().equals("getQueryString") ? query : null);
    }

    @Test
    void idComesFromItsCookieOrTheRewrittenUrlAndParsesBack() {
        // newSession builds its ID from these three settings, as the next assertions show.
        System.setProperty("ips.server.protocol", "http");
        System.setProperty("ips.server.host", "127.0.0.1");
        System.setProperty("ips.server.port", "8080");
        InternalSession is = InternalSession.newSession("/d@x");
        // The unrelated cookie comes first, so the ID must be found by its name.
        SessionID sid = new SessionID(request(new Cookie[] { new Cookie("other", "x"),
            new Cookie("iwtSession", is.getID().toString()) }, null));
        assertEquals(is.getID(), sid);
        assertEquals("http://127.0.0.1:8080 /d@x", sid.getSessionServerProtocol() + "://"
            + sid.getSessionServer() + ":" + sid.getSessionServerPort() + " " + sid.getSessionDomain());
        // encodeURL puts the ID in the query string, which is cut off after the question mark and
        // parsed back.
        String url = is.encodeURL(null, "http://h/p?a=1");
        assertEquals(sid, new SessionID(request(null, url.substring(url.indexOf('?') + 1))));
        assertEquals("@", new SessionID(request(null, null)).toString());
    }

    @Test
    void noOrForgedIdFailsWithoutAServer() {
        // Neither ID names a session server, so Session throws before any connection.
        assertThrows(SessionException.class, () -> Session.getSession(new SessionID((String) null)));
        assertThrows(SessionException.class, () -> Session.getSession(new SessionID("forged")));
    }

    @Test
    void activeSessionTimesOutWhenIdleUnlessItNeverExpires() throws Exception {
        InternalSession is = InternalSession.newSession("d");
        // With an idle limit of zero, 5 ms of sleep is enough to exceed it; 2 is the state
        // expected after the timeout.
        is.setMaxIdleTime(0);
        is.activate();
        Thread.sleep(5);
        assertEquals(2, is.getState());
        // Once expiry is off, the same idle time leaves the reactivated session in state 1.
        is.setExpire(false);
        is.reactivate();
        Thread.sleep(5);
        assertEquals(1, is.getState());
    }
}
