/* Replacement of the Integration Server client library's ServiceException: a service error and its type. */
package com.wm.app.b2b.client;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String errorType;

	public ServiceException(String message, String errorType) {
		super(message);
		this.errorType = errorType;
	}

	/** The class name of the error raised on the server. */
	public String getErrorType() {
		return errorType;
	}
}
