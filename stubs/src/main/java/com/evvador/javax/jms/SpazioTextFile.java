/*
 * Stand-in for the MFT server's client library (see README, "Stand-ins"): a text file written and
 * read line by line. Each line ends with the end of record of EorEofType: 2 LF, 4 CRLF, else the
 * platform's.
 */
package com.evvador.javax.jms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.jms.JMSException;

public class SpazioTextFile extends SpazioFile {

	private BufferedReader reader;

	public void writeLine(String line) throws JMSException {
		int eorType = getIntProperty("JMS_EVVADOR_SPFFMT_EorEofType");
		byte[] bytes = (line + (eorType == 2 ? "\n" : eorType == 4 ? "\r\n" : System.lineSeparator())).getBytes();
		write(bytes, 0, bytes.length);
	}

	@Override
	public void reset() {
		super.reset();
		reader = new BufferedReader(new InputStreamReader(input));
	}

	/**
	 * The next line without its end of record; null at the end.
	 */
	public String readLine() throws JMSException {
		try {
			return reader.readLine();
		} catch (IOException e) {
			throw failure("Cannot read file", e);
		}
	}
}
