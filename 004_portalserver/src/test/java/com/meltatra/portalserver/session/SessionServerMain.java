/*
 * Run as a separate process, main serves SessionServlet and records the chosen port in
 * ips.server.port. It then creates and activates one session and prints that session's id on
 * standard output, for the parent process to read.
 */
package com.meltatra.portalserver.session;

import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.session.service.SessionServlet;
import java.net.InetSocketAddress;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/** The portal JVM of SessionTest: serves /session/*, prints one new active session's id. */
public class SessionServerMain {

    /** Serves the servlet on a free port; over TLS with the key store's certificate if one is named. */
    static int serve(Class servlet, String path, String keyStore) throws Exception {
        System.setProperty("org.eclipse.jetty.LEVEL", "WARN");
        Server server = new Server();
        SslContextFactory.Server tls = null;
        if (keyStore != null) {
            tls = new SslContextFactory.Server();
            tls.setKeyStorePath(keyStore);
            tls.setKeyStorePassword("gwpass");
        }
        // A null factory gives a plain HTTP connector; main passes no key store.
        ServerConnector connector = new ServerConnector(server, tls);
        // No port is set, so the connector binds to a free one, which is read back after start.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.addServlet(servlet, path);
        server.setHandler(ctx);
        server.start();
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("ips.server.port", "" + serve(SessionServlet.class, "/session/*", null));
        InternalSession s = InternalSession.newSession("d");
        s.setClientID("u");
        s.putProperty("WT.gateway", "default");
        s.activate();
        System.out.println(s.getID());
        // Blocks until a byte, or the end of input, arrives on standard input. The parent ends
        // this process by writing to that input or closing it.
        System.in.read();
        System.exit(0);
    }
}
