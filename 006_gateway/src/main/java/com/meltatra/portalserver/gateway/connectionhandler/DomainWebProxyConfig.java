package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.PropertiesProfile;

import java.util.List;

/**
 * DomainWebProxyConfig -- the domains (attribute DomainWebProxyConfig of
 * the gateway's application profile) whose hosts the gateway serves itself
 * for requests of the redirect scheme.
 */
public class DomainWebProxyConfig {

    public static boolean containHost(String host) {
	if (host == null) {
	    return false;
	}
	// The list is reread from the profile on every call.
	List domains = PropertiesProfile.getAppList("DomainWebProxyConfig");
	for (int i = 0; i < domains.size(); i++) {
	    if (host.toLowerCase().endsWith(
		    ((String) domains.get(i)).trim().toLowerCase())) {
		return true;
	    }
	}
	return false;
    }
}
