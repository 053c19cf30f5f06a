// Stand-in for the native SSL library's server socket: binds a plain server socket and turns each
// accepted connection into a JSSE server-side socket with the key store entry named by the
// certificate nickname (key store and password from NSSInit).
package com.netscape.jss.ssl;

import com.netscape.jss.NSSInit;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Enumeration;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLServerSocket extends ServerSocket {
    private SSLContext ctx;
    private boolean needClientAuth;

    public SSLServerSocket(int port, int backlog) throws IOException {
        super(port, backlog);
    }

    /**
     * This is empty, so the cache size, timeouts and directory have no effect; the sockets keep
     * JSSE's default session cache.
     */
    public static void configServerSessionIDCache(int max, int timeout, int timeout3, String dir) {
    }

    public void setServerCertNickname(String nickname) throws IOException {
        ctx = context(nickname);
    }

    /** The context of the key store entry nickname (none: a client's); it trusts the store's certificates. */
    static SSLContext context(String nickname) throws IOException {
        try {
            char[] pw = NSSInit.passwordCallback.getPassword().toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(NSSInit.keyStore)) {
                ks.load(in, pw);
            }
            for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
                String alias = (String) e.nextElement();
                if (nickname != null && ks.isKeyEntry(alias) && !alias.equalsIgnoreCase(nickname)) {
                    ks.deleteEntry(alias);
                }
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(nickname == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return ctx;
        } catch (Exception e) {
            throw new IOException("cannot load key store " + NSSInit.keyStore + ": " + e, e);
        }
    }

    public void setNeedClientAuth(boolean need) {
        needClientAuth = need;
    }

    public Socket accept() throws IOException {
        Socket plain = super.accept();
        javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) ctx.getSocketFactory().createSocket(
            plain, plain.getInetAddress().getHostAddress(), plain.getPort(), true);
        s.setUseClientMode(false);
        s.setNeedClientAuth(needClientAuth);
        return new SSLSocket(s);
    }
}
