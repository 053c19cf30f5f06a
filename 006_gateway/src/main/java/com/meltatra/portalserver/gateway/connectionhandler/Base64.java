package com.meltatra.portalserver.gateway.connectionhandler;

/**
 * Base64 -- the encoding of the client certificate posted to the portal.
 */
public class Base64 {

    public Base64() {
    }

    /**
     * Uses the standard alphabet with '=' padding and no line breaks.
     */
    public static byte[] encode(byte[] data) {
	return java.util.Base64.getEncoder().encode(data);
    }
}
