/*
 * Constants for the proxy handshake: an identification string with its byte size, and a host-name
 * length limit used when messages are read.
 */
package com.meltatra.portalserver.gateway.econnection;

/**
 * ProxyMsgConstants
 *  
 */

public interface ProxyMsgConstants 
{
    /**
     * Identification string
     */
    public static final String EPROX_ID = "RP1.0";
    public static final int EPROX_ID_SIZE  = 5;
    public static final int EPROX_SESSION   = 1;
    public static final int EPROX_CONFIG  = 2;
    public static final int EPROX_PASS = 3;
    public static final int MAXHOSTNAMELEN = 512;
}
