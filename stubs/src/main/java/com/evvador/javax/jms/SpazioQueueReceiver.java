/*
 * Stand-in for the MFT server's client library (see README, "Stand-ins"): takes the first
 * matching file of a queue; the (String fileName, ...) forms also write its body to that path.
 */
package com.evvador.javax.jms;

import com.evvador.spazio.jms.SPQueueSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

public class SpazioQueueReceiver {

	private static final long POLL_MILLIS = 100;

	private final SPQueueSession session;
	private final File folder;
	private final Map<String, String> selector;

	public SpazioQueueReceiver(SPQueueSession session, File folder, Map<String, String> selector) {
		this.session = session;
		this.folder = folder;
		this.selector = selector;
	}

	public SpazioFile receive() throws JMSException {
		return take(null, -1);
	}

	public SpazioFile receive(long timeoutMillis) throws JMSException {
		return take(null, timeoutMillis);
	}

	public SpazioFile receiveNoWait() throws JMSException {
		return take(null, 0);
	}

	public SpazioFile receive(String fileName) throws JMSException {
		return take(fileName, -1);
	}

	public SpazioFile receive(String fileName, long timeoutMillis) throws JMSException {
		return take(fileName, timeoutMillis);
	}

	public SpazioFile receiveNoWait(String fileName) throws JMSException {
		return take(fileName, 0);
	}

	/**
	 * Waits up to timeoutMillis (no limit when negative) for a matching file.
	 */
	private SpazioFile take(String fileName, long timeoutMillis) throws JMSException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			List<SpazioFile> found = session.find(folder, selector, false);
			if (!found.isEmpty()) {
				SpazioFile file = found.get(0);
				if (fileName != null) {
					try {
						Files.write(Paths.get(fileName), file.getBody());
					} catch (IOException e) {
						throw SpazioFile.failure("Cannot write '" + fileName + "'", e);
					}
				}
				session.take(file);
				return file;
			}
			if (timeoutMillis >= 0 && System.currentTimeMillis() >= end) {
				return null;
			}
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	public void close() throws JMSException {
	}
}
