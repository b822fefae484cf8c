package com.wm.ps.test;

/**
 Raised when a test suite setup is missing, unreadable or invalid.
 */
public class SetupException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The message is the whole report, since no cause is kept.
	 */
	public SetupException(String message) {
		super(message);
	}
}
