package com.evvador.gbi.license;

/**
 * Checked base of every licence check failure thrown by LicenseManager.
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 3514729056106481183L;

	public LicenseException() {
	}

	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}

	public LicenseException(String message) {
		super(message);
	}

	public LicenseException(Throwable cause) {
		super(cause);
	}

}
