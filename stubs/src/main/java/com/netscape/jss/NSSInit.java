// Stand-in for the native SSL library's start-up call (NSS databases): keeps the folder of the
// databases and the password callback; the SSL sockets of this facade load the PKCS#12 key store
// "keystore.p12" from that folder instead of the native databases.
package com.netscape.jss;

import com.netscape.jss.crypto.AlreadyInitializedException;
import com.netscape.jss.util.PasswordCallback;

public class NSSInit {

    public static String keyStore;
    public static PasswordCallback passwordCallback;

    public static boolean isInitialized() {
        return keyStore != null;
    }

    public static void initialize(String secmodDb, String keyDb, String certDb)
        throws KeyDatabaseException, CertDatabaseException, AlreadyInitializedException {
        if (keyStore != null) {
            throw new AlreadyInitializedException();
        }
        java.io.File ks = new java.io.File(new java.io.File(keyDb).getParentFile(), "keystore.p12");
        if (!ks.isFile()) {
            throw new KeyDatabaseException(ks.getPath());
        }
        keyStore = ks.getPath();
    }

    public static void setPasswordCallback(PasswordCallback cb) {
        passwordCallback = cb;
    }
}
