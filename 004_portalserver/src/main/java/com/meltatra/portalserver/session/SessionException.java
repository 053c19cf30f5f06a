/*
 * Checked exception for failures reading, changing or reaching a session.
 */
package com.meltatra.portalserver.session;

public class SessionException extends Exception {

    public SessionException(String msg) {
	super(msg);
    }
}
