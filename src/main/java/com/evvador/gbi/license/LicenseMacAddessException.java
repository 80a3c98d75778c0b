/*
 * Exception type raised by LicenseManager.consistency when the license lists Mac entries but no
 * local network interface address matches any of them.
 */
package com.evvador.gbi.license;

public class LicenseMacAddessException extends LicenseException {

	private static final long serialVersionUID = -6867741310660276871L;

	public LicenseMacAddessException() {
	}

	public LicenseMacAddessException(String message, Throwable cause) {
		super(message, cause);
	}

	public LicenseMacAddessException(String message) {
		super(message);
	}

	public LicenseMacAddessException(Throwable cause) {
		super(cause);
	}

}
