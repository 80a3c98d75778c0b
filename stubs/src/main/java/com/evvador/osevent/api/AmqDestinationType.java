/*
 * Stand-in for the event library (see README, "Stand-ins"): the kind of ActiveMQ destination.
 */
package com.evvador.osevent.api;

public enum AmqDestinationType {
	QUEUE, TOPIC
}
