package com.meltatra.portalserver.gateway.econnection;

/**
 * MessageConstants
 *  
 */
public interface MessageConstants {
    /**
     * Current version number of the messages.
     */
    public static final byte VERSION = 1;

    /**
     * Session message
     */
    public static final short SESSION_MSG = 1;

    /**
     * Proxy connection message
     */
    public static final short PROXY_MSG = 2;

    /**
     * Data message
     */
    public static final short DATA_MSG = 3;

    /**
     * Keep alive message type
     */
    public static final short DUMMY_MSG = 4;
}
