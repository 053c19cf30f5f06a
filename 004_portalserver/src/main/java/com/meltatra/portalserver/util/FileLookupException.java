package com.meltatra.portalserver.util;

/**
 * Some of the parameters passed in to the file lookup framework presented an
 * inconsistent picture of caller intention.
 */
public class FileLookupException extends Exception {

	/**
	 * Thrown by getOrderedPaths when the file name is null.
	 */
	public FileLookupException() {
		// no user message
	}

	public FileLookupException(String userMessage) {
		super(userMessage);
	}
}
