/*
 * Stand-in for the event library (see README, "Stand-ins"): makes event drivers.
 */
package com.evvador.osevent.api;

public interface IntOsEventDriverFactory {

	IntOsEventDriver createAmqOsEventDriver(String brokerURL);

	IntOsEventDriver createAmqOsEventDriver(String brokerURL, String destinationName, AmqDestinationType destinationType);
}
