/*
 * Stand-in for the MFT server's client library (see README, "Stand-ins"): a connection to a queue
 * manager, that is the folder <spazio.home>/<QMGR>.
 */
package com.evvador.spazio.jms;

import com.evvador.spazio.api.SpApiException;

import java.io.File;

import javax.jms.JMSException;

public class SPQueueConnection {

	/** Reason code of a queue manager name that is not defined. */
	static final int QMGR_NAME_ERROR = 2058;

	private final SPQueueConnectionFactory factory;
	private final File folder;

	SPQueueConnection(SPQueueConnectionFactory factory) throws JMSException {
		this.factory = factory;
		String home = System.getProperty("spazio.home", new File(System.getProperty("java.io.tmpdir"), "spazio").getPath());
		this.folder = new File(home, String.valueOf(factory.getQueueManager()));
		if (!folder.isDirectory()) {
			throw failure("Queue manager '" + factory.getQueueManager() + "' not found", QMGR_NAME_ERROR);
		}
	}

	/**
	 * A JMSException linked to an SpApiException with the given reason code.
	 */
	static JMSException failure(String message, int reason) {
		SpApiException cause = new SpApiException(message, reason);
		JMSException e = new JMSException(cause.getMessage(), String.valueOf(reason));
		e.setLinkedException(cause);
		return e;
	}

	public void start() {
	}

	public void close() {
	}

	public String getQueueManagerName() {
		return factory.getQueueManager();
	}

	public SPQueueSession createQueueSession(boolean transacted, int acknowledgeMode) {
		return new SPQueueSession(this, transacted);
	}

	SPQueueConnectionFactory getFactory() {
		return factory;
	}

	File getFolder() {
		return folder;
	}
}
