// Stand-in for the native SSL library's certificate: wraps a JSSE peer certificate.
package com.netscape.jss.crypto;

import java.security.cert.CertificateEncodingException;

public class X509Certificate {
    private java.security.cert.X509Certificate cert;

    public X509Certificate(java.security.cert.X509Certificate cert) {
        this.cert = cert;
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    public java.security.Principal getSubjectDN() {
        return cert.getSubjectX500Principal();
    }
}
