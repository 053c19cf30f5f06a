// Stand-in for the native SSL library's socket: a java.net.Socket delegating to a JSSE socket.
// The old library's cipher preferences are no-ops (JSSE's defaults stay).
package com.netscape.jss.ssl;

import com.netscape.jss.crypto.X509Certificate;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Only the methods overridden here reach the JSSE socket. Others, such as isBound or
 * shutdownOutput, act on this never-connected base Socket and give false or a SocketException.
 */
public class SSLSocket extends java.net.Socket {
    private javax.net.ssl.SSLSocket s;

    SSLSocket(javax.net.ssl.SSLSocket s) {
        this.s = s;
    }

    /** A client connection; the servers trusted are the certificates of the key store. */
    public SSLSocket(String host, int port) throws IOException {
        this((javax.net.ssl.SSLSocket) SSLServerSocket.context(null).getSocketFactory()
             .createSocket(host, port));
    }

    public static void setCipherPreference(int cipher, boolean enable) {
    }

    public SSLSecurityStatus getStatus() {
        try {
            return new SSLSecurityStatus(new X509Certificate(
                (java.security.cert.X509Certificate) s.getSession().getPeerCertificates()[0]));
        } catch (javax.net.ssl.SSLPeerUnverifiedException e) {
            return new SSLSecurityStatus(null);
        }
    }

    public void invalidateSession() {
        s.getSession().invalidate();
    }

    public InputStream getInputStream() throws IOException { return s.getInputStream(); }
    public OutputStream getOutputStream() throws IOException { return s.getOutputStream(); }
    public void close() throws IOException { s.close(); }
    public InetAddress getInetAddress() { return s.getInetAddress(); }
    public int getPort() { return s.getPort(); }
    public InetAddress getLocalAddress() { return s.getLocalAddress(); }
    public int getLocalPort() { return s.getLocalPort(); }
    public int getSoTimeout() throws SocketException { return s.getSoTimeout(); }
    public void setSoTimeout(int t) throws SocketException { s.setSoTimeout(t); }
    public void setTcpNoDelay(boolean on) throws SocketException { s.setTcpNoDelay(on); }
    public boolean isClosed() { return s.isClosed(); }
    public boolean isConnected() { return s.isConnected(); }
    public String toString() { return "SSLSocket[" + s + "]"; }
}
