/*
 * Exception type raised by LicenseManager.load when the control key has fewer than two rows or
 * does not begin with "01".
 */
package com.evvador.gbi.license;

public class LicenseInvalidException extends LicenseException {

	private static final long serialVersionUID = -6867741310660276871L;

	public LicenseInvalidException() {
	}

	public LicenseInvalidException(String message, Throwable cause) {
		super(message, cause);
	}

	public LicenseInvalidException(String message) {
		super(message);
	}

	public LicenseInvalidException(Throwable cause) {
		super(cause);
	}

}
