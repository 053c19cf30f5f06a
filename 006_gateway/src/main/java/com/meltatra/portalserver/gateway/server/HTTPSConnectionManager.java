package com.meltatra.portalserver.gateway.server;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWNSSInit;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.util.SystemProperties;
import com.netscape.jss.ssl.SSLServerSocket;
import com.netscape.jss.ssl.SSLSocket;

import java.io.IOException;
import java.util.HashSet;

/**
 * HTTPSConnectionManager gets SSL connections from the SSLServerSocket
 * for the port specified by config and processes them.
 */
public class HTTPSConnectionManager extends HTTPConnectionManager {

    // Property for the port
    static final String PORT = "RProxyPort";

    static final String TIMEOUT = "RProxyPortTimeout";

    // Property for the http proxy port
    static final String HTTPPROXY_PORT = "httpproxy-port";

    /**
     * Port being listened on or zero if none
     */
    public static int rProxyPort = 0;

    // Default timeout for socket listen
    static final int DEFAULT_TIMEOUT = 1000;

    // Default http proxy port
    static final int HTTPPROXY_DEFAULT_PORT = 10443;
    
    /**
     * If true ip/ips will allow 40 bit connections from the browser
     * if false ip/ips forces all browsers to use 128 bit connections
     * to ip/ips, its a single point of control on strong cipher
     * on SSL connections.
     */
    private static boolean allow40bitBrowser =
        (PropertiesProfile.getAppString(
             "Allow40bitBrowser",
             "false").equals("true") ? true : false);


    // SSL server socket
    private SSLServerSocket _ss;

    // Http proxy port used when not running as gateway
    private static int _httpproxyport = HTTPPROXY_DEFAULT_PORT;

    // Timeout read from configuration
    private int _timeout;

    static {
         // Get the http proxy port
        if (!PropertiesProfile.isGateway())
            _httpproxyport = PropertiesProfile.getAppInt(HTTPPROXY_PORT,
                             _httpproxyport);
    }

    /**
     * Reads connections from the SSLServerSocket and
     * processes each of them
     */
    public void listen() {
        _ss =  makeServerSocket();
        if (_ss == null) {
            GWDebug.debug.message(
                getName() + ":" + "Service Network Error " + PORT);
            // no port
            return;
        }
        // The same zero-valued Integer is passed for every accepted connection.
        Integer num = new Integer(0);
        while (true) {
            try {
                // accept() blocks until a client connects, and this loop never exits.
                processConnection(_ss.accept(), num, null);
            } catch (Throwable e) {
                // Trap throwable so the accept loop keeps running
                GWDebug.debug.message(
                    getName() + "ERROR: HTTPSConnectionManager caught " +
                    "unexpected exception", e);
            }
        }
    }

    /**
     * Configure SSL and obtain the socket for
     * services to access
     */
    private SSLServerSocket makeServerSocket() {

        // Session ID cache timeout
        int timeout = 15000;
        SSLServerSocket.configServerSessionIDCache(timeout, 86400, 86400, null);

        // Disable 40 bit ciphers if required
        if (allow40bitBrowser==false) {
            int i=0;
            // The 40-bit suite list is read until a zero entry, so the array must end with 0 or
            // the loop runs past its end.
            while (GWNSSInit.cipherSuites40Bit[i] != 0) {
                // This is a static call, so turning these suites off applies to every SSL socket
                // in the process, not only this listener.
                SSLSocket.setCipherPreference(GWNSSInit.cipherSuites40Bit[i],
                                              false);
                i++;
            }
        }

        // Create the SSL socket
        SSLServerSocket ss = null;
        int EproxyConnQueue =
            PropertiesProfile.getAppInt("EproxyConnQueue", 50);
        try {
            if (PropertiesProfile.isGateway()) {
                // Port 0 lets the system pick a free port; the chosen port is published in
                // rProxyPort for other code to read.
                ss = new SSLServerSocket(0, EproxyConnQueue);
                int localport = ss.getLocalPort();
                rProxyPort = localport;
            } else
                ss = new SSLServerSocket(_httpproxyport, EproxyConnQueue);
            
            GWDebug.debug.message("HTTPSConnectionManager: nickname = " +
                                  GWNSSInit.nickname);

            ss.setServerCertNickname(GWNSSInit.nickname);
        } catch (IOException e) {
            GWDebug.debug.error(
                "HTTSConnectionManager cannot create server socket", e);
            // Null tells listen() there is no port, and listen() then logs and returns without
            // accepting.
            ss = null;
        }
        String gatewayHost =  SystemProperties.get("ips.gateway.host", null);
        boolean check = false;
        // check whether client certificate authentication is enabled for this gateway host
        HashSet certificateEnabledList =
                       PropertiesProfile.getAppHashSet(
                       "certificateEnabledList",
                       false);
        // Client certificates are required only when this host is listed and the process runs as a
        // gateway; the non-gateway proxy socket never asks for them.
        if (certificateEnabledList.contains(gatewayHost)) {
            check = PropertiesProfile.isGateway() ? true: false;
        }
        // ss is null when socket creation failed above, so client auth is skipped.
        if (check && ss != null) {
            if (GWDebug.debug.debugEnabled()){
                GWDebug.debug.message("Doing PDC");
            }
            ss.setNeedClientAuth(true);
        }
        return ss;
    }
    /**
     * Set the name and read the connection timeout
     */
    public void setName(String name) {
        super.setName(name);
        _timeout = PropertiesProfile.getAppInt(TIMEOUT, DEFAULT_TIMEOUT);
    }

}
