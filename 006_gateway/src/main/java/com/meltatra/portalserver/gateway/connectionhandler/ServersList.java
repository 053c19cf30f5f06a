package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.PropertiesProfile;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

/**
 * ServersList -- the portal servers of the platform profile (attribute
 * servers, each protocol://host:port). A server is live when it takes a
 * connection.
 */
public class ServersList {

    public static boolean contains(String url) {
	Vector servers = PropertiesProfile.getPFVector("servers");
	for (int i = 0; i < servers.size(); i++) {
	    if (((String) servers.elementAt(i)).equalsIgnoreCase(url)) {
		return true;
	    }
	}
	return false;
    }

    /** A live server, or null. */
    public static String getServeraLive() {
	Vector servers = PropertiesProfile.getPFVector("servers");
	for (int i = 0; i < servers.size(); i++) {
	    String server = (String) servers.elementAt(i);
	    if (isLive(server)) {
		return server;
	    }
	}
	return null;
    }

    /** The server url if it is live, else another live one, or null. */
    public static String getServeraLive(String url) {
	return isLive(url) ? url : getServeraLive();
    }

    private static boolean isLive(String server) {
	try {
	    URL u = new URL(server);
	    Socket s = new Socket();
	    s.connect(new InetSocketAddress(u.getHost(), u.getPort() == -1 ?
		u.getDefaultPort() : u.getPort()), 2000);
	    s.close();
	    return true;
	} catch (Exception e) {
	    return false;
	}
    }
}
