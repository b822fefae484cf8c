/* Replacement of the Integration Server client library's NSRuntimeException: carries the server's ServiceException. */
package com.wm.app.b2b.client.ns;

import com.wm.app.b2b.client.ServiceException;

public class NSRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ServiceException se;

	public NSRuntimeException(ServiceException se) {
		super(se.getMessage(), se);
		this.se = se;
	}
}
