package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.auth.service.LoginServlet;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.session.service.SessionServlet;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The JVM of GatewayStartTest: the portal's login and session servlets in Jetty on a free port,
 * then the gateway's own start, EProxy.main. Prints the application session's client once the
 * gateway has it; a line on stdin ends that session.
 */
public class GatewayHarness {
    /** Copies the shipped profiles to a test's own folder. */
    public static void copyProfiles(Path profiles) throws Exception {
        // Relative to the working folder, so this must run from the module folder, whose parent
        // holds data/profiles.
        Path src = Paths.get("../data/profiles");
        try (var w = Files.walk(src)) {
            for (Path p : (Iterable<Path>) w::iterator) {
                // Going through a string lets a target on a different file system take the path;
                // the walk's root maps to profiles itself, which is created first.
                Path d = profiles.resolve(src.relativize(p).toString());
                // Files.copy without options fails on an existing file, so profiles must be a new
                // folder.
                if (Files.isDirectory(p)) Files.createDirectories(d); else Files.copy(p, d);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.eclipse.jetty.LEVEL", "WARN");
        // Port 0 lets the system pick a free port; the chosen one is read from the connector after
        // start.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.addServlet(LoginServlet.class, "/login/*");
        ctx.addServlet(SessionServlet.class, "/session/*");
        server.setHandler(ctx);
        server.start();
        String port = "" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // Set before EProxy.main, which runs on this thread below.
        System.setProperty("ips.server.port", port);
        System.setProperty("ips.profile.port", port);
        Thread t = new Thread(() -> {
            try {
                while (PropertiesProfile.sess == null) Thread.sleep(20);
                System.out.println("APP " + PropertiesProfile.sess.getClientID());
                // Blocks until a line or end of input; the test writes "end" here to end the
                // session.
                new BufferedReader(new InputStreamReader(System.in)).readLine();
                PropertiesProfile.sess.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // A daemon, so the watcher never keeps the JVM alive on its own.
        t.setDaemon(true);
        t.start();
        EProxy.main(args);
    }
}
