package com.meltatra.portalserver.auth.server;

/** The reply to a login screen came after the screen's timeout. */
public class LoginTimeoutException extends LoginException {
    /**
     * A subclass, so handlers of LoginException catch timeouts too.
     */
    public LoginTimeoutException() {
	super("login timed out");
    }
}
