/*
 * Stand-in for the event library (see README, "Stand-ins"): makes ActiveMQ event drivers.
 */
package com.evvador.osevent.impl;

import com.evvador.osevent.api.AmqDestinationType;
import com.evvador.osevent.api.IntOsEventDriver;
import com.evvador.osevent.api.IntOsEventDriverFactory;

public class OsEventDriverFactory implements IntOsEventDriverFactory {

	/** The queue that events go to when no destination is given. */
	public static final String DEFAULT_QUEUE = "OSEVENT.NOTIFICATION";

	private static final OsEventDriverFactory SINGLETON = new OsEventDriverFactory();

	private OsEventDriverFactory() {
	}

	public static IntOsEventDriverFactory getSingleton() {
		return SINGLETON;
	}

	public IntOsEventDriver createAmqOsEventDriver(String brokerURL) {
		return createAmqOsEventDriver(brokerURL, DEFAULT_QUEUE, AmqDestinationType.QUEUE);
	}

	public IntOsEventDriver createAmqOsEventDriver(String brokerURL, String destinationName,
			AmqDestinationType destinationType) {
		return new AmqOsEventDriver(brokerURL, destinationName, destinationType);
	}
}
