package com.meltatra.portalserver.gateway.eprox;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.*;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.*;

/**
 * The gateway started by EProxy.main in its own JVM (GatewayHarness) from the top folder, logging in
 * to the portal's login service, with the shipped settings, key store and native library.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GatewayStartTest {
    static Process gw;
    static Path dir;
    static int gwPort;
    /**
     * StringBuffer, because reader threads append while test threads read.
     */
    static StringBuffer out = new StringBuffer(), err = new StringBuffer();

    static void collect(InputStream in, StringBuffer to) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
                // Copies until the process closes the stream; an IOException ends the thread
                // silently.
                for (String l; (l = r.readLine()) != null; ) to.append(l).append('\n');
            } catch (IOException e) { }
        });
        t.setDaemon(true);
        t.start();
    }

    static void await(String what, StringBuffer in) throws InterruptedException {
        // Polls every 100 ms and fails after 100 tries, about 10 s, showing all output so far.
        for (int i = 0; !in.toString().contains(what); i++) {
            assertTrue(i < 100, () -> "no " + what + " in\n" + out + err);
            Thread.sleep(100);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("gateway");
        Path profiles = dir.resolve("profiles");
        GatewayHarness.copyProfiles(profiles);
        // Binds port 0 to learn a free port, then releases it for the gateway.
        try (ServerSocket s = new ServerSocket(0)) { gwPort = s.getLocalPort(); }
        Path app = profiles.resolve("application/iwtGateway.properties");
        // (?m) makes ^ and $ match at each line, so only those two lines change; a key missing
        // from the file stays missing.
        Files.writeString(app, Files.readString(app).replaceAll("(?m)^EProxyPort=.*$", "EProxyPort=" + gwPort)
            .replaceAll("(?m)^UseHTTPProxy=.*$", "UseHTTPProxy=true"));
        // Uses this JVM's java and class path; the data and stubs paths are relative to the top
        // folder set below. The mem_management settings start the watchdog that test 2 waits for.
        gw = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Xmx64m",
            "-Dips.config=data/platform.properties", "-Dips.profile.dir=" + profiles,
            "-Dips.keybase=data/gateway/cert", "-Dips.nickname=data/gateway/cert/.nickname",
            "-Dips.pass=data/gateway/cert/.jsspass", "-Djava.library.path=stubs/target/native",
            "-Dips.gwstartcmd=touch^" + dir.resolve("restarted"), "-Dips.debug.level=warning",
            "-Dips.gateway.mem_management_option=true", "-Dips.gateway.mem_management_interval=1",
            "-Dips.gateway.mem_threshold=1",
            "-cp", System.getProperty("java.class.path"), GatewayHarness.class.getName())
            .directory(new File("..")).start();   // the top folder, as the README's start
        collect(gw.getInputStream(), out);
        collect(gw.getErrorStream(), err);
    }

    @AfterAll
    static void stop() {
        // Forced, because an earlier failed test can leave the gateway running; after test 3 it
        // has already exited.
        gw.destroyForcibly();
    }

    @Test @Order(1)
    void startsLogsInAsApplicationReadsItsProfileAndListens() throws Exception {
        // Printed by the harness only once the gateway has logged in as its application.
        await("APP gateway-127.0.0.1", out);
        // Retries for about 10 s until the gateway accepts on the profile's port.
        for (int i = 0; ; i++) {   // the port of the profile
            try (Socket s = new Socket("127.0.0.1", gwPort)) { break; }
            catch (IOException e) { assertTrue(i < 100, err::toString); Thread.sleep(100); }
        }
    }

    @Test @Order(2)
    void memoryWatchdogRuns() throws Exception {
        await("SystemMonitorThread: memory use", err);
    }

    /**
     * Must run last: it ends the gateway process the other tests use.
     */
    @Test @Order(3)
    void restartsThroughItsStartCommandWhenItsSessionEnds() throws Exception {
        // The harness reads this line and destroys the application session.
        gw.getOutputStream().write("end\n".getBytes());
        gw.getOutputStream().flush();
        assertTrue(gw.waitFor(10, TimeUnit.SECONDS), err::toString);
        // The gateway is expected to exit with status 1 when its session ends.
        assertEquals(1, gw.exitValue());
        // Waits up to 5 s for the file that the start command creates.
        for (int i = 0; !Files.exists(dir.resolve("restarted")); i++) {
            assertTrue(i < 50);
            Thread.sleep(100);
        }
    }
}
