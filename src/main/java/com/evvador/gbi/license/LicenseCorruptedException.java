/*
 * Exception type raised by LicenseManager.load when the control key is too short for the imprinted
 * lines or when an imprint pair does not match.
 */
package com.evvador.gbi.license;

public class LicenseCorruptedException extends LicenseException {

	private static final long serialVersionUID = -6867741310660276871L;

	public LicenseCorruptedException() {
	}

	public LicenseCorruptedException(String message, Throwable cause) {
		super(message, cause);
	}

	public LicenseCorruptedException(String message) {
		super(message);
	}

	public LicenseCorruptedException(Throwable cause) {
		super(cause);
	}

}
