/*
 * A LicenseException subclass with no state of its own, so callers can catch it apart from other
 * licence failures.
 */
package com.evvador.gbi.license;

public class LicenseExpiredException extends LicenseException {

	private static final long serialVersionUID = -6867741310660276871L;

	public LicenseExpiredException() {
	}

	/**
	 * Each constructor passes its arguments straight up to LicenseException.
	 */
	public LicenseExpiredException(String message, Throwable cause) {
		super(message, cause);
	}

	public LicenseExpiredException(String message) {
		super(message);
	}

	public LicenseExpiredException(Throwable cause) {
		super(cause);
	}

}
