/*
 * Sets up the NSS crypto layer for the gateway. It reads a certificate nickname and a password
 * from files named by system properties. It then opens the NSS module, key and certificate
 * databases under a directory that is also taken from a property, and registers a password
 * callback. Last, it sets SSL cipher preferences from three zero-terminated tables. If NSS is
 * already initialized, initialize returns true at once and does nothing else.
 */
package com.meltatra.portalserver.gwutils;

import com.meltatra.portalserver.gateway.cert.CertAdminPasswordCallback;
import com.netscape.jss.CertDatabaseException;
import com.netscape.jss.KeyDatabaseException;
import com.netscape.jss.NSSInit;
import com.netscape.jss.crypto.AlreadyInitializedException;
import com.netscape.jss.ssl.SSLSocket;

public class GWNSSInit {
    /**
     * Kept when the nickname file can't be read. An empty file makes readLine return null, which
     * replaces this value.
     */
    public static String nickname = "server-cert";

    // Each cipher suite list is terminated by 0.
    private static final int[] cipherSuites = {
        65286,
        65283,
        65281,
        10,
        9,
        4,
        5,
        0
    };

    /**
     * This table is public, unlike the other two. Its entries are enabled in the same way as the
     * main list.
     */
    public static final int[] cipherSuites40Bit = {
        65284,
        65282,
        3,
        6,
        0
    };

    /**
     * Every code in this table is set to disabled.
     */
    private static final int[] cipherSuitesNotSupported = {
        1,
        65287,
        28,
        29,
        30,
        65504,
        65505,
        98,
        100,
        99,
        101,
        102,
        0
    };

    /**
     * Returns false if the password can't be read or the databases fail to open. Returns true on
     * success and when NSS reports it was already initialized.
     */
    public static boolean initialize() {
        int i = 0;

        if (NSSInit.isInitialized()) {
            return true;
        }
        String certdbDir = System.getProperty("ips.keybase", "/etc/opt/SUNWips");
        GWDebug.debug.message("GWNSSInit: certdbDir = " + certdbDir);

        String nicknamefile = System.getProperty("ips.nickname", "/etc/opt/SUNWips/cert/.nickname");
        GWDebug.debug.message("GWNSSInit: nicknamefile = " + nicknamefile);
        if( nicknamefile != null ) {
            try {
                java.io.FileInputStream fis = new java.io.FileInputStream(nicknamefile);
                java.io.InputStreamReader fir = new java.io.InputStreamReader(fis);
                java.io.BufferedReader br = new java.io.BufferedReader(fir);
                // Only the first line of the file is used as the nickname.
                nickname = br.readLine();
            } catch (Exception e) {
                GWDebug.debug.message("GWNSSInit: Unable to read jss nickname from file " + nicknamefile);
            }
        } else
            GWDebug.debug.message("GWNSSInit: Unable to get nickname file name");

        String pwfile = System.getProperty("ips.pass", "/etc/opt/SUNWips/cert/.jsspass");
        GWDebug.debug.message("GWNSSInit: pwfile = " + pwfile);
        String password = null;
        if( pwfile != null ) {
            try {
                java.io.FileInputStream fis = new java.io.FileInputStream(pwfile);
                java.io.InputStreamReader fir = new java.io.InputStreamReader(fis);
                java.io.BufferedReader br = new java.io.BufferedReader(fir);
                password = br.readLine();
            } catch (Exception e) {
                GWDebug.debug.error("GWNSSInit: Unable to read jss password from file " + pwfile);
                // A missing password is fatal, whereas a missing nickname only logs a message and
                // keeps the default.
                return false;
            }
        } else {
            GWDebug.debug.error("GWNSSInit: Unable to get password file name");
            return false;
        }

	try {
	    NSSInit.initialize( certdbDir + "/secmod.db",
                                certdbDir + "/key3.db",
				certdbDir + "/cert7.db" );

	    // The callback gets the password read above, which is null if the file was empty.
	    NSSInit.setPasswordCallback(new CertAdminPasswordCallback(password));
            GWDebug.debug.message("GWNSSInit: NSSInit initialization done successfully");
	} catch (KeyDatabaseException e) {
	    GWDebug.debug.error("GWNSSInit: Couldn't open the key database." + e);
         	return false;
	} catch (CertDatabaseException e) {
	    GWDebug.debug.error("GWNSSInit: Couldn't open the certificate database." + e);
		return false;
	} catch (AlreadyInitializedException e) {
		// Treated as success, so execution falls through to the cipher setup below.
		GWDebug.debug.message("GWNSSInit: CryptoManager already initialized." + e);
	} catch (Exception e) {
          GWDebug.debug.error("GWNSSInit: Exception occurred: " + e.getMessage());
		return false;
    }

	//Enable the supported SSL ciphers and disable the unsupported ones
        while (cipherSuites[i] != 0) {
	    SSLSocket.setCipherPreference(cipherSuites[i], true);
	    i++;
	}

	// Resetting the index lets each table be scanned from its start. Each loop stops at the first
	// 0, so 0 can't be used as a cipher code.
	i = 0;
	while (cipherSuites40Bit[i] != 0) {
	    SSLSocket.setCipherPreference(cipherSuites40Bit[i], true);
	    i++;
	}

	i = 0;
	// This loop runs last, after both enabling loops.
	while (cipherSuitesNotSupported[i] != 0) {
	    SSLSocket.setCipherPreference(cipherSuitesNotSupported[i], false);
	    i++;
	}

        return true;
    }
}
