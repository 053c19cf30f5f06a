package com.meltatra.portalserver.util;

import java.security.MessageDigest;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible, keyed and deterministic encoding of cookie values (the same
 * text always gives the same code). The key is the setting
 * <code>ips.password.key</code>; the output is URL and cookie safe.
 */
public class Password {

    private static Cipher cipher(int mode) throws Exception {
	String key = SystemProperties.get("ips.password.key", null);
	if (key == null || key.isEmpty()) {
	    throw new IllegalStateException("ips.password.key is not set");
	}
	// The first 16 bytes of the SHA-256 of the key form an AES-128 key.
	byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
	// ECB uses no IV, which is what makes the same text always give the same code.
	Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
	c.init(mode, new SecretKeySpec(k, 0, 16, "AES"));
	return c;
    }

    public static String encode(String text) {
	try {
	    byte[] b = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
	    return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	} catch (Exception e) {
	    throw new RuntimeException(e.toString());
	}
    }

    /** Returns "" for a value that is not an encoded text. */
    public static String decode(String code) {
	try {
	    byte[] b = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getUrlDecoder().decode(code));
	    return new String(b, "UTF-8");
	} catch (Exception e) {
	    // A missing key also ends here and gives "", whereas encode throws.
	    return "";
	}
    }
}
