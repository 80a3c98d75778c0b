/*
 * Stand-in for the MFT server's client library (see README, "Stand-ins"): a binary file
 * (MsgModality 32).
 */
package com.evvador.javax.jms;

import java.io.IOException;

import javax.jms.JMSException;

public class SpazioBytesFile extends SpazioFile {

	public SpazioBytesFile() {
		setIntProperty("JMS_EVVADOR_SPMDESC_MsgModality", 32);
	}

	public void writeBytes(byte[] bytes, int offset, int length) {
		write(bytes, offset, length);
	}

	/**
	 * The count of bytes read into the buffer; -1 at the end.
	 */
	public int readBytes(byte[] buffer) throws JMSException {
		try {
			return input.read(buffer);
		} catch (IOException e) {
			throw failure("Cannot read file", e);
		}
	}
}
