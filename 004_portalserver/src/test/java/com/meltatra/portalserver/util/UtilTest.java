/*
 * Checks small helpers of the util package: locale bundle lookup, template lookup by the first
 * existing path, a server socket that wraps accepted streams in buffers, and URL encoding with a
 * chosen escape character.
 */
package com.meltatra.portalserver.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {
    @TempDir
    File root;

    @Test
    void localeBundles() {
        assertEquals("hallo", Locale.getResourceBundle("localetest", "de_DE").getString("greeting"));
        System.setProperty("ips.locale", "de");
        try {
            // The install locale comes from ips.locale. It is cleared afterwards so that other
            // tests do not see the setting.
            assertEquals("hallo", Locale.getInstallResourceBundle("localetest").getString("greeting"));
        } finally {
            System.clearProperty("ips.locale");
        }
    }

    @Test
    void firstExistingTemplate() throws Exception {
        for (String p : new String[] { "portal_en_US/a.html", "portal/a.html", "portal/b.html", "default/c.html" }) {
            File f = new File(root, p);
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        // A locale directory wins over the plain one, and the plain one over default. The default
        // directory serves a file the given name lacks, and a file found nowhere yields null.
        assertEquals(new File(root, "portal_en_US/a.html"),
            FileLookup.getFirstExisting("portal", "en_US", null, null, "a.html", root.getPath()));
        assertEquals(new File(root, "portal/b.html"),
            FileLookup.getFirstExisting("portal", "en_US", null, null, "b.html", root.getPath()));
        assertEquals(new File(root, "default/c.html"),
            FileLookup.getFirstExisting("other", "en_US", null, null, "c.html", root.getPath()));
        assertNull(FileLookup.getFirstExisting("portal", "en_US", null, null, "d.html", root.getPath()));
    }

    @Test
    void serverSocketGivesBufferedSockets() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // Port 0 binds to a free port.
        try (IPSServerSocket server = new IPSServerSocket(0, 5, lo);
             Socket client = new Socket(lo, server.getLocalPort())) {
            OutputStream out = client.getOutputStream();
            out.write("one\ntwo\n".getBytes());
            out.flush();
            Socket s = server.accept();
            assertTrue(s.getInputStream() instanceof java.io.BufferedInputStream);
            // The accepted socket returns the same buffered stream on every call, so bytes already
            // buffered are not lost between calls.
            assertSame(s.getInputStream(), s.getInputStream());
            assertEquals("one", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
            s.close();
        }
    }

    @Test
    void urlEncodeWithEscapeChar() {
        assertEquals("The+string+%C3%BC%40foo-bar", IPSURLEncoder.encode("The string \u00fc@foo-bar", "UTF-8", '%'));
        // The escape character takes the place of % in encoded bytes, e.g. / becomes $2F.
        assertEquals("a$2Fb", IPSURLEncoder.encode("a/b", "UTF-8", '$'));
    }
}
