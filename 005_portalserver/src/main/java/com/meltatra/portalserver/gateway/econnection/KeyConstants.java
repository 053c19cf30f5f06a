package com.meltatra.portalserver.gateway.econnection;

/**
 * KeyConstants
 *  
 */

public interface KeyConstants 
{
    /**
     * Initial key size
     */
    public static final int SESSION_KEYLEN = 16;

    /**
     * Session ID buffer size.
     */
    public static final int SESSION_ID_SIZE = 100;

    /**
     * String used for initial session key.
     */
    public static final String INIT_SESSION_KEY =  "CHANGE_ME_16BYTE"; // 16 bytes

}
