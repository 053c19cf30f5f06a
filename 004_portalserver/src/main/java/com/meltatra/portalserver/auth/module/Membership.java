package com.meltatra.portalserver.auth.module;

import com.meltatra.portalserver.auth.server.Login;
import com.meltatra.portalserver.auth.server.LoginException;
import com.meltatra.portalserver.profile.ProfileException;

import java.security.MessageDigest;

/**
 * Interactive login: a user id and a password, checked against the
 * SHA-256 hash (hex) kept in the user's profile attribute
 * iwtAuthMembership-password.
 */
public class Membership extends Login {
    private String userId = null;

    public Membership() throws LoginException {
    }

    public void init() {
    }

    public void validate() throws LoginException {
	// Token 1 is the user id, token 2 the password.
	String uid = getToken(1);
	String pw = getToken(2);
	String hash;
	try {
	    hash = getUserProfile(uid).getAttributeString("iwtAuthMembership-password");
	} catch (ProfileException e) {
	    throw new LoginException("no password for " + uid);
	}
	// A missing password is refused before any hash is made.
	if (pw == null || !hash.equals(hash(pw))) {
	    throw new LoginException("wrong password for " + uid);
	}
	userId = uid;
    }

    public String getUserTokenId() {
	return userId;
    }

    /** The hex SHA-256 of the password, as the profile keeps it. */
    public static String hash(String pw) {
	try {
	    // UTF-8 keeps the hash of a non-ASCII password the same on every platform.
	    byte[] d = MessageDigest.getInstance("SHA-256").digest(pw.getBytes("UTF-8"));
	    StringBuffer hex = new StringBuffer();
	    for (int i = 0; i < d.length; i++) {
		// Setting bit 8 and dropping the first digit keeps a leading zero: 0x0a gives "10a", then
		// "0a"; 32 bytes give 64 hex digits.
		hex.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
	    }
	    return hex.toString();
	} catch (Exception e) {
	    throw new RuntimeException(e.toString());
	}
    }
}
