/*
 * Stand-in for the event library (see README, "Stand-ins"): a driver that cannot connect or send.
 */
package com.evvador.osevent.api;

public class OsEventDriverException extends Exception {

	private static final long serialVersionUID = 1L;

	public OsEventDriverException(String message) {
		super(message);
	}

	public OsEventDriverException(String message, Throwable cause) {
		super(message, cause);
	}
}
