// Stand-in for the native SSL library's security status of a connection: its peer certificate.
package com.netscape.jss.ssl;

import com.netscape.jss.crypto.X509Certificate;

public class SSLSecurityStatus {
    private X509Certificate peer;

    SSLSecurityStatus(X509Certificate peer) {
        this.peer = peer;
    }

    public X509Certificate getPeerCertificate() {
        return peer;
    }
}
