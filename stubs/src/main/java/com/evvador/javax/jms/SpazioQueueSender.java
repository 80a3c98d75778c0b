/*
 * Stand-in for the MFT server's client library (see README, "Stand-ins"): puts files on a queue.
 */
package com.evvador.javax.jms;

import com.evvador.spazio.jms.SPQueueSession;

import java.io.File;

import javax.jms.JMSException;

public class SpazioQueueSender {

	private final SPQueueSession session;
	private final File folder;

	public SpazioQueueSender(SPQueueSession session, File folder) {
		this.session = session;
		this.folder = folder;
	}

	public void send(SpazioFile file) throws JMSException {
		session.put(folder, file);
	}
}
