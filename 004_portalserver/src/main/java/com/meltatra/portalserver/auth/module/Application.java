package com.meltatra.portalserver.auth.module;

import com.meltatra.portalserver.auth.server.Login;
import com.meltatra.portalserver.auth.server.LoginException;

/**
 * Application login, without a screen, for the gateway:
 * <code>&lt;loginURL&gt;/Application?gw=&lt;gateway host&gt;&amp;app=&lt;application&gt;</code>.
 * The application must have a profile; the login id is "gateway", which
 * the login service makes gateway-&lt;gw&gt;.
 */
public class Application extends Login {
    /**
     * Null until validate succeeds.
     */
    private String userId = null;

    public Application() throws LoginException {
    }

    public void init() {
    }

    public void validate() throws LoginException {
	String app = request.getParameterValue("app");
	if (app == null) {
	    throw new LoginException("no application");
	}
	getApplicationProfile(app);
	// Every application logs in under the same id; the app name is not kept.
	userId = "gateway";
    }

    public String getUserTokenId() {
	return userId;
    }
}
