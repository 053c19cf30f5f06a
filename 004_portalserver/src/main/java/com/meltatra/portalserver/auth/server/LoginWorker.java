package com.meltatra.portalserver.auth.server;

import com.meltatra.portalserver.auth.service.AuthRequest;

import java.util.Properties;

/** Sends the login screens of one client type and reads back the replies. */
public interface LoginWorker {
    /**
     * A worker serves a single client type; the screens follow the order kept in LoginState.
     */
    void sendLoginScreen(AuthRequest request, Properties moduleProp,
			 LoginState state) throws LoginException;

    void sendLoginFailed(AuthRequest request, Properties moduleProp);

    void sendLoginTimeout(AuthRequest request, Properties moduleProp);

    Properties getLoginProperties(AuthRequest r, Properties p)
	throws LoginException;

    String[] getLoginTokens(AuthRequest r, Properties p)
	throws LoginException;
}
