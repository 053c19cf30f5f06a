/*
 * Shared constants: the resource name and the default listening port, 443.
 */
package com.meltatra.portalserver.gateway.eprox;

interface EProxyConfigConstants {

    static final String RESOURCENAME = "iwtGateway";

    static final String PORT = "Port";
    static final int DEFAULT_PORT = 443;
}
