package com.meltatra.portalserver.auth.module;

import com.meltatra.portalserver.auth.server.Login;
import com.meltatra.portalserver.auth.server.LoginException;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Iterator;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Certificate login, without a screen: the gateway posts the client's
 * certificate (Base64 DER) as parameter cert123. It must be within its dates
 * and signed by one of the CA certificates in the file named by the setting
 * ips.auth.Cert.caFile; the user is the CN of its subject.
 */
public class Cert extends Login {
    private String userId = null;

    public Cert() throws LoginException {
    }

    public void init() {
    }

    public void validate() throws LoginException {
	String b64 = request.getParameterValue("cert123");
	if (b64 == null) {
	    throw new LoginException("no certificate");
	}
	try {
	    CertificateFactory cf = CertificateFactory.getInstance("X.509");
	    X509Certificate cert = (X509Certificate) cf.generateCertificate(
		new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
	    // An expired or not yet valid certificate throws here and is reported as a bad
	    // certificate.
	    cert.checkValidity();
	    InputStream in = new FileInputStream(SystemProperties.get("ips.auth.Cert.caFile"));
	    Iterator cas = cf.generateCertificates(in).iterator();
	    in.close();
	    boolean trusted = false;
	    // Tries the CAs in file order; a failed verify only moves on to the next one.
	    while (cas.hasNext() && !trusted) {
		try {
		    cert.verify(((Certificate) cas.next()).getPublicKey());
		    trusted = true;
		} catch (Exception e) {
		}
	    }
	    if (!trusted) {
		throw new LoginException("untrusted certificate " + cert.getSubjectX500Principal());
	    }
	    // LdapName lists RDNs right to left, so with several CNs the leftmost one in the subject
	    // is kept.
	    Iterator rdns = new LdapName(cert.getSubjectX500Principal().getName()).getRdns().iterator();
	    while (rdns.hasNext()) {
		Rdn rdn = (Rdn) rdns.next();
		if (rdn.getType().equalsIgnoreCase("CN")) {
		    userId = rdn.getValue().toString();
		}
	    }
	} catch (LoginException e) {
	    // Rethrown as it is, so the untrusted message is not wrapped as a bad certificate.
	    throw e;
	} catch (Exception e) {
	    throw new LoginException("bad certificate: " + e.getMessage());
	}
	// A trusted certificate without a CN is still refused.
	if (userId == null) {
	    throw new LoginException("no CN in certificate");
	}
    }

    public String getUserTokenId() {
	return userId;
    }
}
