package com.meltatra.portalserver.gateway.eprox;

import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.portalserver.gateway.econnection.DataCipherMsg;
import com.meltatra.portalserver.gateway.econnection.ESessionMsg;
import com.meltatra.portalserver.gateway.econnection.ProxyCipherMsg;
import com.meltatra.portalserver.gateway.econnection.RC5Cipher;
import com.meltatra.portalserver.gateway.econnection.SessionKey;
import com.meltatra.portalserver.gateway.server.HTTPSConnectionManager;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWLocale;
import com.meltatra.portalserver.gwutils.GWThreadPool;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.session.service.InternalSession;
import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The gateway's accept loop in this JVM, with sessions of this JVM's session server. */
class NetletTunnelTest {
    /**
     * Stored as each session's _sessionKey; the client cipher from key() uses the same value.
     */
    static final String KEY = "0123456789abcdef";
    static int gwPort, echoPort;
    static String userSid;

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    static ServerSocket serve(java.util.function.Consumer<Socket> handler) throws IOException {
        // Loopback only, backlog 50; each connection gets its own thread, so a slow handler never
        // blocks accepts.
        ServerSocket ss = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            // The loop ends when accept throws.
            try { while (true) { Socket s = ss.accept(); new Thread(() -> handler.accept(s)).start(); } }
            catch (IOException e) { }
        });
        t.setDaemon(true);
        t.start();
        return ss;
    }

    /**
     * Activated, so the gateway finds it valid; client ID and key are set first.
     */
    static InternalSession session(String client) {
        InternalSession s = InternalSession.newSession("portal");
        s.setClientID(client);
        s.putProperty("_sessionKey", KEY);
        s.activate();
        return s;
    }

    @BeforeAll
    static void startGateway() throws Exception {
        Path profiles = Files.createTempDirectory("profiles");
        GatewayHarness.copyProfiles(profiles);
        // Echo server: sends back everything until the client closes its side, then closes.
        echoPort = serve(s -> { try { s.getInputStream().transferTo(s.getOutputStream()); s.close(); } catch (IOException e) { } }).getLocalPort();
        // The rule sends source port 7000 to the echo server, whatever target the client names.
        Files.writeString(profiles.resolve("user/portal/netlet.properties"),
            "iwtUser-role=/portal/Users\niwtNetlet-rules=7000:127.0.0.1:" + echoPort + "\n");
        // Relative to the module folder, like copyProfiles.
        System.setProperty("ips.config", "../data/platform.properties");
        System.setProperty("ips.profile.dir", profiles.toString());
        // Order matters: debug, then the profile read as the application session, locale and
        // thread pool, all before the accept loop starts.
        GWDebug.createDefault("iwtGateway");
        InternalSession app = session("gateway-127.0.0.1");
        PropertiesProfile.createDefault("iwtGateway", app.getID());
        GWLocale.createDefault();
        GWThreadPool.init();
        userSid = session("netlet").getID().toString();
        gwPort = freePort();
        // Only the constructor runs on this daemon thread, so the accept loop it runs never blocks
        // setup.
        Thread gw = new Thread(() -> new EProxyConnection(gwPort, null));
        gw.setDaemon(true);
        gw.start();
        // Waits up to 5 s for the port and returns at the first connect; otherwise the tests fail
        // later.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", gwPort)) { return; } catch (IOException e) { Thread.sleep(50); }
        }
    }

    /** A netlet client: preamble, session message (initial key), proxy message (session key). */
    static Socket open(String sid) throws IOException {
        Socket s = new Socket("127.0.0.1", gwPort);
        s.setSoTimeout(5000);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        // The preamble goes unciphered; the session request uses the fixed initial key, and the
        // session key applies only from the proxy message on.
        new ESessionMsg("RP1.0".getBytes()).writeMsg(out);
        SessionRequest req = new SessionRequest(new RC5Cipher("RC5", new SessionKey("SN1.0SN1.0SN1.0S".getBytes())));
        req.sessionID = sid;
        req.writeMsg(out);
        return s;
    }

    /**
     * Returns the text echoed back, with "<closed>" appended once the gateway ends the stream.
     */
    static String roundTrip(Socket s, RC5Cipher c, int srcPort, String host, int dstPort, String... texts) throws IOException {
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        DataInputStream in = new DataInputStream(s.getInputStream());
        // host.length() is the byte count only for ASCII host names.
        assertEquals(0, new ProxyCipherMsg(srcPort, dstPort, host.getBytes(), host.length(), c).writeMsg(out));
        DataCipherMsg w = new DataCipherMsg(c), r = new DataCipherMsg(c);
        StringBuilder got = new StringBuilder();
        for (String t : texts) {
            w.setData(t.getBytes(), t.length());
            assertEquals(0, w.writeMsg(out));
            // Reads until as many characters as were sent have come back, since the echo can split
            // or join messages.
            int want = got.length() + t.length();
            while (got.length() < want) {
                if (r.readMsg(in) != 0) return got + "<closed>";
                got.append(new String(r.getData()));
            }
        }
        return got.toString();
    }

    static RC5Cipher key() {
        return new RC5Cipher("RC5", new SessionKey(KEY));
    }

    @Test
    void tunnelsThroughRuleAndThroughClientNamedTarget() throws Exception {
        try (Socket s = open(userSid)) {   // the rule for 7000 wins
            assertEquals("ping pong", roundTrip(s, key(), 7000, "nowhere.invalid", 1, "ping ", "pong"));
        }
        try (Socket s = open(userSid)) {  // no rule: the named target
            assertEquals("hello", roundTrip(s, key(), 7001, "127.0.0.1", echoPort, "hello"));
        }
    }

    @Test
    void forgedOrExpiredSessionIsRefused() throws Exception {
        InternalSession expired = session("netlet");
        // A zero idle limit expires the session.
        expired.setMaxIdleTime(0);   // times out (state 2) at the next look
        // Lets its idle time pass zero before the gateway checks it.
        Thread.sleep(5);
        // An unknown ID and an expired one are both expected to close the tunnel before any data.
        for (String sid : new String[] {"forged", expired.getID().toString()}) {
            try (Socket s = open(sid)) {
                assertEquals("<closed>", roundTrip(s, key(), 7001, "127.0.0.1", echoPort, "hello"));
            }
        }
    }

    @Test
    void otherTrafficGoesToTheWebSide() throws Exception {
        ServerSocket web = serve(s -> {
            try {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                s.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\nweb side got " + line).getBytes());
                s.close();
            } catch (IOException e) { }
        });
        // A static field, so it stays pointed at this server for later tests in this JVM.
        HTTPSConnectionManager.rProxyPort = web.getLocalPort();
        try (Socket s = new Socket("127.0.0.1", gwPort)) {
            s.getOutputStream().write("GET /x HTTP/1.0\r\n\r\n".getBytes());
            // readAllBytes returns once the stub closes its socket.
            String reply = new String(s.getInputStream().readAllBytes());
            assertTrue(reply.endsWith("web side got GET /x HTTP/1.0"), reply);
        }
    }

    @Test
    void netletProxyModeForwardsTheStream() throws Exception {
        // An array, so the handler lambda can set it.
        String[] seen = new String[1];
        ServerSocket proxy = serve(s -> {   // the netlet proxy: reads what the gateway forwards
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                ESessionMsg pre = new ESessionMsg();
                SessionRequest req = new SessionRequest(new RC5Cipher("RC5", new SessionKey("SN1.0SN1.0SN1.0S".getBytes())));
                if (pre.readMsg(in, s, 2000) == 0 && req.readMsg(in) == 0) {
                    ProxyCipherMsg p = new ProxyCipherMsg(key());
                    p.readMsg(in);
                    seen[0] = req.getSessionID() + " " + p.getHostName() + ":" + p.getDstPort();
                }
                s.close();
            } catch (IOException e) { }
        });
        // Static flags; reset in finally so other tests keep tunnelling directly.
        ESession.useNetletProxy = true;
        ESession.netletProxyPort = proxy.getLocalPort();
        try (Socket s = open(userSid)) {
            // The stub closes after reading, so the client sees "<closed>"; what the stub read is
            // checked below.
            assertEquals("<closed>", roundTrip(s, key(), 7001, "db.example", 5432, "x"));
        } finally {
            ESession.useNetletProxy = false;
        }
        assertEquals(userSid + " db.example:5432", seen[0]);
    }
}
