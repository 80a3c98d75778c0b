/*
 * Drives ConnectorHelper against queue QM1/Q1, a folder under a fresh temporary spazio.home for
 * each test, and checks both the content that moves and the events published to
 * OSEVENT.NOTIFICATION. One connection and one consumer live for the whole class, and every test
 * first drains leftover events. As a result nextEvent reads only the current test's events, in the
 * order they were published.
 */
package com.evvador.gbi.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.evvador.spaziomft.connector.QueueParameters.receiveFrom;
import static com.evvador.spaziomft.connector.QueueParameters.sendTo;

import com.evvador.os.notification.OsEventNotification;
import com.evvador.os.notification.parameters.OsEventNotificationParameters;
import com.evvador.spaziomft.connector.parameters.SpazioReceiverOptions;
import com.evvador.spaziomft.connector.parameters.SpazioSenderParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Events go to the in-JVM broker that gbi.test=true selects.
 */
class ConnectorHelperTest {

	private static Connection connection;
	private static Session session;
	private static MessageConsumer events;

	/**
	 * A new folder for each test, which becomes spazio.home, so queue contents never leak between
	 * tests.
	 */
	@TempDir
	File home;

	/**
	 * The port 61616 given here is not where the events are read; the gbi.test property routes
	 * them to the in-JVM broker.
	 */
	private final ConnectorHelper helper = new ConnectorHelper("localhost", 0, "user", "secret", "localhost", 61616);

	@BeforeAll
	static void openBroker() throws Exception {
		System.setProperty("gbi.test", "true");
		connection = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false&broker.useJmx=false")
				.createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// A consumer removes each event as it reads it, which the draining loop and nextEvent rely
		// on.
		events = session.createConsumer(session.createQueue("OSEVENT.NOTIFICATION"));
	}

	@AfterAll
	static void closeBroker() throws Exception {
		connection.close();
		// Cleared so that later test classes in the same JVM do not inherit the test routing.
		System.clearProperty("gbi.test");
	}

	@BeforeEach
	void defineQueue() throws Exception {
		System.setProperty("spazio.home", home.getPath());
		// Only Q1 gets a folder, so the queue NOQ used by the failure test does not exist.
		new File(home, "QM1/Q1").mkdirs();
		// Waits up to 100 ms per event until none arrives; without this drain, nextEvent could
		// return an event from an earlier test.
		while (events.receive(100) != null) {
			// events of an earlier test
		}
	}

	private static MapMessage nextEvent(String operation) throws JMSException {
		// Waits up to 5 s; a null result fails with the name of the missing operation.
		MapMessage event = (MapMessage) events.receive(5000);
		assertNotNull(event, "no " + operation + " event");
		assertEquals(operation, event.getString("operationModality"));
		return event;
	}

	private static ByteArrayInputStream stream(String content) {
		return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Empty options leave receive-on-disk unset, so the content comes back through getFileContent.
	 */
	private SpazioQueueFile receiveInMemory() throws Exception {
		return helper.receiveFile(receiveFrom("Q1"), new SpazioReceiverOptions());
	}

	@Test
	void oneFlowKeepsItsKeyOverEveryHop() throws Exception {
		// BINARY keeps the bytes as they are: the UTF-8 è is two bytes, so the 10-character string
		// arrives as 11 bytes, compared byte for byte.
		helper.sendFile(sendTo("Q1", "BINARY"), null, stream("payload \u00e8\n"), null);
		SpazioQueueFile first = receiveInMemory();
		assertArrayEquals("payload \u00e8\n".getBytes(StandardCharsets.UTF_8), first.getFileContent());
		// The SEND event comes before the RECEIVE event because the send finished before the
		// receive began.
		MapMessage sent = nextEvent("SEND");
		assertEquals("0", sent.getString("completionCode"));
		assertEquals("out.process.end.pass", sent.getString("ebi.status.code"));
		MapMessage received = nextEvent("RECEIVE");
		assertEquals("0", received.getString("completionCode"));
		// The key set by the first send must reappear on the receive event and in the received
		// flow context, which starts at hop 1.
		String key = sent.getString("flowCorrelationKey");
		assertEquals(key, received.getString("flowCorrelationKey"));
		SpazioStorage context = new SpazioStorage(first.getFlowContext());
		assertEquals(key, context.getFlowCorrelationKey());
		assertEquals(1, context.getHopNumber());

		// Passing the first flow context continues the same flow, so the key stays the same and
		// the hop goes from 1 to 2.
		helper.sendFile(sendTo("Q1", "TEXT"), null, stream("second\n"), first.getFlowContext());
		SpazioQueueFile second = receiveInMemory();
		assertEquals(key, nextEvent("SEND").getString("flowCorrelationKey"));
		assertEquals(2, nextEvent("RECEIVE").getInt("hopLevel"));
		assertEquals(key, new SpazioStorage(second.getFlowContext()).getFlowCorrelationKey());
		assertEquals(2, new SpazioStorage(second.getFlowContext()).getHopNumber());
	}

	@Test
	void fixedRecordsTakeTheirLengthFromTheFirstRecord() throws Exception {
		// Each record is 10 letters plus a newline, so the length taken from the first record is
		// 11.
		String records = "ABCDEFGHIJ\nKLMNOPQRST\n";
		SpazioSenderParameters fromStream = sendTo("Q1", "FIXED_REC");
		fromStream.setEorType(2);
		helper.sendFile(fromStream, null, stream(records), null);
		// sendFile writes the derived length back into the parameters object it was given.
		assertEquals(11, fromStream.getFixRecLen());
		// Each newline is received as the platform line separator.
		assertEquals(records.replace("\n", System.lineSeparator()),
				new String(receiveInMemory().getFileContent(), StandardCharsets.UTF_8));

		File input = new File(home, "records.txt");
		Files.writeString(input.toPath(), records);
		SpazioSenderParameters fromDisk = sendTo("Q1", "FIXED_REC");
		fromDisk.setEorType(2);
		// The same length is derived when the records are read from a disk file instead of a
		// stream.
		fromDisk.setReadFromDisk(true);
		fromDisk.setInputFileNameAndPath(input.getPath());
		helper.sendFile(fromDisk, null, null, null);
		assertEquals(11, fromDisk.getFixRecLen());
		assertEquals("Text", receiveInMemory().getGbiFileDataType());
	}

	@Test
	void receiveIntoTheOutputFolder() throws Exception {
		File output = new File(home, "out");
		output.mkdirs();
		// One options object serves all three receives; only the output file name changes between
		// them.
		SpazioReceiverOptions options = new SpazioReceiverOptions();
		options.setReceiveOnDisk(true);
		options.setOutputPath(output.getPath());

		helper.sendFile(sendTo("Q1", "BINARY"), null, stream("one"), null);
		// An explicit output file name takes precedence over any name the sender carried.
		options.setOutputFileName("named.bin");
		SpazioQueueFile named = helper.receiveFile(receiveFrom("Q1"), options);
		assertEquals(new File(output, "named.bin").getAbsolutePath(), named.getOutputCompleteFilename());
		assertEquals("one", Files.readString(new File(output, "named.bin").toPath()));

		SpazioSenderParameters withName = sendTo("Q1", "BINARY");
		withName.setDestinationFilename("carried.bin");
		helper.sendFile(withName, null, stream("two"), null);
		// With no output name, the receive falls back to the destination file name set by the
		// sender.
		options.setOutputFileName(null);
		helper.receiveFile(receiveFrom("Q1"), options);
		assertEquals("two", Files.readString(new File(output, "carried.bin").toPath()));

		// The path resolves to home, one level above out, so the receive must throw and write
		// nothing there.
		withName.setDestinationFilename("../escaped.bin");
		helper.sendFile(withName, null, stream("three"), null);
		Exception refused = assertThrows(Exception.class, () -> helper.receiveFile(receiveFrom("Q1"), options));
		assertTrue(refused.getMessage().contains("outside of the output path"), refused.getMessage());
		assertFalse(new File(home, "escaped.bin").exists());
	}

	@Test
	void failuresOnAnUnknownQueueAreReportedAndRethrown() throws Exception {
		// Q1 is the only queue folder, so sending to NOQ fails; sendFile rethrows the JMSException
		// after it publishes a failure event.
		assertThrows(JMSException.class, () -> helper.sendFile(sendTo("NOQ", "TEXT"), null, stream("x\n"), null));
		MapMessage sendFail = nextEvent("SEND");
		assertEquals("2", sendFail.getString("completionCode"));
		// The reason code of the failure is copied into the event.
		assertEquals("2085", sendFail.getString("reasonCode"));
		assertEquals("out.process.end.fail", sendFail.getString("ebi.status.code"));

		// This receiveFile overload takes a leading elab code, which the failure event carries as
		// elabCode.
		assertThrows(JMSException.class,
				() -> helper.receiveFile("7002", receiveFrom("NOQ"), new SpazioReceiverOptions()));
		MapMessage receiveFail = nextEvent("RECEIVE");
		assertEquals("7002", receiveFail.getString("elabCode"));
		assertEquals("2", receiveFail.getString("completionCode"));
		assertEquals("2085", receiveFail.getString("reasonCode"));
	}

	@Test
	void sendEventNotificationRaisesTheHop() throws Exception {
		// Builds a flow context by hand at hop 1 so that the raise to 2 can be seen.
		SpazioStorage context = new SpazioStorage();
		context.setHopNumber(1);
		context.setFlowCorrelationKey("QM1|Q1||0a0b|0c");
		// Subscribed before sending, because a non-durable topic subscriber gets only messages
		// published after it exists.
		MessageConsumer topic = session.createConsumer(session.createTopic("GOV.EVENTS"));
		OsEventNotificationParameters params = new OsEventNotificationParameters();
		params.setElabCode("1234");
		// Returns the next serialized context with the hop raised; the event carries the raised
		// hop and the unchanged key.
		String next = helper.sendEventNotification(OsEventNotification.newOsEventObject(params), context.serialize(),
				"topic://GOV.EVENTS");
		assertEquals(2, new SpazioStorage(next).getHopNumber());
		MapMessage event = (MapMessage) topic.receive(5000);
		assertNotNull(event);
		assertEquals("1234", event.getString("elabCode"));
		assertEquals(2, event.getInt("hopLevel"));
		assertEquals("QM1|Q1||0a0b|0c", event.getString("flowCorrelationKey"));
	}
}
