package com.meltatra.portalserver.profile;

/**
 * A failure of the profile store; the code, where given, is the number of
 * the ProfileBundle message.
 */
public class ProfileException extends Exception {
    /**
     * The code is zero when none was given.
     */
    private int code;

    public ProfileException(String msg) {
	super(msg);
    }

    public ProfileException(String msg, int code) {
	super(msg);
	this.code = code;
    }

    public int getCode() {
	return code;
    }
}
