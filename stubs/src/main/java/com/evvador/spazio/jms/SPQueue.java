/*
 * Stand-in for the MFT server's client library (see README, "Stand-ins"): a queue of a queue
 * manager, that is the folder <spazio.home>/<QMGR>/<QUEUE>.
 */
package com.evvador.spazio.jms;

import javax.jms.Queue;

public class SPQueue implements Queue {

	private String queueName;
	private String queueManager;

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public void setQueueManager(String queueManager) {
		this.queueManager = queueManager;
	}

	public String getQueueName() {
		return queueName;
	}

	String getQueueManager() {
		return queueManager;
	}

	@Override
	public String toString() {
		return queueManager + "/" + queueName;
	}
}
