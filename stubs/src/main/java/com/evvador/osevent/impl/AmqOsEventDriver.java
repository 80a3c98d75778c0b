/*
 * Stand-in for the event library (see README, "Stand-ins"): hands each event on to an ActiveMQ
 * broker as a MapMessage with every field of the event and each custom metadata entry.
 */
package com.evvador.osevent.impl;

import com.evvador.osevent.api.AmqDestinationType;
import com.evvador.osevent.api.IntOsEventDriver;
import com.evvador.osevent.api.IntOsEventObject;
import com.evvador.osevent.api.OsEventDriverException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

class AmqOsEventDriver implements IntOsEventDriver {

	private final String brokerURL;
	private final String destinationName;
	private final AmqDestinationType destinationType;
	private Connection connection;
	private Session session;
	private MessageProducer producer;

	AmqOsEventDriver(String brokerURL, String destinationName, AmqDestinationType destinationType) {
		this.brokerURL = brokerURL;
		this.destinationName = destinationName;
		this.destinationType = destinationType;
	}

	public String getConnectionFactoryURI() {
		return brokerURL;
	}

	public String getDestinationURI() {
		return destinationType.name().toLowerCase() + "://" + destinationName;
	}

	public void connect() throws OsEventDriverException {
		try {
			connection = new ActiveMQConnectionFactory(brokerURL).createConnection();
			connection.start();
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination destination = destinationType == AmqDestinationType.TOPIC ? session.createTopic(destinationName)
					: session.createQueue(destinationName);
			producer = session.createProducer(destination);
		} catch (JMSException e) {
			throw new OsEventDriverException("Cannot connect to " + brokerURL + ": " + e.getMessage(), e);
		}
	}

	public void sendEvent(IntOsEventObject event) throws OsEventDriverException {
		try {
			MapMessage message = session.createMapMessage();
			for (Field field : event.getClass().getDeclaredFields()) {
				field.setAccessible(true);
				Object value = Modifier.isStatic(field.getModifiers()) ? null : field.get(event);
				if (value instanceof Map) {
					for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
						message.setString(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
					}
				} else if (value instanceof String || value instanceof Number) {
					message.setObject(field.getName(), value);
				} else if (value != null) {
					message.setString(field.getName(), value.toString());
				}
			}
			producer.send(message);
		} catch (JMSException | IllegalAccessException e) {
			throw new OsEventDriverException("Cannot send event to " + getDestinationURI() + ": " + e.getMessage(), e);
		}
	}

	public void disconnect() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (JMSException e) {
			// closing quietly
		}
	}
}
