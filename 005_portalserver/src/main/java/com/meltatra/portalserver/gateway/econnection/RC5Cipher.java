package com.meltatra.portalserver.gateway.econnection;

import com.meltatra.portalserver.gateway.crypt.rc5.RC5;

/**
 * RC5Cipher -- RC5-32/12 in CBC mode over the netlet session key.
 * Each direction keeps its own chaining block, so a connection can
 * read and write with one cipher.
 */
public class RC5Cipher {

    private static final int ROUNDS = 12;

    private RC5 enc;
    private RC5 dec;

    /**
     * Two separate RC5 instances, so the encrypting and decrypting chains never mix.
     */
    public RC5Cipher(String alg, SessionKey key) {
	enc = makeRC5(key.getSessionKey());
	dec = makeRC5(key.getSessionKey());
    }

    private static RC5 makeRC5(byte key[]) {
	RC5 rc5 = new RC5();
	rc5.RC5_Init(ROUNDS);
	rc5.RC5_Key(key, key.length);
	// Each instance starts its chain from the same fixed IV. The peer must start from the same IV
	// in each direction.
	rc5.RC5_InitIV(new byte[8]);
	return rc5;
    }

    /**
     * Pads and encrypts buf in place; buf needs len + 8 bytes of room.
     * Returns the padded length.
     */
    public synchronized int encrypt(byte buf[], int len) {
	// Synchronized because every call advances this direction's chaining block.
	return enc.RC5_Encrypt(buf, len);
    }

    /**
     * Decrypts buf in place. Returns the length without the padding,
     * or a negative number.
     */
    public synchronized int decrypt(byte buf[], int len) {
	return dec.RC5_Decrypt(buf, len);
    }
}
