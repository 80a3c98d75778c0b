/*
 * Stand-in for the MFT server's client library (see README, "Stand-ins"): a file whose body is a
 * local file, read when it is sent.
 */
package com.evvador.javax.jms;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.jms.JMSException;

public class SpazioExternalFile extends SpazioFile {

	private final String fileName;

	public SpazioExternalFile(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public byte[] getBody() throws JMSException {
		try {
			return Files.readAllBytes(Paths.get(fileName));
		} catch (IOException | RuntimeException e) {
			throw failure("Cannot read local file '" + fileName + "'", e);
		}
	}
}
