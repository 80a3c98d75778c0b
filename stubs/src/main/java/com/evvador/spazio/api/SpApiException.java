/*
 * Stand-in for the MFT server's client library (see README, "Stand-ins"): the API failure that a
 * JMSException links, carrying the queue manager's reason code.
 */
package com.evvador.spazio.api;

public class SpApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int reason;

	public SpApiException(String message, int reason) {
		super(message + " [CompCode=2 ReasonCode=" + reason + "]");
		this.reason = reason;
	}

	public int getReason() {
		return reason;
	}
}
