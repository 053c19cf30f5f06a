// The gateway's password callback for the SSL library (com.netscape.jss): gives the key store
// password read from the gateway's password file.
package com.meltatra.portalserver.gateway.cert;

import com.netscape.jss.util.PasswordCallback;

public class CertAdminPasswordCallback implements PasswordCallback {
    private String password;

    /**
     * Keeps the password as given. getPassword returns it unchanged on every call.
     */
    public CertAdminPasswordCallback(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
