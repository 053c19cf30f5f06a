package com.meltatra.portalserver.auth.service;

/** A failure of the auth daemon that ends the login with an error page. */
public class AuthException extends Exception {
    /**
     * Always carries a message for the error page.
     */
    public AuthException(String msg) {
	super(msg);
    }
}
