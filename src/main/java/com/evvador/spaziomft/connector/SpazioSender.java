/*
 * Sends either a file or an input stream to a named queue as one message and returns that
 * message's JMS message ID. Every public send overload leads to one private send. That method
 * first rewrites the modality and charset held in the parameters. It then builds a connection
 * factory and a queue from the parameters and opens a connection, a session and a sender. Next it
 * branches on params.isReadFromDisk(): the memory path streams dataIn into a message body, and the
 * disk path passes a file name to an external-file message. The local modality (BINARY, FIXED_REC,
 * TEXT or TEXTREC) then picks the sending method, and each sending method applies shared
 * properties through setFileProperties and any selector map through setSelector before sending.
 */
package com.evvador.spaziomft.connector;

import com.evvador.javax.jms.SpazioBytesFile;
import com.evvador.javax.jms.SpazioExternalFile;
import com.evvador.javax.jms.SpazioFile;
import com.evvador.javax.jms.SpazioQueueSender;
import com.evvador.javax.jms.SpazioRecordFile;
import com.evvador.javax.jms.SpazioTextFile;
import com.evvador.javax.jms.SpazioTextRecordFile;
import com.evvador.spazio.jms.SPQueue;
import com.evvador.spazio.jms.SPQueueConnection;
import com.evvador.spazio.jms.SPQueueConnectionFactory;
import com.evvador.spazio.jms.SPQueueSession;
import com.evvador.spaziomft.connector.parameters.SpazioSenderParameters;
import com.evvador.spaziomft.connector.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each send call opens and closes its own connection, so no connection or session state is kept
 * between calls. Only the constructor settings persist per instance.
 */
public class SpazioSender
{
	static final String _RCSID =
		"$Id: SpazioSender.java,v 1.1 2011/10/13 14:47:27 devuser Exp $";

	private static boolean isUnix = File.separatorChar == '/';

	private static Log log = LogFactory.getLog(SpazioSender.class);

	/**
	 * Inclusive bounds that setSelector applies to numeric selector keys. A key such as "5000" or
	 * "8191" is refused with a warning and skipped.
	 */
	private static int SP_USR_SEL_MIN = 5001;

	private static int SP_USR_SEL_MAX = 8190;

	/**
	 * Read once when the instance is created, so a later change of log level does not reach the
	 * checks that use this field. Other checks call log.isDebugEnabled() each time.
	 */
	boolean debugEnabled = log.isDebugEnabled();
	// specifies whether to use transaction management
	private boolean useTransaction = false;
	private String host;
	private int port;
	/**
	 * Applied to the factory only when not null; a null leaves the factory's own value.
	 */
	private String user;
	private String password;
	private boolean debug;

	/**
	 * Only stores the settings. No connection is opened until send is called.
	 */
	public SpazioSender(String host, int port, String user, String password, boolean debug) throws Exception
	{
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.debug = debug;
	}

	/**
	 * Whether the stream or a disk file is sent is decided later by params.isReadFromDisk(), not
	 * by which overload is called.
	 */
	public String send(SpazioSenderParameters params, InputStream dataIn) throws Exception
	{
		return send(params,  null, dataIn, null);	
	}
	
	/**
	 * Wraps census as the single selector JMS_EVVADOR_SELECTOR_6000. setSelector keeps that key
	 * unchanged because nothing after its prefix contains an underscore.
	 */
	public String send(SpazioSenderParameters params, byte[] census, InputStream dataIn) throws Exception
	{
		Map<String, Object> selectorMap = new HashMap<String, Object>();
		selectorMap.put("JMS_EVVADOR_SELECTOR_6000", census);
		return send(params, selectorMap, dataIn, null);	
	}
	
	public String send(SpazioSenderParameters params, Map<String, Object> selectorMap, InputStream dataIn) throws Exception
	{
		return send(params, selectorMap, dataIn, null);	
	}

	/**
	 * Passes a null stream. The file name is used only on the disk path, which
	 * params.isReadFromDisk() selects.
	 */
	public String send(SpazioSenderParameters params, String fileName) throws Exception
	{
		return send(params, null, null, fileName);
	}
	
	public String send(SpazioSenderParameters params, byte[] census, String fileName) throws Exception
	{
		Map<String, Object> selectorMap = new HashMap<String, Object>();
		selectorMap.put("JMS_EVVADOR_SELECTOR_6000", census);
		return send(params, selectorMap, null, fileName);
	}
	
	public String send(SpazioSenderParameters params, Map<String, Object> selectorMap, String fileName) throws Exception
	{
		return send(params, selectorMap, null, fileName);
	}
	
	/**
	 * Returns the JMS message ID, or null when the modality matches none of the four known values.
	 * The parameters are normalized first because the modality they end with decides both the
	 * FIXED_REC length check and the sending method. The outer finally closes the connection
	 * whether sending succeeds or throws.
	 */
	private String send(SpazioSenderParameters params, Map<String, Object> selectorMap, InputStream dataIn, String fileName)
			throws Exception
	{
		String SIGNATURE = "SpazioSender.send()";
		String mid = null;
		if (this.debugEnabled) log.debug(SIGNATURE + "send");		

		// Must run before anything reads the modality. A non-empty charset or selector encoding
		// turns the modality into BINARY here, so a FIXED_REC request with a charset is sent as
		// binary and skips the record-length logic below.
		managedUNICODESpazioICU(params);
		SPQueueConnectionFactory queueConnectionFactory = new SPQueueConnectionFactory();
		// The factory is complete before createQueueConnection below, which is its first use.
		setConnectionFactoryProperties(params, queueConnectionFactory);
		// API tracing follows the "com.evvador.spazio.api" log category at INFO level.
		queueConnectionFactory.setTraceApi(LogFactory.getLog("com.evvador.spazio.api").isInfoEnabled());
			
		SPQueue spqueue = new SPQueue();
		spqueue.setQueueName(params.getQueueName());
		spqueue.setQueueManager(params.getQueueManagerName());
		
		// set the sender open queue/DQL order to PREFER_QUEUES through reflection,
		// when the library provides the field
		try
		{
			// getDeclaredField searches only the runtime class of the queue, not its superclasses.
			// A missing field, a non-enum field type or a missing PREFER_QUEUES constant all land
			// in the catch below, and sending goes on with the default order.
			Field field = spqueue.getClass().getDeclaredField("senderOpenQueueDQLOrder");
			field.setAccessible(true);
			field.set(spqueue, Enum.valueOf( (Class<Enum>) field.getType(), "PREFER_QUEUES") );
			if (log.isDebugEnabled()) 
			{
				log.debug("Set SenderOpenQueueDQLOrder to: " +  field.get(spqueue));
			}
		}
		catch (Exception e) 
		{
			if (log.isDebugEnabled()) log.debug("The open queue/DQL order feature not supported.");
		}

		// Created outside the try so the outer finally can always close it. If creation itself
		// throws, nothing is open yet and the exception propagates.
		SPQueueConnection masterConnection =
				(SPQueueConnection)queueConnectionFactory.createQueueConnection();
		SPQueueSession session = null;
		try
		{
			// The transacted flag comes from useTransaction, which also decides whether commit is
			// called after sending.
			session =
					(SPQueueSession)masterConnection.createQueueSession(this.useTransaction,
                    Session.AUTO_ACKNOWLEDGE);
			try
			{
				if (this.debugEnabled)
					log.debug(SIGNATURE + "NOT PERSISTENT Session started.");
									
			
				// Bound to the queue built above. Every sending method calls sender.send on it
				// exactly once.
				SpazioQueueSender sender =
						(SpazioQueueSender)session.createSender(spqueue);
				if (this.debugEnabled)
					log.debug(SIGNATURE + "Sender opened for queue " +
							params.getQueueName());
				if (params.getLocalModality() == null) {
					throw new Exception("LocalModality cannpt be null");
				}
								
				// The branch follows the parameter flag: a stream passed to a send overload is
				// ignored when isReadFromDisk is true, and fileName is null on the memory path.
				if (!params.isReadFromDisk()) {
					mid = sendMemory(params, selectorMap, dataIn, SIGNATURE, mid,
							session, sender);
				} else {
					// With FIXED_REC and no record length, the length of the first line
					// (terminator excluded) becomes the record length. For example, a first line
					// "ABCDEFGHIJ" gives 10. An empty file has no first line and keeps 0.
					if ( params.getLocalModality().equalsIgnoreCase("FIXED_REC") && (params.getFixRecLen() == 0) )   { 
						//if FIXED_REC and record length not set, reading 1st one from file
						BufferedReader in = new BufferedReader(new FileReader(params.getInputFileNameAndPath()));
						// Reads from getInputFileNameAndPath rather than fileName, and closes the
						// reader in finally even when readLine throws.
						try {
							String line = in.readLine();
							if (line != null) params.setFixRecLen((line.length()));
						} finally {
							in.close();
						}
					}
			        // sendFixedRecFile reads the record length from params, so it sees any length
			        // filled in just above.
			        mid = sendDiskFile(params, selectorMap, fileName, SIGNATURE, mid, session, sender);
				}
				// The commit covers the single send above; without a transacted session this step
				// is skipped.
				if (this.useTransaction) {
					if (this.debugEnabled) log.debug(SIGNATURE + "Committing transaction...");
					session.commit();
					if (this.debugEnabled) log.debug(SIGNATURE + "...transaction committed");
				}
			}
			catch (JMSException e)
			{
				// Logged and rethrown so the caller still gets the JMSException; the finally below
				// closes the session first.
				e.printStackTrace();
				log.error("Sending test file to queue '" + spqueue + "':" + e);
				throw e;
			}
			finally
			{
				// A close failure is logged and swallowed so it cannot replace an exception
				// already in flight or the ID about to be returned.
				if (session != null)
					try
					{
						session.close();
					}
					catch (Exception ex)
					{
						log.error(					        
						"Exception found " + ex.toString());
						ex.printStackTrace();
					}
			}
		}
		catch (Exception ex)
		{
			// Only this log line depends on debug. The stack trace is always printed and the
			// exception always rethrown after the finally closes the session and connection.
			if (this.debugEnabled)
				log.error("Exception found " + ex.toString());
			ex.printStackTrace();
			throw ex;
		}
		finally
		{
			if (session != null)
				try
				{
					session.close();
				}
				catch (Exception ex)
				{
					log.error("Exception found " + ex.toString());
					ex.printStackTrace();
				}
			try
			{
				// Closed last, after the session, inside its own try so a failure here is logged
				// instead of thrown.
				masterConnection.close();
			}
			catch (Exception ex)
			{
				log.error("Exception found " + ex.toString());
				ex.printStackTrace();
			}
		}
		return mid;
	}

	/**
	 * Copies optional settings from the parameters onto the factory. A value of -1 for code page
	 * or CCSID means the factory's own value is kept.
	 */
	private void setConnectionFactoryProperties(SpazioSenderParameters params,
			SPQueueConnectionFactory queueConnectionFactory)
	{
		// set factory properties
		if (params.getUseRMI()) {
			// The host and port given to the constructor reach the factory only on this branch.
			queueConnectionFactory.setTransportType(2);
			queueConnectionFactory.setHostName(host);
			queueConnectionFactory.setHostPort(port);    			
		}
		// Forced to false on every send, and the resulting value is logged at info level.
		queueConnectionFactory.setUseSemaphoreLockingWhenBrowsing(false);
		log.info("Reset UseSemaphoreLockingWhenBrowsing value to: " + queueConnectionFactory.isUseSemaphoreLockingWhenBrowsing());
		queueConnectionFactory.setQueueManager(params.getQueueManagerName());
		if (params.getCodepage() != -1) queueConnectionFactory.setCodePage(params.getCodepage());
		if (params.getCcsid() != -1) queueConnectionFactory.setCCSID(params.getCcsid());
		if (user != null) queueConnectionFactory.setUsername(user);
		if (password != null) queueConnectionFactory.setPassword(password);           

		// Record count and buffer size are copied only when output buffering is on; otherwise the
		// factory defaults stay.
		if (params.getOutputBuffering()) {
			queueConnectionFactory.setOutputNumRecords(params.getOutputNumRecords());
			queueConnectionFactory.setOutputBufferSize(params.getOutputBufferSize());
		}
	}

	/**
	 * Picks the external-file method by modality, compared without case. An unknown modality is
	 * only logged: no message is sent, no exception is raised, and the incoming mid (null from
	 * send) is returned.
	 */
	private String sendDiskFile(SpazioSenderParameters params,
			Map<String, Object> selectorMap, String fileName, String SIGNATURE,
			String mid, SPQueueSession session, SpazioQueueSender sender)
	throws JMSException
	{
		if (params.getLocalModality().equalsIgnoreCase("BINARY")) {
			mid = sendBinaryFile(params, selectorMap, fileName, SIGNATURE,
					session, sender);
		} else if (params.getLocalModality().equalsIgnoreCase("FIXED_REC")) {
			mid = sendFixedRecFile(params, selectorMap, fileName, SIGNATURE,
					session, sender);
		} else if (params.getLocalModality().equalsIgnoreCase("TEXT")) {
			mid = sendTextFile(params, selectorMap, fileName, SIGNATURE, session,
					sender);
		} else if (params.getLocalModality().equalsIgnoreCase("TEXTREC")) {
			mid = sendTextRecFile(params, selectorMap, fileName, SIGNATURE, session,
					sender);
		} else {
			log.error("File local modality unknown: " + params.getLocalModality());
		}
		return mid;
	}

	/**
	 * No bytes are read or written by this method. The message is built from the file name and its
	 * properties only, unlike the memory methods that fill a body.
	 */
	private String sendTextFile(SpazioSenderParameters parameters,
			Map<String, Object> selectorMap, String fileName, String SIGNATURE,
			SPQueueSession session, SpazioQueueSender sender) throws JMSException
	{
		if (this.debugEnabled)
			log.debug(SIGNATURE + "Sending local text file...");
		SpazioExternalFile file =
				session.createExternalFile(fileName);
		setFileProperties(parameters, file, true);
		
		if (selectorMap != null) setSelector(file, selectorMap);
		
		// Set after setSelector, so these fixed values replace any selector entry with the same
		// key.
		file.setIntProperty("JMS_EVVADOR_SPFFMT_MoveType", 1);
		file.setIntProperty("JMS_EVVADOR_SPMDESC_MsgModality", 0);
		file.setIntProperty("JMS_EVVADOR_SPFFMT_EorEofType", parameters.getEorType());

		sender.send(file);
		// Read after send, because the JMS message ID is assigned when the message is sent.
		String mid = file.getJMSMessageID();
		if (this.debugEnabled)
			log.debug(
					SIGNATURE + "local file '" + file.getJMSMessageID() + "' sent.");
		return mid;
	}

	/**
	 * Passes eof false, so no EorEofType is set. The record length comes from params, which send
	 * may have filled from the input file's first line, and a length of 0 reaches the message
	 * unchanged.
	 */
	private String sendFixedRecFile(SpazioSenderParameters params,
			Map<String, Object> selectorMap, String fileName, String SIGNATURE,
			SPQueueSession session, SpazioQueueSender sender) throws JMSException
	{
		if (this.debugEnabled)
			log.debug(SIGNATURE + "Sending fixed rec file...");
		int fixrecLen = params.getFixRecLen();
		SpazioExternalFile file =
				session.createExternalFile(fileName);

		setFileProperties(params, file, false);
		if (selectorMap != null) setSelector(file, selectorMap);
				
		file.setIntProperty("JMS_EVVADOR_SPFFMT_MoveType", 1);
		file.setIntProperty("JMS_EVVADOR_SPFFMT_FileType", 1);
		file.setIntProperty("JMS_EVVADOR_SPFFMT_RecordLen", fixrecLen);
		file.setIntProperty("JMS_EVVADOR_SPMDESC_MsgModality", 0);

		sender.send(file);
		String mid = file.getJMSMessageID();
		if (this.debugEnabled)
			log.debug(
					SIGNATURE + "local file '" + file.getJMSMessageID() + "' sent.");
		return mid;
	}

	/**
	 * Same dispatch as sendDiskFile for the stream path, with the same outcome for an unknown
	 * modality: nothing is sent and mid comes back unchanged.
	 */
	private String sendMemory(SpazioSenderParameters params, Map<String, Object> selectorMap,
			InputStream dataIn, String SIGNATURE, String mid,
			SPQueueSession session, SpazioQueueSender sender) throws JMSException,
			IOException, MessageNotWriteableException
	{
		if (params.getLocalModality().equalsIgnoreCase("BINARY")) {
			mid = sendBinaryMemory(params, selectorMap, dataIn, SIGNATURE, session, sender);
		} else if (params.getLocalModality().equalsIgnoreCase("FIXED_REC")) {
			mid = sendFixedRecMemory(params, selectorMap, dataIn, SIGNATURE, session, sender);
		} else if (params.getLocalModality().equalsIgnoreCase("TEXT")) {
			mid = sendTextMemory(params, selectorMap, dataIn, SIGNATURE, session, sender);
		} else if (params.getLocalModality().equalsIgnoreCase("TEXTREC")) {
			mid = sendTextRecMemory(params, selectorMap, dataIn, SIGNATURE, session, sender);
		} else {
			log.error("File local modality unknown: " + params.getLocalModality());
		}
		return mid;
	}

	/**
	 * Reads the stream line by line in the platform default charset and writes each line without
	 * its terminator. The EOR type is given when the record file is created, and eof false keeps
	 * EorEofType off the properties. dataIn is left open for the caller.
	 */
	private String sendTextRecMemory(SpazioSenderParameters parameters,
			Map<String, Object> selectorMap, InputStream dataIn, String SIGNATURE,
			SPQueueSession session, SpazioQueueSender sender)
	throws JMSException, IOException
	{		
		if (this.debugEnabled)
			log.debug(SIGNATURE + "Sending local text file...");
		SpazioTextRecordFile file = session.createVarTextRecordFile(parameters.getEorType());
		// Set before setFileProperties and setSelector, so a selector entry with this key replaces
		// the value.
		file.setIntProperty("JMS_EVVADOR_SPMDESC_CodedCharSetId", 1);
		setFileProperties(parameters, file, false);
		if (selectorMap != null) setSelector(file, selectorMap);
		
		// The body is cleared before the first writeLine and flushed after the last, so buffered
		// lines reach the message before sender.send.
		file.clearBody(sender);
		BufferedReader input = new BufferedReader(new InputStreamReader(dataIn));
		String line = null;
		while ((line=input.readLine()) != null) file.writeLine(line);
		file.flush();

		sender.send(file);
		String mid = file.getJMSMessageID();
		if (this.debugEnabled)
			log.debug(SIGNATURE + "local file '" + file.getJMSMessageID() + "' sent.");
		return mid;
	}
	
	/**
	 * Like sendTextRecMemory but with a text file object and eof true, so EorEofType from the
	 * parameters is set. For empty input, readLine returns null at once and an empty body is sent.
	 */
	private String sendTextMemory(SpazioSenderParameters parameters,
			Map<String, Object> selectorMap, InputStream dataIn, String SIGNATURE,
			SPQueueSession session, SpazioQueueSender sender)
	throws JMSException, IOException
	{		
		if (this.debugEnabled)
			log.debug(SIGNATURE + "Sending local text file...");
		SpazioTextFile file = session.createTextFile();
		setFileProperties(parameters, file, true);
		if (selectorMap != null) setSelector(file, selectorMap);
		
		file.clearBody(sender);
		BufferedReader input = new BufferedReader(new InputStreamReader(dataIn)); 	
		String line = null;
		while ((line=input.readLine()) != null) file.writeLine(line);
		file.flush();

		sender.send(file);
		String mid = file.getJMSMessageID();
		if (this.debugEnabled)
			log.debug(SIGNATURE + "local file '" + file.getJMSMessageID() + "' sent.");
		return mid;
	}

	/**
	 * The stream is read in chunks of fixRecLen bytes, and each chunk is written as one record;
	 * only the last can be shorter. A record length below 1 is refused. The file is flushed every
	 * 1000 records: recCount starts at 1 and is reset after the 1000th write. This is the only
	 * memory path that closes dataIn, even on failure.
	 */
	private String sendFixedRecMemory(SpazioSenderParameters params,
			Map<String, Object> selectorMap, InputStream dataIn, String SIGNATURE,
			SPQueueSession session, SpazioQueueSender sender) throws JMSException,
			IOException, MessageNotWriteableException
	{
		String mid = null;
		if (this.debugEnabled)
			log.debug(SIGNATURE + "Sending fixed rec file...");
		try
		{
			int fixrecLen = params.getFixRecLen();
			if (fixrecLen <= 0) throw new IOException("Record length not set for FIXED_REC: " + fixrecLen);
			SpazioRecordFile recordFile =
					session.createFixRecordFile(fixrecLen);
			setFileProperties(params, recordFile, true);
			if (selectorMap != null) setSelector(recordFile, selectorMap);
						
			recordFile.setIntProperty("JMS_EVVADOR_SPFFMT_MoveType", 2);
			recordFile.setIntProperty("JMS_EVVADOR_SPFFMT_FileType", 1);
			recordFile.setIntProperty("JMS_EVVADOR_SPFFMT_RecordLen", fixrecLen);
			recordFile.setIntProperty("JMS_EVVADOR_SPMDESC_MsgModality", 0);

			
			recordFile.clearBody(sender);
			byte [] buffer = new byte [fixrecLen];
			int size = -1;
			int recCount = 1;
			// readNBytes blocks until fixrecLen bytes or end of stream, so every record but the
			// last is full. With fixrecLen 80 and 200 input bytes, records of 80, 80 and 40 bytes
			// are written, and the loop ends when readNBytes returns 0.
			while( (size = dataIn.readNBytes(buffer, 0, fixrecLen)) > 0 ) {
				// copyOf gives each record its own array of exactly size bytes, so the shared
				// buffer can be refilled safely on the next pass.
				recordFile.writeRecord(java.util.Arrays.copyOf(buffer, size));
				if (recCount == 1000) {
					recordFile.flush();
					recCount = 0;
				}
				recCount++;
			}

			sender.send(recordFile);
			mid = recordFile.getJMSMessageID();
			if (this.debugEnabled)
				log.debug(SIGNATURE + "local file '" + recordFile.getJMSMessageID() +
						"' sent.");
		}
		finally 
		{
			if (dataIn != null) { 
				dataIn.close();
			}
		}
		return mid;
	}

	
	
	@SuppressWarnings("unused")
	private String __sendFixedRecMemory_OLD(SpazioSenderParameters parameters,
			Map<String, Object> selectorMap, InputStream dataIn, String SIGNATURE,
			SPQueueSession session, SpazioQueueSender sender) throws JMSException,
			IOException, MessageNotWriteableException
	{
		if (this.debugEnabled)
			log.debug(SIGNATURE + "Sending fixed rec file...");
		int fixrecLen = parameters.getFixRecLen();
		SpazioRecordFile recordFile =
				session.createFixRecordFile(fixrecLen);
		String eor = null;
		if (parameters.getEorType() == 0)
		{
			if (isUnix)
			{
				eor = "\r";
			}
			else
			{
				eor = "\r\n";
			}
		}
		else if (parameters.getEorType() == 4)
		{
			eor = "\r\n";
		}
		else if (parameters.getEorType() == 2)
		{
			eor = "\r";
		}
		else
		{
			throw new IOException("Unknown EORType parameter: '" +
					parameters.getEorType() + "'");
		}
		setFileProperties(parameters, recordFile, true);
		if (selectorMap != null) setSelector(recordFile, selectorMap);
		
		recordFile.setIntProperty("JMS_EVVADOR_SPFFMT_MoveType", 2);
		recordFile.setIntProperty("JMS_EVVADOR_SPFFMT_FileType", 1);
		recordFile.setIntProperty("JMS_EVVADOR_SPFFMT_RecordLen", fixrecLen);
		recordFile.setIntProperty("JMS_EVVADOR_SPMDESC_MsgModality", 0);

		BufferedReader inFile = null;
		String strLine = null;
		// Apertura Stream in lettura
		inFile = new BufferedReader(new InputStreamReader(dataIn));
		strLine = inFile.readLine();
		recordFile.clearBody(sender);
		int recCount = 1;
		while (strLine != null)
		{
			strLine = strLine + eor;
			recordFile.writeRecord(strLine.substring(0, strLine.length()).getBytes());
			if (recCount == 1000)
			{
				recordFile.flush();
				recCount = 0;
			}
			strLine = inFile.readLine();
			recCount++;
		}
		recordFile.flush();
		inFile.close();
		sender.send(recordFile);
		String mid = recordFile.getJMSMessageID();
		if (this.debugEnabled)
			log.debug(SIGNATURE + "local file '" + recordFile.getJMSMessageID() +
					"' sent.");
		return mid;
	}


	

	/**
	 * Copies the stream in blocks of up to 16384 bytes. read may return fewer, so only nRead bytes
	 * of each block are written. dataIn is not closed here.
	 */
	private String sendBinaryMemory(SpazioSenderParameters parameters,
			Map<String, Object> selectorMap, InputStream dataIn, String SIGNATURE,
			SPQueueSession session, SpazioQueueSender sender) throws JMSException,
			IOException
	{
		if (this.debugEnabled)
			log.debug(SIGNATURE + "Sending binary file...");
		SpazioBytesFile bytesFile =
				session.createBytesFile();
		setFileProperties(parameters, bytesFile, true);
		if (selectorMap != null) setSelector(bytesFile, selectorMap);
		
		bytesFile.setIntProperty("JMS_EVVADOR_SPMDESC_MsgModality", 32);

		bytesFile.clearBody(sender);
		byte [] data = new byte[16384];
		int nRead;
		while ((nRead = dataIn.read(data, 0, data.length)) != -1) {
			bytesFile.writeBytes(data, 0, nRead);
		}		
		bytesFile.flush();

		sender.send(bytesFile);
		String mid = bytesFile.getJMSMessageID();
		if (this.debugEnabled)
			log.debug(SIGNATURE + "local file '" + bytesFile.getJMSMessageID() +
					"' sent.");
		return mid;
	}
	
	/**
	 * The same external-file send as sendTextFile plus FileType 2. Here setSelector runs after the
	 * fixed properties, so a selector entry with a matching key replaces them, which is the
	 * reverse of sendTextFile.
	 */
	private String sendTextRecFile(SpazioSenderParameters parameters,
			Map<String, Object> selectorMap, String fileName, String SIGNATURE,
			SPQueueSession session, SpazioQueueSender sender) throws JMSException
	{
		if (this.debugEnabled) {
			log.debug(SIGNATURE + "Sending local text file...");
		}
		SpazioExternalFile file =
				session.createExternalFile(fileName);
		setFileProperties(parameters, file, true);

		file.setIntProperty("JMS_EVVADOR_SPFFMT_MoveType", 1);
		file.setIntProperty("JMS_EVVADOR_SPMDESC_MsgModality", 0);
		file.setIntProperty("JMS_EVVADOR_SPFFMT_EorEofType", parameters.getEorType());
		file.setIntProperty("JMS_EVVADOR_SPMDESC_MsgModality", 0);
		file.setIntProperty("JMS_EVVADOR_SPFFMT_FileType", 2);
		
		if (selectorMap != null) setSelector(file, selectorMap);


		sender.send(file);
		String mid = file.getJMSMessageID();
		if (this.debugEnabled)
			log.debug(
					SIGNATURE + "local file '" + file.getJMSMessageID() + "' sent.");
		return mid;
	}


	/**
	 * External-file counterpart of sendBinaryMemory. It sets the same MsgModality value and,
	 * through eof true, the EorEofType.
	 */
	private String sendBinaryFile(SpazioSenderParameters parameters,
			Map<String, Object> selectorMap, String fileName, String SIGNATURE,
			SPQueueSession session, SpazioQueueSender sender) throws JMSException
	{
		if (this.debugEnabled)
			log.debug(SIGNATURE + "Sending binary file...");
		SpazioExternalFile file =
				session.createExternalFile(fileName);
		setFileProperties(parameters, file, true);
		if (selectorMap != null) setSelector(file, selectorMap);
		
		file.setIntProperty("JMS_EVVADOR_SPFFMT_MoveType", 1);
		file.setIntProperty("JMS_EVVADOR_SPMDESC_MsgModality", 32);

		sender.send(file);
		String mid = file.getJMSMessageID();
		if (this.debugEnabled)
			log.debug(
					SIGNATURE + "local file '" + file.getJMSMessageID() + "' sent.");
		return mid;
	}
	
	

	/**
	 * Applies the properties shared by all sending methods. CorrelId, Sender, UClass and
	 * Description are set only when non-null and not blank after trim; for example, a sender of "
	 * " is skipped, while a non-blank value is stored untrimmed. A charset survives
	 * managedUNICODESpazioICU only together with BINARY modality, so selector 4050 appears only on
	 * binary sends.
	 */
	private void setFileProperties(SpazioSenderParameters parameters, SpazioFile file,
			boolean eof) throws JMSException
	{
		String SIGNATURE = "SpazioSender.setFileProperties()";
		if (parameters.getFilePath() != null)
		{
			Util util = new Util();
			// Filled to 256 by Util.getFilledString. Every sending method calls setSelector after
			// this method, so a map entry for the same key replaces this value.
			String fname = util.getFilledString(parameters.getFilePath(), 256);
			file.setStringProperty("JMS_EVVADOR_SELECTOR_4100$500$2010", 
					fname);
		}
		if (eof) {
			file.setIntProperty("JMS_EVVADOR_SPFFMT_EorEofType", parameters.getEorType());
		}
		if (parameters.getCorrID() != null &&
				!"".equals(parameters.getCorrID().trim()))
		{
			file.setStringProperty("JMS_EVVADOR_SPMDESC_CorrelId", parameters.getCorrID());
		}
		if (parameters.getSender() != null &&
				!"".equals(parameters.getSender().trim()))
		{
			file.setStringProperty("JMS_EVVADOR_SPMDESC_Sender", parameters.getSender());
		}
		if (parameters.getUserClass() != null &&
				!"".equals(parameters.getUserClass().trim()))
		{
			file.setStringProperty("JMS_EVVADOR_SPMDESC_UClass", parameters.getUserClass());
		}        
		if (parameters.getDescription() != null &&
				!"".equals(parameters.getDescription().trim()))
		{
			file.setStringProperty("JMS_EVVADOR_SPMDESC_Description", parameters.getDescription());
		}
		// selector 4050 (Spazio ICU) built from the charset
		if(parameters.getCharset() != null && !parameters.getCharset().isEmpty())
		{
			String spSel4050 = prepare4050(parameters.getCharset());
			if (this.debugEnabled) {
				log.debug(SIGNATURE + "20130528 - <" + spSel4050 + ">");
			}
			file.setStringProperty("JMS_EVVADOR_SELECTOR_4050", spSel4050);
		}
	}
	
	/**
	 * Builds the fixed-layout text for selector 4050: seven three-character codes, then fields of
	 * 64 blanks, the source charset padded to 32, 32 blanks, 64 blanks, 32 blanks and 256 blanks,
	 * joined by commas. With a charset of up to 32 characters the result is 513 characters; for
	 * example, "UTF-8" is followed by 27 blanks. A longer charset is kept whole and makes the
	 * string longer.
	 */
	private String prepare4050(String selectorEncoding)
	{
		final String SP_DS_ICU_SEPARATOR			= ",";		// [char,1] [1]
 	    final String SP_DS_ICU_VERSION				= "002"; // [num,3] [2-4] SP_DS_ICU_VERSION_002
 	    final String SP_DS_ICU_HDR_FORMAT			= "999"; // [num,3] [6] SP_DS_ICU_HDR_FORMAT_UNKNOWN
 	    final String SP_DS_ICU_CPR_FORMAT			= "001";
 	    final String SP_DS_ICU_CODE_FORMAT			= "006";
 	    final String SP_DS_ICU_QUALITY_FORMAT		= "999";
 	    final String SP_DS_ICU_TEXTMODE				= "001";
 	    final String SP_DS_ICU_ENDOFTYPE_NONE		= "000";
 	    final String SP_DS_ICU_ENDOFTYPE_WIN		= "001";
 	    final String SP_DS_ICU_ENDOFTYPE_UNIX		= "002";
 	    final String SP_DS_ICU_ENDOFTYPE_MAC		= "003";
 	    final String SP_DS_ICU_ENDOFTYPE_CUSTOM		= "004";
 	    String FILLERBLANK							= "";
 	    String CodePageSorgente						= selectorEncoding; //oppure attrib EDS_<name of EDS>_charset
 	    String CodePageCodifica						= ""; //not assisted in 4050, only in selector 4051
 	    String sel = "";
 	    String SIGNATURE = "SpazioSender.prepare4050()";
		
		sel = sel.concat(SP_DS_ICU_VERSION);
		sel = sel.concat(SP_DS_ICU_SEPARATOR);
		sel = sel.concat(SP_DS_ICU_HDR_FORMAT);
		sel = sel.concat(SP_DS_ICU_SEPARATOR);
		sel = sel.concat(SP_DS_ICU_CPR_FORMAT);
		sel = sel.concat(SP_DS_ICU_SEPARATOR);
		sel = sel.concat(SP_DS_ICU_CODE_FORMAT);
		sel = sel.concat(SP_DS_ICU_SEPARATOR);
		sel = sel.concat(SP_DS_ICU_QUALITY_FORMAT);
		sel = sel.concat(SP_DS_ICU_SEPARATOR);
		sel = sel.concat(SP_DS_ICU_TEXTMODE);
		sel = sel.concat(SP_DS_ICU_SEPARATOR);
		sel = sel.concat(SP_DS_ICU_ENDOFTYPE_WIN); // default end-of-type WIN
		sel = sel.concat(SP_DS_ICU_SEPARATOR);
		//campo da 64 spazi
		FILLERBLANK = "";
		while (FILLERBLANK.length() < 64) FILLERBLANK = FILLERBLANK.concat(" ");	
		sel = sel.concat(FILLERBLANK);
		sel = sel.concat(SP_DS_ICU_SEPARATOR);
		//campo da 32 CodePageSorgente
		while (CodePageSorgente.length() < 32) CodePageSorgente = CodePageSorgente.concat(" ");
		if (this.debugEnabled) {
			log.debug(
			    SIGNATURE + "CodePageSorgente = <" + CodePageSorgente + "> len=" + CodePageSorgente.length());
		}
		sel = sel.concat(CodePageSorgente);
		sel = sel.concat(SP_DS_ICU_SEPARATOR);
		//campo da 32 CodePageCodifica
		while (CodePageCodifica.length() < 32) CodePageCodifica = CodePageCodifica.concat(" ");
		if (this.debugEnabled) {
			log.debug(
				SIGNATURE + "CodePageCodifica = <" + CodePageCodifica + "> len=" + CodePageCodifica.length());
		}
		sel = sel.concat(CodePageCodifica);
		sel = sel.concat(SP_DS_ICU_SEPARATOR);
		//campo da 64 riservato -1
		FILLERBLANK = "";
		while (FILLERBLANK.length() < 64) FILLERBLANK = FILLERBLANK.concat(" ");	
		sel = sel.concat(FILLERBLANK);
		sel = sel.concat(SP_DS_ICU_SEPARATOR);
		//campo da 32 riservato -2
		FILLERBLANK = "";
		while (FILLERBLANK.length() < 32) FILLERBLANK = FILLERBLANK.concat(" ");	
		sel = sel.concat(FILLERBLANK);
		sel = sel.concat(SP_DS_ICU_SEPARATOR);
		//campo da 256 nomefile
		FILLERBLANK = "";
		while (FILLERBLANK.length() < 256) FILLERBLANK = FILLERBLANK.concat(" ");	
		sel = sel.concat(FILLERBLANK);
		if (this.debugEnabled) {
			log.debug(
				SIGNATURE + "Lunghezza totale selettore 4050 = <" + sel.length() +">");
			log.debug(
					SIGNATURE + "Contenuto del selettore 4050 = <" + sel +">");
		}
	
		return sel;
	}

	/**
	 * Each entry is handled in its own try, so a bad key or value is logged at warn and skipped
	 * while later entries are still set. Entries follow the map's iteration order.
	 */
	@SuppressWarnings("rawtypes")
	private void setSelector(SpazioFile spfile, Map<String, Object> selectorMap) throws JMSException
	{
		 Iterator<Map.Entry<String, Object>> it = selectorMap.entrySet().iterator();
		    while (it.hasNext())
		    {
		        Map.Entry<String, Object> entry = it.next();
		        String key = entry.getKey();
		        Object value = entry.getValue();
		        try
		        {
		        	// A numeric key must lie in [SP_USR_SEL_MIN, SP_USR_SEL_MAX]. "6000" becomes
		        	// "JMS_EVVADOR_SELECTOR_6000", while "4100" is rejected.
		        	if (Util.isNumeric(key))
		        	{
		        		int numkey = Integer.parseInt(key);
		        		if (numkey < SP_USR_SEL_MIN || numkey > SP_USR_SEL_MAX) {
		        			throw new Exception("User selector '" + entry.getKey() + "' out of range.[" + SP_USR_SEL_MIN + "," + SP_USR_SEL_MAX + "]");
		        		}
		                key = "JMS_EVVADOR_SELECTOR_" + key;
		        	} else {
		        		// After the prefix, underscores become '$', so
		        		// "JMS_EVVADOR_SELECTOR_4100_500_2010" maps to
		        		// "JMS_EVVADOR_SELECTOR_4100$500$2010". Keys without the prefix are set as
		        		// given.
		        		if (key.startsWith("JMS_EVVADOR_SELECTOR_")) {
		        			key = "JMS_EVVADOR_SELECTOR_" + key.substring("JMS_EVVADOR_SELECTOR_".length()).replace("_", "$");
		        		}
		            }
		        	if (log.isDebugEnabled()) log.debug("Setting SPAZIO selector " + key + " with value: '" + value + "'");
		        	// The bytes of a String for 4051 are copied into a zero-filled 4000-byte buffer.
		        	// A value too long for it makes arraycopy throw, and the entry is skipped.
		        	if ( key.equals("JMS_EVVADOR_SELECTOR_4051") && value instanceof String ) 
		        	{
		        		byte [] extendedBuf4051 = new byte[4000];
		        		byte [] valueBytes = ((String)value).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		        		System.arraycopy(valueBytes, 0, extendedBuf4051, 0, valueBytes.length );
		        		value = extendedBuf4051;
		        	}
		        	// Applied after key rewriting, so both "JMS_EVVADOR_SELECTOR_4100_500_2010"
		        	// and its $ form get a 256-character value. A null value fails on toString and
		        	// the entry is skipped.
		        	if (key.equals("JMS_EVVADOR_SELECTOR_4100$500$2010")) value = Util.padRight(value.toString(), 256);
		        	// When the property already holds a value, a String value is converted to that
		        	// value's type: to bytes for byte[], through Util.convert otherwise.
		        	// Non-String values and keys with no current value are set as given.
		        	Object obj = spfile.getObjectProperty(key);
		        	if (obj != null && value instanceof String) {
		        		log.debug("Found selector '" + key + "' type: " + obj.getClass().getSimpleName() );
		        		String valueStr = (String)value;
		        		if ( (obj instanceof byte[])) {
		        			// getBytes without a charset uses the platform default, unlike the
		        			// UTF-8 used for 4051 above.
		        			value = valueStr.getBytes();
		        		} else {
		        			value = Util.convert(valueStr, obj.getClass());
		        		}
		        		log.debug("Convert value to: " + value.getClass().getSimpleName() );
		        	}
		        	spfile.setObjectProperty(key, value);
		        }
		        catch (Exception e) {
		        	log.warn("Skip and continue. [Reason: " + e + "]");
		        }
		    }
	}



	/**
	 * Rewrites modality and charset in place, so the caller's parameters keep the changes after
	 * send. BINARY takes priority and clears both charset and selector encoding. Otherwise a
	 * non-empty charset, or failing that a non-empty selector encoding copied into charset, forces
	 * BINARY; for example, TEXT with selector encoding "UTF-8" ends as BINARY with charset
	 * "UTF-8". With neither set, the modality stays as given.
	 */
	private void managedUNICODESpazioICU(SpazioSenderParameters retrParams) {
		
		if	(retrParams.getLocalModality().equalsIgnoreCase("BINARY"))
		{
			if(log.isDebugEnabled()) log.debug("The local modality is '" + retrParams.getLocalModality() + "'. Ignore charset encoding (a.k.a. Spazio ICU)");
			retrParams.setCharset(null);
			retrParams.setSelectorEncoding(null);
		}
		else if(retrParams.getCharset() != null && !retrParams.getCharset().isEmpty() ) 
		{
			if (log.isDebugEnabled()) log.debug("Found charset as '" + retrParams.getCharset() + "'. Force local modality to BINARY and set Spazio ICU (a.k.a selector 4050)");  
			retrParams.setLocalModality("BINARY");
		}
		else if(retrParams.getSelectorEncoding() != null && !retrParams.getSelectorEncoding().isEmpty() ) 
		{
			if (log.isDebugEnabled()) log.debug("Found selector encoding as '" + retrParams.getSelectorEncoding() + "'. Force local modality to BINARY and set Spazio ICU (a.k.a selector 4050)");;
			retrParams.setLocalModality("BINARY");
			retrParams.setCharset(retrParams.getSelectorEncoding());
		}		
	}
}
