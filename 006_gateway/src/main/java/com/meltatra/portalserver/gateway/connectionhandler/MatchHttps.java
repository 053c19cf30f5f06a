package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.PropertiesProfile;

import java.util.List;

/**
 * MatchHttps -- a list of the gateway's application profile naming the
 * servers (protocol://host[:port]) to reach over https.
 */
public class MatchHttps {

    private String listName;

    public MatchHttps(String listName) {
	this.listName = listName;
    }

    public boolean hasMatch(String host) {
	List list = PropertiesProfile.getAppList(listName);
	for (int i = 0; i < list.size(); i++) {
	    if (((String) list.get(i)).trim().equalsIgnoreCase(host)) {
		return true;
	    }
	}
	return false;
    }
}
