package com.evvador.spaziomft.connector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.evvador.spaziomft.connector.QueueParameters.receiveFrom;

import com.evvador.spazio.api.SpApiException;
import com.evvador.spaziomft.connector.exception.SpazioFileException;
import com.evvador.spaziomft.connector.parameters.SpazioReceiverOptions;
import com.evvador.spaziomft.connector.parameters.SpazioReceiverParameters;
import com.evvador.spaziomft.connector.parameters.SpazioSenderParameters;
import com.evvador.spaziomft.connector.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.jms.JMSException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpazioConnectorTest {

	@TempDir
	File home;

	@BeforeEach
	void defineQueue() {
		System.setProperty("spazio.home", home.getPath());
		new File(home, "QM1/Q1").mkdirs();
	}

	private static SpazioSenderParameters sendTo(String modality) {
		return QueueParameters.sendTo("Q1", modality);
	}

	private static String send(SpazioSenderParameters params, String content) throws Exception {
		return new SpazioSender("localhost", 0, "user", "secret", false).send(params,
				new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
	}

	private static SpazioFileInfo receive(SpazioReceiverParameters params, SpazioReceiverOptions options,
			OutputStream out, List<String> names) throws Exception {
		return new SpazioReceiver("localhost", 0, "user", "secret", false).receive(params, options, out, names);
	}

	private static List<SpazioFileInfo> list(SpazioReceiverParameters params) throws Exception {
		return new SpazioList("localhost", 0, "user", "secret", false).list(params, new SpazioReceiverOptions());
	}

	private static String roundTrip(SpazioSenderParameters params, String content, SpazioFileInfo[] info)
			throws Exception {
		send(params, content);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		info[0] = receive(receiveFrom("Q1"), new SpazioReceiverOptions(), out, null);
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void eachModalityComesBackWithItsFileInfo() throws Exception {
		SpazioFileInfo[] info = new SpazioFileInfo[1];
		String lines = "first line" + System.lineSeparator() + "second" + System.lineSeparator();

		SpazioSenderParameters text = sendTo("TEXT");
		text.setCodepage(819);
		assertEquals(lines, roundTrip(text, lines, info));
		assertEquals("TEXT", info[0].getLocalModality());
		assertEquals("ISO-8859-1", info[0].getCharset());

		SpazioSenderParameters textRec = sendTo("TEXTREC");
		textRec.setEorType(4);
		assertEquals(lines, roundTrip(textRec, "first line\r\nsecond\r\n", info));
		assertEquals("TEXTREC", info[0].getLocalModality());
		assertEquals(4, info[0].getEorType());

		// only the bytes read belong to the last record
		SpazioSenderParameters fixed = sendTo("FIXED_REC");
		fixed.setFixRecLen(5);
		fixed.setEorType(2);
		assertEquals(String.join(System.lineSeparator(), "AAAA", "BBBB", "CC", ""),
				roundTrip(fixed, "AAAA\nBBBB\nCC\n", info));
		assertEquals("FIXED_REC", info[0].getLocalModality());
		assertEquals(13, info[0].getFileSize());

		String binary = "bytes\u0000\r\n\u00ff as they are";
		assertEquals(binary, roundTrip(sendTo("BINARY"), binary, info));
		assertTrue(info[0].isBinary());
		assertNull(info[0].getCharset());

		SpazioSenderParameters charset = sendTo("TEXT");
		charset.setCharset("ISO-8859-1");
		assertEquals("città\n", roundTrip(charset, "città\n", info));
		assertEquals("BINARY", info[0].getLocalModality());
		assertEquals("ISO-8859-1", info[0].getCharset());
	}

	@Test
	void aFixedRecordFileWithoutALength() throws Exception {
		// from disk the first line gives the length; an empty file has none and is sent empty
		File empty = new File(home, "empty.txt");
		Files.write(empty.toPath(), new byte[0]);
		SpazioSenderParameters fromDisk = sendTo("FIXED_REC");
		fromDisk.setReadFromDisk(true);
		fromDisk.setInputFileNameAndPath(empty.getPath());
		new SpazioSender("localhost", 0, "user", "secret", false).send(fromDisk, empty.getPath());
		assertEquals(0, list(receiveFrom("Q1")).get(0).getFileSize());

		// a stream has no first line to read: refused rather than read for ever
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertThrows(IOException.class, () -> send(sendTo("FIXED_REC"), "ABC")));
	}

	@Test
	void aDiskFileIsSentAndReceivedToADiskFile() throws Exception {
		byte[] content = new byte[100000];
		new Random(7).nextBytes(content);
		File in = new File(home, "in.bin");
		Files.write(in.toPath(), content);
		SpazioSenderParameters params = sendTo("BINARY");
		params.setReadFromDisk(true);
		params.setInputFileNameAndPath(in.getPath());
		String messageId = new SpazioSender("localhost", 0, "user", "secret", false).send(params, in.getPath());
		assertNotNull(messageId);

		File out = new File(home, "out.bin");
		SpazioReceiverOptions options = new SpazioReceiverOptions();
		options.setReceiveOnDisk(true);
		SpazioFileInfo info = new SpazioReceiver("localhost", 0, "user", "secret", false).receive(receiveFrom("Q1"),
				options, out.getPath(), null);
		assertArrayEquals(content, Files.readAllBytes(out.toPath()));
		assertEquals(content.length, info.getFileSize());
		assertEquals("Q1", info.getQueue());
		assertEquals("Q1", info.getOriginalQueue());
	}

	@Test
	void listFiltersAndShowsSelectors() throws Exception {
		String[][] files = { { "C1", "UC1", "S1" }, { "C2", "UC1", "S2" }, { "C1", "UC2", "S2" } };
		for (String[] file : files) {
			SpazioSenderParameters params = sendTo("TEXT");
			params.setCorrID(file[0]);
			params.setUserClass(file[1]);
			params.setSender(file[2]);
			send(params, String.join(",", file) + "\n");
		}
		assertEquals(3, list(receiveFrom("Q1")).size());
		SpazioReceiverParameters byCorrId = receiveFrom("Q1");
		byCorrId.setCorrID("C1");
		List<SpazioFileInfo> found = list(byCorrId);
		assertEquals(Arrays.asList("UC1", "UC2"), Arrays.asList(found.get(0).getUserClass(), found.get(1).getUserClass()));
		SpazioReceiverParameters byAll = receiveFrom("Q1");
		byAll.setCorrID("C1");
		byAll.setUserClass("UC2");
		byAll.setSender("S2");
		found = list(byAll);
		assertEquals(1, found.size());
		assertEquals("C1", found.get(0).getCorrelationID());
		SpazioReceiverParameters byNumber = receiveFrom("Q1");
		byNumber.setInternalNumber(found.get(0).getInternalNum());
		assertEquals("S2", list(byNumber).get(0).getSender());
		assertThrows(IllegalArgumentException.class, () -> byNumber.setInternalNumber("123"));

		new File(home, "QM1/Q2").mkdirs();
		SpazioSenderParameters params = sendTo("BINARY");
		params.setQueueName("Q2");
		SpazioSender sender = new SpazioSender("localhost", 0, "user", "secret", false);
		sender.send(params, new byte[] { 1, 2, 3 }, new ByteArrayInputStream(new byte[] { 9 }));
		Map<String, Object> selectors = new HashMap<String, Object>();
		selectors.put("5001", "inside");
		selectors.put("8190", 7);
		selectors.put("4100", "outside");
		selectors.put("8191", "outside");
		selectors.put("JMS_EVVADOR_SELECTOR_4051", "Perché");
		sender.send(params, selectors, new ByteArrayInputStream(new byte[] { 9 }));
		List<SpazioFileInfo> onQ2 = list(receiveFrom("Q2"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, onQ2.get(0).getCensus());
		Map<String, Object> shown = onQ2.get(1).getPropertyMap();
		assertEquals("inside", shown.get("JMS_EVVADOR_SELECTOR_5001"));
		assertEquals(7, shown.get("JMS_EVVADOR_SELECTOR_8190"));
		assertEquals("Perché", shown.get("JMS_EVVADOR_SELECTOR_4051"));
		assertFalse(shown.containsKey("JMS_EVVADOR_SELECTOR_4100"));
		assertFalse(shown.containsKey("JMS_EVVADOR_SELECTOR_8191"));
		assertEquals('x', Util.convert("x", char.class));
	}

	@Test
	void listsRunningAtOnceKeepTheirOwnQueue() throws Exception {
		new File(home, "QM2/Q2").mkdirs();
		send(sendTo("TEXT"), "on QM1\n");
		SpazioSenderParameters onQM2 = QueueParameters.sendTo("Q2", "TEXT");
		onQM2.setQueueManagerName("QM2");
		send(onQM2, "on QM2\n");
		SpazioReceiverParameters fromQM2 = receiveFrom("Q2");
		fromQM2.setQueueManagerName("QM2");
		int[] found = new int[2];
		Thread other = new Thread(() -> {
			try {
				for (int i = 0; i < 2000; i++) found[1] += list(fromQM2).size();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		other.start();
		for (int i = 0; i < 2000; i++) found[0] += list(receiveFrom("Q1")).size();
		other.join();
		assertArrayEquals(new int[] { 2000, 2000 }, found);
	}

	@Test
	void receiveRules() throws Exception {
		assertNull(receive(receiveFrom("Q1"), new SpazioReceiverOptions(), new ByteArrayOutputStream(), null));

		send(sendTo("BINARY"), "kept\n");
		SpazioReceiverOptions leaveCopy = new SpazioReceiverOptions();
		leaveCopy.setLeaveCopyOnServer(true);
		assertNotNull(receive(receiveFrom("Q1"), leaveCopy, new ByteArrayOutputStream(), null));
		assertNull(receive(receiveFrom("Q1"), leaveCopy, new ByteArrayOutputStream(), null));
		SpazioReceiverParameters includeConsulted = receiveFrom("Q1");
		includeConsulted.setIncludeConsulted(true);
		assertNotNull(receive(includeConsulted, leaveCopy, new ByteArrayOutputStream(), null));

		OutputStream failing = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		};
		assertThrows(Exception.class, () -> receive(receiveFrom("Q1"), new SpazioReceiverOptions(), failing, null));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertNotNull(receive(receiveFrom("Q1"), new SpazioReceiverOptions(), out, null));
		assertEquals("kept\n", out.toString());
		assertNull(receive(includeConsulted, leaveCopy, new ByteArrayOutputStream(), null));

		// a text file that cannot be written out stays on the queue
		send(sendTo("TEXT"), "kept too\n");
		assertThrows(SpazioFileException.class, () -> receive(receiveFrom("Q1"), new SpazioReceiverOptions(), failing, null));
		assertEquals(1, list(receiveFrom("Q1")).size());

		JMSException unknown = assertThrows(JMSException.class,
				() -> receive(receiveFrom("NOQ"), new SpazioReceiverOptions(), new ByteArrayOutputStream(), null));
		assertEquals(2085, ((SpApiException) unknown.getLinkedException()).getReason());
	}

	@Test
	void aPositiveTimeoutWaitsForAFile() throws Exception {
		Thread later = new Thread(() -> {
			try {
				Thread.sleep(300);
				send(sendTo("TEXT"), "late\n");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		later.start();
		SpazioReceiverOptions options = new SpazioReceiverOptions();
		options.setTimeoutMillis(10000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertNotNull(receive(receiveFrom("Q1"), options, out, null));
		assertEquals("late" + System.lineSeparator(), out.toString());
		later.join();
	}
}
