package com.meltatra.portalserver.gateway.econnection;

/**
 * SizeConstants -- sizes of the netlet messages (kept in the messages).
 */
public interface SizeConstants {
}
