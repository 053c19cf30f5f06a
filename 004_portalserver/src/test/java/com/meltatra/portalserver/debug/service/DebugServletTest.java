/*
 * Starts DebugServlet in a real Jetty server on a free loopback port and requests its memory
 * report. The report must be refused with 403 both for a demo user's session and for a request
 * without a session. For an admin session it must be served as text/plain containing "used=".
 */
package com.meltatra.portalserver.debug.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

import com.meltatra.portalserver.session.service.InternalSession;

class DebugServletTest {

    static HttpURLConnection get(String url, String user) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (user != null) {
            // The session is created and activated in this same JVM, so the servlet can find it by
            // the id sent in the iwtSession cookie.
            InternalSession s = InternalSession.newSession("/portal");
            s.setClientID(user);
            s.activate();
            c.setRequestProperty("Cookie", "iwtSession=" + s.getID());
        }
        return c;
    }

    /** The shipped demo user (role Users) and a request without a session get no data; admin does. */
    @Test
    void nonAdminGetsNoData() throws Exception {
        // Profiles come from the shipped data, which define demo and admin. A key is set because
        // Password fails when ips.password.key is unset.
        System.setProperty("ips.profile.dir", "../data/profiles");
        System.setProperty("ips.password.key", "test-key");
        Server server = new Server();
        ServerConnector http = new ServerConnector(server);
        http.setHost("127.0.0.1");
        server.addConnector(http);
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.addServlet(DebugServlet.class, "/DebugServlet/*");
        server.setHandler(ctx);
        server.start();
        try {
            String url = "http://127.0.0.1:" + http.getLocalPort() + "/DebugServlet/getMemoryUsage";
            for (String user : new String[] {"demo", null}) {
                HttpURLConnection c = get(url, user);
                assertEquals(403, c.getResponseCode());
                // A refused request must not carry the text/plain report.
                assertFalse(c.getContentType().startsWith("text/plain"));
            }
            HttpURLConnection admin = get(url, "admin");
            assertEquals(200, admin.getResponseCode());
            assertTrue(admin.getContentType().startsWith("text/plain"));
            assertTrue(new String(admin.getInputStream().readAllBytes()).contains("used="));
        } finally {
            server.stop();
        }
    }
}
