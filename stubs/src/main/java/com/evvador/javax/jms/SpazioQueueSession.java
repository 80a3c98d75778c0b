/*
 * Stand-in for the MFT server's client library (see README, "Stand-ins"): the receiving side of a
 * queue session.
 */
package com.evvador.javax.jms;

import javax.jms.JMSException;
import javax.jms.Queue;

public interface SpazioQueueSession {

	SpazioQueueReceiver createReceiver(Queue queue) throws JMSException;

	SpazioQueueReceiver createReceiver(Queue queue, String selector) throws JMSException;

	void commit() throws JMSException;

	void rollback() throws JMSException;

	void close() throws JMSException;
}
