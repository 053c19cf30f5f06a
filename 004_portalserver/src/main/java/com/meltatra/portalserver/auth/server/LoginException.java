package com.meltatra.portalserver.auth.server;

/** A login module refused the login, or a login screen could not be sent. */
public class LoginException extends Exception {
    /**
     * For a refusal with no message.
     */
    public LoginException() {
	super();
    }

    public LoginException(String msg) {
	super(msg);
    }
}
