package com.evvador.os.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.evvador.os.notification.parameters.OsEventNotificationParameters;
import com.evvador.osevent.api.IntOsEventObject;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OsEventNotificationTest {

	/**
	 * The same URL serves the test connection and sendOsNotification, so both reach the one
	 * embedded, memory-only broker.
	 */
	private static final String BROKER = "vm://localhost?broker.persistent=false&broker.useJmx=false";
	private static Connection connection;
	private static Session session;

	@BeforeAll
	static void openBroker() throws Exception {
		connection = new ActiveMQConnectionFactory(BROKER).createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterAll
	static void closeBroker() throws Exception {
		connection.close();
	}

	/**
	 * Every event carries hop 3, a flow key and one custom map entry, each of which arrives as a
	 * field of the MapMessage.
	 */
	private static IntOsEventObject event(String elabCode) {
		OsEventNotificationParameters params = new OsEventNotificationParameters();
		params.setElabCode(elabCode);
		params.setHopLevel(3);
		params.setFlowCorrelationKey("QM|Q||0a0b|");
		params.getCustomMap().put("ebi.status.code", "out.process.end.pass");
		return OsEventNotification.newOsEventObject(params);
	}

	private static MapMessage sendAndReceive(MessageConsumer consumer, String destination, String elabCode)
			throws Exception {
		OsEventNotification.sendOsNotification(BROKER, event(elabCode), destination);
		// Waits up to 5 s, and the elab code check below tells the three cases apart.
		MapMessage message = (MapMessage) consumer.receive(5000);
		assertNotNull(message, "no event on " + destination);
		assertEquals(elabCode, message.getString("elabCode"));
		return message;
	}

	@Test
	void eventsReachTheDefaultQueueAQueueAndATopic() throws Exception {
		// A null destination is expected to land on the default OSEVENT.NOTIFICATION queue.
		MapMessage message = sendAndReceive(session.createConsumer(session.createQueue("OSEVENT.NOTIFICATION")), null,
				"9001");
		assertEquals("QM|Q||0a0b|", message.getString("flowCorrelationKey"));
		assertEquals(3, message.getInt("hopLevel"));
		assertEquals("out.process.end.pass", message.getString("ebi.status.code"));
		sendAndReceive(session.createConsumer(session.createTopic("EVENTS.ALL")), "topic://EVENTS.ALL", "9003");
		sendAndReceive(session.createConsumer(session.createQueue("EVENTS.PLAIN")), "EVENTS.PLAIN", "9004");
	}
}
