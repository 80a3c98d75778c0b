/*
 * Stand-in for the MFT server's client library (see README, "Stand-ins"): enumerates the matching
 * files of a queue, in send order, and leaves them there.
 */
package com.evvador.javax.jms;

import com.evvador.spazio.jms.SPQueueSession;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.jms.JMSException;

public class SpazioQueueBrowser {

	private final SPQueueSession session;
	private final File folder;
	private final Map<String, String> selector;
	private int fetchSize;

	public SpazioQueueBrowser(SPQueueSession session, File folder, Map<String, String> selector) {
		this.session = session;
		this.folder = folder;
		this.selector = selector;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	public Enumeration<SpazioFile> getEnumeration() throws JMSException {
		return Collections.enumeration(session.find(folder, selector, true));
	}

	public void close() {
	}
}
