/*
 * Stand-in for the event library (see README, "Stand-ins"): sends events to one broker destination.
 */
package com.evvador.osevent.api;

public interface IntOsEventDriver {

	String getConnectionFactoryURI();

	String getDestinationURI();

	void connect() throws OsEventDriverException;

	void sendEvent(IntOsEventObject event) throws OsEventDriverException;

	void disconnect();
}
