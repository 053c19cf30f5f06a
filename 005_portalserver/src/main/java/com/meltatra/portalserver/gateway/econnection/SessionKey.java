package com.meltatra.portalserver.gateway.econnection;

/**
 * SessionKey -- the RC5 key of a netlet connection.
 */
public class SessionKey {

    private byte key[];

    /**
     * The array is kept, not copied, so later changes to it change the key.
     */
    public SessionKey(byte key[]) {
	this.key = key;
    }

    /**
     * Uses the platform default charset, so a non-ASCII key gives bytes that depend on the JVM.
     */
    public SessionKey(String key) {
	this(key.getBytes());
    }

    public byte[] getSessionKey() {
	return key;
    }
}
