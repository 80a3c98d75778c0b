/*
 * Static factories that give each test class parameters for a named queue of queue manager QM1;
 * callers adjust the returned object further.
 */
package com.evvador.spaziomft.connector;

import com.evvador.spaziomft.connector.parameters.SpazioReceiverParameters;
import com.evvador.spaziomft.connector.parameters.SpazioSenderParameters;

/**
 * Sender and receiver parameters for a queue of the tests' queue manager QM1.
 */
public class QueueParameters {

	/**
	 * Sets only the queue manager, the queue and the transfer modality, such as TEXT or BINARY.
	 */
	public static SpazioSenderParameters sendTo(String queue, String modality) {
		SpazioSenderParameters params = new SpazioSenderParameters();
		params.setQueueManagerName("QM1");
		params.setQueueName(queue);
		params.setLocalModality(modality);
		return params;
	}

	/**
	 * No filters are set, so the receive or list takes whatever the queue holds.
	 */
	public static SpazioReceiverParameters receiveFrom(String queue) {
		SpazioReceiverParameters params = new SpazioReceiverParameters();
		params.setQueueManagerName("QM1");
		params.setQueueName(queue);
		return params;
	}
}
