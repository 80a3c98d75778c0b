/*
 * Exception type raised by LicenseManager.consistency when the requested key is absent from the
 * extended key/value map.
 */
package com.evvador.gbi.license;

public class LicenseKeyException extends LicenseException {

	private static final long serialVersionUID = -6867741310660276871L;

	public LicenseKeyException() {
	}

	public LicenseKeyException(String message, Throwable cause) {
		super(message, cause);
	}

	public LicenseKeyException(String message) {
		super(message);
	}

	public LicenseKeyException(Throwable cause) {
		super(cause);
	}

}
