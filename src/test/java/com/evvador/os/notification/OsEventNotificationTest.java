package com.evvador.os.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.evvador.os.notification.parameters.OsEventNotificationParameters;
import com.evvador.osevent.api.IntOsEventObject;
import com.evvador.osevent.api.IntSp2FlowCorrelationKey;
import com.evvador.osevent.impl.OsEventSp2Helper;
import com.evvador.osevent.impl.Sp2FlowCorrelationKey;

import java.net.ServerSocket;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OsEventNotificationTest {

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
		MapMessage message = (MapMessage) consumer.receive(5000);
		assertNotNull(message, "no event on " + destination);
		assertEquals(elabCode, message.getString("elabCode"));
		return message;
	}

	@Test
	void eventsReachTheDefaultQueueAQueueAndATopic() throws Exception {
		MapMessage message = sendAndReceive(session.createConsumer(session.createQueue("OSEVENT.NOTIFICATION")), null,
				"9001");
		assertEquals("QM|Q||0a0b|", message.getString("flowCorrelationKey"));
		assertEquals(3, message.getInt("hopLevel"));
		assertEquals("out.process.end.pass", message.getString("ebi.status.code"));
		sendAndReceive(session.createConsumer(session.createQueue("EVENTS.IN")), "queue://EVENTS.IN", "9002");
		sendAndReceive(session.createConsumer(session.createTopic("EVENTS.ALL")), "topic://EVENTS.ALL", "9003");
		sendAndReceive(session.createConsumer(session.createQueue("EVENTS.PLAIN")), "EVENTS.PLAIN", "9004");
	}

	@Test
	void aBrokerThatIsNotThereIsOnlyLogged() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		OsEventNotification.sendOsNotification("tcp://127.0.0.1:" + port, event("9005"), null);
	}

	@Test
	void aFlowKeyKeepsItsValuesThroughItsString() {
		OsEventSp2Helper helper = OsEventSp2Helper.getSingleton();
		UUID uuid = UUID.randomUUID();
		IntSp2FlowCorrelationKey fromUuid = helper.buildSp2FlowCorrelatorObject(uuid.toString());
		String keyString = helper.buildFlowCorrelationKeyString(fromUuid);
		assertEquals(keyString, helper.buildFlowCorrelationKeyString(helper.buildSp2FlowCorrelatorObject(keyString)));
		assertEquals("|||" + uuid.toString().replace("-", "") + "|", keyString);

		Sp2FlowCorrelationKey fromValues = new Sp2FlowCorrelationKey("QM1", "Q1", "UC", "00ff", "0a");
		assertEquals("QM1|Q1|UC|00ff|0a", helper.buildFlowCorrelationKeyString(fromValues));
		IntSp2FlowCorrelationKey parsed = helper.buildSp2FlowCorrelatorObject("QM1|Q1|UC|00ff|0a");
		assertEquals("00ff", Hex.encodeHexString(parsed.getOrigMsgFileIdAsByte()));
		assertEquals("UC", parsed.getOriginalUclass());
		assertNotEquals(keyString, helper.buildFlowCorrelationKeyString(helper.buildSp2FlowCorrelatorObject("other")));
	}
}
