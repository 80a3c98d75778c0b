/*
 * Stand-in for the MFT server's client library (see README, "Stand-ins"): a file on a queue, with
 * its typed properties and its body. On the folder store each file is one serialized entry.
 */
package com.evvador.javax.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;

public class SpazioFile {

	private static final String CORRELATION_ID = "JMS_EVVADOR_SPMDESC_CorrelId";
	private static final AtomicInteger SEQUENCE = new AtomicInteger();

	private final Map<String, Object> properties = new HashMap<String, Object>();
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private String messageId;
	private File source;
	protected InputStream input;

	public String getJMSMessageID() {
		return messageId;
	}

	public String getJMSCorrelationID() throws JMSException {
		return getStringProperty(CORRELATION_ID);
	}

	/**
	 * The correlation id in a 24-byte zero-filled array; all zeros when unset.
	 */
	public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
		byte[] bytes = new byte[24];
		String id = getJMSCorrelationID();
		if (id != null) {
			byte[] idBytes = id.getBytes();
			System.arraycopy(idBytes, 0, bytes, 0, Math.min(idBytes.length, bytes.length));
		}
		return bytes;
	}

	public int getJMSPriority() {
		return Message.DEFAULT_PRIORITY;
	}

	public void setIntProperty(String name, int value) {
		properties.put(name, value);
	}

	public void setStringProperty(String name, String value) {
		properties.put(name, value);
	}

	public void setObjectProperty(String name, Object value) {
		properties.put(name, value);
	}

	/**
	 * Strings come back without their trailing blanks.
	 */
	public Object getObjectProperty(String name) {
		Object value = properties.get(name);
		return value instanceof String ? ((String) value).stripTrailing() : value;
	}

	public String getStringProperty(String name) throws JMSException {
		Object value = getObjectProperty(name);
		if (value instanceof byte[]) {
			throw new MessageFormatException("Property '" + name + "' is a byte array");
		}
		return value == null ? null : value.toString();
	}

	public int getIntProperty(String name) throws JMSException {
		return (int) getLongProperty(name);
	}

	public long getLongProperty(String name) throws JMSException {
		Object value = getObjectProperty(name);
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return Long.parseLong(getStringProperty(name).trim());
	}

	public Enumeration<String> getPropertyNames() {
		return Collections.enumeration(properties.keySet());
	}

	public void acknowledge() {
	}

	public void clearBody(SpazioQueueSender sender) {
		body.reset();
	}

	public void flush() {
	}

	/**
	 * Rewinds the body for reading.
	 */
	public void reset() {
		input = new ByteArrayInputStream(body.toByteArray());
	}

	protected void write(byte[] bytes, int offset, int length) {
		body.write(bytes, offset, length);
	}

	/**
	 * The body that a send takes.
	 */
	public byte[] getBody() throws JMSException {
		return body.toByteArray();
	}

	/**
	 * The store entry this file was read from.
	 */
	public File getSource() {
		return source;
	}

	/**
	 * Writes the file as the last entry of a queue folder; the name sorts in send order.
	 */
	public void store(File folder, String messageId, byte[] content) throws JMSException {
		this.messageId = messageId;
		String name = String.format("%013d-%06d-%s.msg", System.currentTimeMillis(),
				SEQUENCE.incrementAndGet() % 1000000, UUID.randomUUID());
		File temporary = new File(folder, "." + name);
		try {
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temporary))) {
				out.writeObject(messageId);
				out.writeObject(new HashMap<String, Object>(properties));
				out.writeObject(content);
			}
			Files.move(temporary.toPath(), new File(folder, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw failure("Cannot write to queue folder " + folder, e);
		}
	}

	/**
	 * Reads a store entry: a SpazioBytesFile for MsgModality 32, a SpazioTextRecordFile for
	 * FileType 2, else a SpazioTextFile. Null when another receiver took it meanwhile.
	 */
	@SuppressWarnings("unchecked")
	public static SpazioFile load(File source) throws JMSException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(source))) {
			String messageId = (String) in.readObject();
			Map<String, Object> properties = (Map<String, Object>) in.readObject();
			byte[] content = (byte[]) in.readObject();
			Object modality = properties.get("JMS_EVVADOR_SPMDESC_MsgModality");
			Object fileType = properties.get("JMS_EVVADOR_SPFFMT_FileType");
			SpazioFile file = Integer.valueOf(32).equals(modality) ? new SpazioBytesFile()
					: Integer.valueOf(2).equals(fileType) ? new SpazioTextRecordFile(0) : new SpazioTextFile();
			file.properties.clear();
			file.properties.putAll(properties);
			file.body.write(content, 0, content.length);
			file.messageId = messageId;
			file.source = source;
			return file;
		} catch (java.io.FileNotFoundException e) {
			return null;
		} catch (IOException | ClassNotFoundException e) {
			throw failure("Cannot read queue entry " + source, e);
		}
	}

	static JMSException failure(String message, Exception cause) {
		JMSException e = new JMSException(message + ": " + cause);
		e.setLinkedException(cause);
		return e;
	}
}
