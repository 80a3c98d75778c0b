/*
 * Stand-in for the MFT server's client library (see README, "Stand-ins"): a session on the folder
 * store. Sent files are written at once; received files leave the queue (or, in browse mode, are
 * marked consulted) at commit.
 */
package com.evvador.spazio.jms;

import com.evvador.javax.jms.SpazioBytesFile;
import com.evvador.javax.jms.SpazioExternalFile;
import com.evvador.javax.jms.SpazioFile;
import com.evvador.javax.jms.SpazioQueueBrowser;
import com.evvador.javax.jms.SpazioQueueReceiver;
import com.evvador.javax.jms.SpazioQueueSender;
import com.evvador.javax.jms.SpazioQueueSession;
import com.evvador.javax.jms.SpazioRecordFile;
import com.evvador.javax.jms.SpazioTextFile;
import com.evvador.javax.jms.SpazioTextRecordFile;

import java.io.File;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Queue;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SPQueueSession implements SpazioQueueSession {

	private static final Log trace = LogFactory.getLog("com.evvador.spazio.api");
	/** Reason code of a queue name that is not defined. */
	private static final int UNKNOWN_OBJECT_NAME = 2085;
	private static final Pattern CLAUSE = Pattern.compile("\\s*([\\w$]+)\\s*=\\s*'((?:[^']|'')*)'\\s*(?:AND\\s|$)",
			Pattern.CASE_INSENSITIVE);
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String CONSULTED = ".consulted";

	private final SPQueueConnection connection;
	private final boolean transacted;
	private final List<File> taken = new ArrayList<File>();

	SPQueueSession(SPQueueConnection connection, boolean transacted) {
		this.connection = connection;
		this.transacted = transacted;
	}

	private File folder(Queue queue) throws JMSException {
		File folder = new File(connection.getFolder(), queue.getQueueName());
		if (!folder.isDirectory()) {
			throw SPQueueConnection.failure("Queue '" + queue.getQueueName() + "' not found on queue manager '"
					+ connection.getQueueManagerName() + "'", UNKNOWN_OBJECT_NAME);
		}
		return folder;
	}

	public SpazioQueueSender createSender(Queue queue) throws JMSException {
		return new SpazioQueueSender(this, folder(queue));
	}

	public SpazioQueueReceiver createReceiver(Queue queue) throws JMSException {
		return createReceiver(queue, null);
	}

	public SpazioQueueReceiver createReceiver(Queue queue, String selector) throws JMSException {
		return new SpazioQueueReceiver(this, folder(queue), parse(selector));
	}

	public SpazioQueueBrowser createBrowser(Queue queue) throws JMSException {
		return createBrowser(queue, null);
	}

	public SpazioQueueBrowser createBrowser(Queue queue, String selector) throws JMSException {
		return new SpazioQueueBrowser(this, folder(queue), parse(selector));
	}

	public SpazioExternalFile createExternalFile(String fileName) {
		return new SpazioExternalFile(fileName);
	}

	public SpazioTextFile createTextFile() {
		return new SpazioTextFile();
	}

	public SpazioTextRecordFile createVarTextRecordFile(int eorType) {
		return new SpazioTextRecordFile(eorType);
	}

	public SpazioRecordFile createFixRecordFile(int recordLen) {
		return new SpazioRecordFile(recordLen);
	}

	public SpazioBytesFile createBytesFile() {
		return new SpazioBytesFile();
	}

	/**
	 * Stamps the queue manager's properties on the file and writes it to the queue folder.
	 */
	public void put(File folder, SpazioFile file) throws JMSException {
		byte[] body = file.getBody();
		byte[] fileId = new byte[16];
		byte[] intNum = new byte[8];
		RANDOM.nextBytes(fileId);
		RANDOM.nextBytes(intNum);
		String fileIdHex = Hex.encodeHexString(fileId, false);
		file.setStringProperty("JMS_EVVADOR_SPMDESC_MsgFileId", fileIdHex);
		file.setStringProperty("JMS_EVVADOR_SPMDESC_IntNum", "0x" + Hex.encodeHexString(intNum));
		file.setObjectProperty("JMS_EVVADOR_SPFSIZE_RealFileLen", (long) body.length);
		file.setObjectProperty("JMS_EVVADOR_SPFSIZE_OrigFileLen", (long) body.length);
		int codePage = connection.getFactory().getCodePage();
		file.setIntProperty("JMS_EVVADOR_SPMDESC_CodePage", codePage != -1 ? codePage : CCSID.of(Charset.defaultCharset()));
		String uClass = file.getStringProperty("JMS_EVVADOR_SPMDESC_UClass");
		setIfUnset(file, "JMS_EVVADOR_SPMDESC_OrigQMgrName", connection.getQueueManagerName());
		setIfUnset(file, "JMS_EVVADOR_SPMDESC_OrigQName", folder.getName());
		setIfUnset(file, "JMS_EVVADOR_SPMDESC_OrigUClass", uClass == null ? "" : uClass);
		setIfUnset(file, "JMS_EVVADOR_SPMDESC_OrigMsgFileId", fileId);
		setIfUnset(file, "JMS_EVVADOR_SPMDESC_OrigIntNum", intNum);
		file.store(folder, "ID:" + fileIdHex, body);
		if (connection.getFactory().isTraceApi()) {
			trace.info("send " + file.getJMSMessageID() + " to " + connection.getQueueManagerName() + "/" + folder.getName());
		}
	}

	private static void setIfUnset(SpazioFile file, String name, Object value) throws JMSException {
		if (file.getObjectProperty(name) == null) {
			file.setObjectProperty(name, value);
		}
	}

	/**
	 * The files of the folder that match the selector clauses, in send order; for a receiver
	 * (not browsing) only the first. Browse-mode receivers and browsers skip consulted files
	 * unless the factory includes them.
	 */
	public List<SpazioFile> find(File folder, Map<String, String> selector, boolean browsing) throws JMSException {
		boolean skipConsulted = (browsing || isBrowse()) && !connection.getFactory().isReceiveBrowseIncludeConsulted();
		String[] names = folder.list();
		Arrays.sort(names);
		List<SpazioFile> found = new ArrayList<SpazioFile>();
		for (String name : names) {
			File source = new File(folder, name);
			if (name.startsWith(".") || taken.contains(source) || (skipConsulted && name.endsWith(CONSULTED))) {
				continue;
			}
			SpazioFile file = SpazioFile.load(source);
			if (file != null && matches(file, selector)) {
				found.add(file);
				if (!browsing) {
					break;
				}
			}
		}
		if (browsing && connection.getFactory().isTraceApi()) {
			trace.info("browse " + connection.getQueueManagerName() + "/" + folder.getName() + ": " + found.size() + " files");
		}
		return found;
	}

	private static boolean matches(SpazioFile file, Map<String, String> selector) {
		for (Map.Entry<String, String> clause : selector.entrySet()) {
			try {
				String value = clause.getKey().equals("JMSCorrelationID") ? file.getJMSCorrelationID()
						: file.getStringProperty(clause.getKey());
				if (!clause.getValue().equals(value)) {
					return false;
				}
			} catch (JMSException e) {
				return false;
			}
		}
		return true;
	}

	private static Map<String, String> parse(String selector) throws JMSException {
		Map<String, String> clauses = new LinkedHashMap<String, String>();
		if (selector == null) {
			return clauses;
		}
		Matcher matcher = CLAUSE.matcher(selector);
		int position = 0;
		while (position < selector.length()) {
			matcher.region(position, selector.length());
			if (!matcher.lookingAt()) {
				throw new InvalidSelectorException("Selector not understood: " + selector);
			}
			clauses.put(matcher.group(1), matcher.group(2).replace("''", "'"));
			position = matcher.end();
		}
		return clauses;
	}

	/**
	 * Records a received file; it leaves the queue at commit, or at once without a transaction.
	 */
	public void take(SpazioFile file) throws JMSException {
		taken.add(file.getSource());
		if (connection.getFactory().isTraceApi()) {
			trace.info("receive " + file.getJMSMessageID() + " from " + connection.getQueueManagerName());
		}
		if (!transacted) {
			commit();
		}
	}

	private boolean isBrowse() {
		return connection.getFactory().isReceiveModeBrowse();
	}

	public void commit() {
		for (File source : taken) {
			if (!isBrowse()) {
				source.delete();
			} else if (!source.getName().endsWith(CONSULTED)) {
				source.renameTo(new File(source.getPath() + CONSULTED));
			}
		}
		taken.clear();
	}

	public void rollback() {
		taken.clear();
	}

	public void close() {
		taken.clear();
	}
}
