/*
 * Moves files through a queue-based file transfer service and reports each transfer to a
 * governance endpoint as an OS event. Every receiveFile overload reaches one method. It pulls one
 * file into a stream or onto disk, retries once on one delete failure, builds a flow context and
 * sends a mandatory success event. Every sendFile overload reaches one method. It sizes the
 * payload, may detect a fixed record length, sends with selectors carrying the correlation key and
 * hop level, and then reports pass or fail. The flow context is a serialized SpazioStorage string
 * that callers pass from step to step, so the correlation key and hop number carry across
 * transfers.
 */
package com.evvador.gbi.helper;

import com.evvador.gbi.version.Version;
import com.evvador.os.notification.OsEventNotification;
import com.evvador.osevent.api.IntOsEventObject;
import com.evvador.osevent.api.IntSp2FlowCorrelationKey;
import com.evvador.osevent.impl.OsEventObject;
import com.evvador.osevent.impl.OsEventSp2Helper;
import com.evvador.spazio.api.SpApiException;
import com.evvador.spaziomft.connector.SpazioFileInfo;
import com.evvador.spaziomft.connector.SpazioList;
import com.evvador.spaziomft.connector.SpazioReceiver;
import com.evvador.spaziomft.connector.SpazioSender;
import com.evvador.spaziomft.connector.exception.ConnectionException;
import com.evvador.spaziomft.connector.exception.SpazioFileException;
import com.evvador.spaziomft.connector.parameters.SpazioReceiverOptions;
import com.evvador.spaziomft.connector.parameters.SpazioReceiverParameters;
import com.evvador.spaziomft.connector.parameters.SpazioSenderParameters;
import com.evvador.spaziomft.connector.util.SpazioFileInternalSelectorObj;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances hold only connection settings. Each operation builds its own SpazioSender,
 * SpazioReceiver or SpazioList from these settings rather than keeping one open.
 */
public class ConnectorHelper {
	private static Log logger = LogFactory.getLog(ConnectorHelper.class);

	/**
	 * True on platforms whose file separator is '/'. It is read only when the EOR type is 0, to
	 * choose LF (length 1) over CR followed by LF (length 2).
	 */
	private static boolean isUnix = File.separatorChar == '/';

	// elaboration code used for send operations
	private static String GBI_FILE_SEND_ELABCODE = "9782";
	// elaboration code used for receive operations
	private static String GBI_FILE_RECEIVE_ELABCODE = "9781";

	private static final long DEFAULT_RECEIVE_TIMEOUT = 0;

	/**
	 * Connection settings passed to every sender, receiver and lister this class creates. mftUser
	 * also fills the user identifier of each event, and that identifier is empty when mftUser is
	 * null.
	 */
	private String mftHost;
	private Integer mftPort;
	private String mftUser;
	private String mftPassword;

	/**
	 * When govHost is null or empty, the private event methods return at once and send nothing.
	 * sendEventNotification joins host and port into a tcp address.
	 */
	private String govHost;
	private Integer govPort;

	/**
	 * Builds the flow correlation key from the received file info in receiveFile.
	 */
	private SpazioUtils utils = new SpazioUtils();

	private boolean useRmi = false;

	/**
	 * Scan limit for fixed record length detection: if no end-of-record character appears within
	 * this many characters, the detected length stays 0.
	 */
	private static final int BYTES_TO_READ_TO_CHECK_IF_THE_FILE_HAS_EOR = 32768;

	/**
	 * Only stores the settings and logs them at debug level. Nothing connects until a transfer
	 * method is called.
	 */
	public ConnectorHelper(String mftHost, Integer mftPort, String mftUser, String mftPassword, String govHost,
			Integer govPort) {
		this.mftHost = mftHost;
		this.mftPort = mftPort;
		this.mftUser = mftUser;
		this.mftPassword = mftPassword;
		this.govHost = govHost;
		this.govPort = govPort;

		logger.debug("create connector helper with parameters mftHost=" + this.mftHost + " mftPort" + this.mftPort
				+ " mftUser" + this.mftUser + " govHost" + this.govHost + " govPort" + this.govPort);
	}

	/**
	 * Delegates to the Version singleton for the full version string.
	 */
	public static String getVersion() {
		return Version.getInstance().getFullVersion();
	}

	/**
	 * Method for receiving one single message from the <code>staging queue</code>
	 *
	 * @param recv_param parametri associati al ricevitore
	 * @return SpazioFile contenente il file ricevuto ed i relativi metadati
	 * @throws ConnectionException eccezioni di connessione al fabric
	 */
	public SpazioQueueFile receiveFile(SpazioReceiverParameters recv_param, SpazioReceiverOptions recv_options)
			throws ConnectionException, SpazioFileException, Exception {

		// Each shorter overload fills the missing arguments with the receive elaboration code and
		// nulls, then defers to the six-argument receiveFile, which does all the work.
		return receiveFile(GBI_FILE_RECEIVE_ELABCODE, recv_param, recv_options, null, null, null);
	}

	public SpazioQueueFile receiveFile(String elaborationCode, SpazioReceiverParameters recv_param,
			SpazioReceiverOptions recv_options) throws ConnectionException, SpazioFileException, Exception {

		return receiveFile(elaborationCode, recv_param, recv_options, null, null, null);
	}

	public SpazioQueueFile receiveFile(SpazioReceiverParameters recv_param, SpazioReceiverOptions recv_options,
			String eventCompositDestination) throws ConnectionException, SpazioFileException, Exception {
		return receiveFile(GBI_FILE_RECEIVE_ELABCODE, recv_param, recv_options, eventCompositDestination, null, null);
	}

	public SpazioQueueFile receiveFile(String elaborationCode, SpazioReceiverParameters recv_param,
			SpazioReceiverOptions recv_options, String eventCompositDestination)
			throws ConnectionException, SpazioFileException, Exception {
		return receiveFile(elaborationCode, recv_param, recv_options, eventCompositDestination, null, null);
	}

	public SpazioQueueFile receiveFile(SpazioReceiverParameters recv_param, SpazioReceiverOptions recv_options,
			String eventCompositDestination, List<String> extFileAttrList)
			throws ConnectionException, SpazioFileException, Exception {
		return receiveFile(GBI_FILE_RECEIVE_ELABCODE, recv_param, recv_options, eventCompositDestination,
				extFileAttrList, null);
	}

	public SpazioQueueFile receiveFile(String elaborationCode, SpazioReceiverParameters recv_param,
			SpazioReceiverOptions recv_options, String eventCompositDestination, List<String> extFileAttrList)
			throws ConnectionException, SpazioFileException, Exception {
		return receiveFile(elaborationCode, recv_param, recv_options, eventCompositDestination, extFileAttrList, null);
	}

	public SpazioQueueFile receiveFile(SpazioReceiverParameters recv_param, SpazioReceiverOptions recv_options,
			List<String> extFileAttrList) throws ConnectionException, SpazioFileException, Exception {
		return receiveFile(GBI_FILE_RECEIVE_ELABCODE, recv_param, recv_options, null, extFileAttrList, null);
	}

	public SpazioQueueFile receiveFile(String elaborationCode, SpazioReceiverParameters recv_param,
			SpazioReceiverOptions recv_options, List<String> extFileAttrList)
			throws ConnectionException, SpazioFileException, Exception {
		return receiveFile(elaborationCode, recv_param, recv_options, null, extFileAttrList, null);
	}

	public SpazioQueueFile receiveFile(SpazioReceiverParameters recv_param, SpazioReceiverOptions recv_options,
			String eventCompositDestination, List<String> extFileAttrList, Map<String, String> govEventAttrMap)
			throws ConnectionException, SpazioFileException, Exception {
		return receiveFile(GBI_FILE_RECEIVE_ELABCODE, recv_param, recv_options, eventCompositDestination,
				extFileAttrList, govEventAttrMap);
	}

	/**
	 * Returns null, with no event sent, when nothing is received; otherwise it returns the file
	 * with its flow context set. A JMS failure whose linked cause is an SpApiException first sends
	 * a non-mandatory failure event carrying that reason code, and is then rethrown. Other JMS
	 * failures are rethrown with no event.
	 */
	public SpazioQueueFile receiveFile(String elaborationCode, SpazioReceiverParameters recv_param,
			SpazioReceiverOptions recv_options, String eventCompositDestination, List<String> extFileAttrList,
			Map<String, String> govEventAttrMap) throws ConnectionException, SpazioFileException, Exception {
		if (logger.isDebugEnabled()) {
			logger.debug(
					"SpazioQueueFile receiveFile(SpazioReceiverParameters recv_param,"
							+ "SpazioReceiverOptions recv_options,String eventCompositDestination,"
							+ " List<String> extFileAttrList,Map<String, String> govEventAttrMap)");
			logger.debug("recv_param:\n" + "QueueManagerName=" + recv_param.getQueueManagerName() + "\n" + "QueueName="
					+ recv_param.getQueueName() + "\n" + "InternalNumber=" + recv_param.getInternalNumber() + "\n"
					+ "CorrID=" + recv_param.getCorrID());

			logger.debug("eventCompositDestination=" + eventCompositDestination);
			logger.debug("extFileAttrList=" + extFileAttrList);
			logger.debug("govEventAttrMap=" + govEventAttrMap);

			logger.debug("recOptions: \n" + " useRMI=" + recv_options.isUseRMI());
		}

		SpazioFileInfo fileInfo = null;
		SpazioQueueFile spazioFile = null;
		// The receiver is built fresh for each call from the stored connection settings.
		SpazioReceiver receiver = new SpazioReceiver(mftHost, mftPort, mftUser, mftPassword, true);
		OutputStream bOut = null;

		// When the caller gives no stream, the content is buffered in memory and later wrapped in
		// the returned SpazioQueueFile. A caller-supplied stream receives the bytes directly.
		if (recv_options.getOutputStream() == null) {
			bOut = new ByteArrayOutputStream();
		} else {
			bOut = recv_options.getOutputStream();
		}
		// Stream mode: the file content goes to bOut rather than to a file on disk.
		if (recv_options.isReceiveOnFile() == false) {
			try {
				try {
					// MessageEOFException is a JMSException. So one that does not match the text
					// below, or a retry that fails again, falls through to the outer catch and its
					// failure event.
					fileInfo = receiver.receive(recv_param, recv_options, bOut, extFileAttrList);
				} catch (MessageEOFException ex) {
					// Only this exact failure text triggers a retry with the same arguments, and
					// there is only one retry.
					if (ex.getMessage().contains(
							"Spazio API 'SDEL' failed: CompCode=2 ReasonCode=1000002")) {
						logger.info("Automatic retry due to Spazio API ''SDEL'' failed: CompCode=2 ReasonCode=1000002 (Semaphore with Handle=1 was not found inside connection context)]");
						logger.debug(ex);
						fileInfo = receiver.receive(recv_param, recv_options, bOut, extFileAttrList);
						logger.debug("Retry ended successfully");
					} else {
						throw ex;
					}
				}
				// A null result means nothing was taken from the queue. The method returns null
				// without building a flow context or sending any event.
				if (fileInfo == null) {
					return null;
				}

			} catch (JMSException ex) {
				// The failure event needs a numeric reason code, which only an SpApiException link
				// supplies. The event is not mandatory, so a RuntimeException from it is only
				// logged and the original exception still propagates.
				if (ex.getLinkedException() instanceof SpApiException) {

					Integer reasonCode = ((SpApiException) ex.getLinkedException()).getReason();
					sendOSEventNotificationReceiveFail(elaborationCode, "2", reasonCode.toString(), recv_param,
							recv_options, false, eventCompositDestination, govEventAttrMap);

				}

				throw ex;
			}

		} else {
			try {
				// File mode: the file is written under the output path, named either by the caller
				// or by the first queued entry.
				String tmpOutputFileName = recv_options.getOutputFileName();
				boolean nameFromFileInfo = false;
				// With no caller-supplied name, the queue is listed first so a name can be taken
				// from the entry that will be received.
				if (tmpOutputFileName == null || tmpOutputFileName.isEmpty()) {
					nameFromFileInfo = true;
					SpazioList sl = new SpazioList(mftHost, mftPort, mftUser, mftPassword, true);

					List<SpazioFileInfo> lista = sl.list(recv_param, recv_options);
					// An empty or null listing returns null before any receive is attempted.
					if (lista == null || lista.size() == 0) {
						return null;
					}
					SpazioFileInfo firstFileInfo = lista.get(0);
					tmpOutputFileName = firstFileInfo.getDestinationFileName();
					// Falls back to the internal number when the entry has no destination name.
					// For example, an entry with a blank destination name is saved as a file named
					// after its internal number.
					if (tmpOutputFileName == null || tmpOutputFileName.isEmpty()) {
						tmpOutputFileName = firstFileInfo.getInternalNum();
					}
					// Pins the receive to the listed entry, so the file saved under this name is
					// the one received. This changes the caller's recv_param.
					recv_param.setInternalNumber(firstFileInfo.getInternalNum());
				}

				File fileName = new File(recv_options.getOutputPath(), tmpOutputFileName);
				// A name taken from queue metadata is checked, so that for example '../x' cannot
				// land outside the output path. A caller-supplied name is not checked.
				if (nameFromFileInfo
						&& !isInsideFolder(new File(recv_options.getOutputPath(), "."), fileName)) {
					throw new Exception("Destination file name '" + tmpOutputFileName
							+ "' resolves outside of the output path");
				}
				// The absolute path is both the receive target and the name recorded on the
				// returned file.
				String completeFileName = fileName.getAbsolutePath();
				try {
					fileInfo = receiver.receive(recv_param, recv_options, completeFileName, extFileAttrList);
				} catch (MessageEOFException ex) {
					if (ex.getMessage().contains(
							"Spazio API 'SDEL' failed: CompCode=2 ReasonCode=1000002")) {
						logger.info("Automatic retry due to Spazio API ''SDEL'' failed: CompCode=2 ReasonCode=1000002 (Semaphore with Handle=1 was not found inside connection context)]");
						logger.debug(ex);
						fileInfo = receiver.receive(recv_param, recv_options, completeFileName, extFileAttrList);
						logger.debug("Retry ended successfully");
					} else {
						throw ex;
					}
				}
				if (fileInfo == null) {
					return null;
				}

				// File mode builds the SpazioQueueFile here, so the later null check skips the
				// stream-based constructor.
				spazioFile = new SpazioQueueFile(fileInfo);
				spazioFile.setOutputCompleteFilename(completeFileName);

			} catch (JMSException ex) {
				// Same failure-event handling as in stream mode, then the exception is rethrown.
				if (ex.getLinkedException() instanceof SpApiException) {

					Integer reasonCode = ((SpApiException) ex.getLinkedException()).getReason();
					sendOSEventNotificationReceiveFail(elaborationCode, "2", reasonCode.toString(), recv_param,
							recv_options, false, eventCompositDestination, govEventAttrMap);

				}

				throw ex;
			}

		}

		// The key comes from the received file info and is shared by the stored flow context and
		// the success event.
		String flowCorrelationKey = utils.createFlowCorrelationKey(fileInfo);

		// Only stream mode arrives here with no file yet. bOut holds the buffered content, or is
		// the caller's stream.
		if (spazioFile == null) {
			spazioFile = new SpazioQueueFile(fileInfo, bOut);
			logger.info("Received file " + spazioFile.getFileInfo().getOriginalFileName() + " from " + mftHost + ':'
					+ mftPort);
		}

		// The initial flow context must be set before the event, because the event method rebuilds
		// its SpazioStorage from spazioFile.getFlowContext().
		SpazioStorage flowStatus = new SpazioStorage();
		flowStatus.setAllProperties(recv_param, spazioFile, flowCorrelationKey);
		spazioFile.setFlowContext(flowStatus.serialize());

		// The success event is mandatory. A RuntimeException from it propagates and the file is
		// not returned, even though it was already received.
		SpazioStorage newFlowStatus = sendOSEventNotificationReceiveOK(elaborationCode, recv_param, spazioFile, true,
				flowCorrelationKey, spazioFile.getFileInfo().getHopLevel(), eventCompositDestination, govEventAttrMap);

		// A null result means no governance host is set, so the context from above stays.
		// Otherwise the storage object is serialized again after the event call, so whatever it
		// holds then reaches the caller.
		if (newFlowStatus != null) {
			spazioFile.setFlowContext(newFlowStatus.serialize());
		}

		return spazioFile;
	}

	/**
	 * upload on spazio without storage status
	 *
	 * @param parameters       spazio params
	 * @param spazioSelectorMap property map to be send to spazio
	 * @param payload          parameters
	 * @throws Exception exception
	 */
	public void sendFile(SpazioSenderParameters parameters, Map<String, Object> spazioSelectorMap, InputStream payload,
			String flowContext, String eventCompositDestination
	) throws Exception {
        // Overloads without an elaboration code use the send code, and a missing destination or
        // attribute map becomes null. All reach the seven-argument sendFile.
        sendFile(parameters, GBI_FILE_SEND_ELABCODE, spazioSelectorMap, payload, flowContext, eventCompositDestination, null);
	}

    /**
     * Upload on spazio without storage status
     *
     * @param parameters          spazio params
     * @param elaborationCode  spazio elaboration code. May be one between:
     *                         9781: for spazio to gbi
     *                         9782: for gbi to spazio
     * @param spazioSelectorMap property map to be send to spazio
     * @param payload           payload parameters
     * @throws Exception exception
     */
    public void sendFile(SpazioSenderParameters parameters, String elaborationCode, Map<String, Object> spazioSelectorMap, InputStream payload,
                         String flowContext, String eventCompositDestination
    ) throws Exception {
        sendFile(parameters, elaborationCode, spazioSelectorMap, payload, flowContext, eventCompositDestination, null);
    }

	/**
	 * upload on spazio without storage status
	 *
	 * @param parameters       spazio params
	 * @param spazioSelectorMap property map to be send to spazio
	 * @param payload          payload parameters
	 * @throws Exception exception
	 */
	public void sendFile(SpazioSenderParameters parameters, Map<String, Object> spazioSelectorMap, InputStream payload,
			String flowContext
	) throws Exception {
        sendFile(parameters, GBI_FILE_SEND_ELABCODE, spazioSelectorMap, payload, flowContext, null, null);
	}

    /**
     * Upload on spazio without storage status
     *
     * @param parameters  spazio params
     * @param elaborationCode  spazio elaboration code. May be one between:
     *                         9781: for spazio to gbi
     *                         9782: for gbi to spazio
     * @param spazioSelectorMap property map to be send to spazio
     * @param payload           payload parameters
     * @throws Exception exception
     */
    public void sendFile(SpazioSenderParameters parameters, String elaborationCode, Map<String, Object> spazioSelectorMap, InputStream payload,
    					 String flowContext
    ) throws Exception {
        sendFile(parameters, elaborationCode, spazioSelectorMap, payload, flowContext, null, null);
    }

	/**
	 * upload su spazio senza storage status
	 *
	 * @param parameters       spazio parameters
	 * @param spazioSelectorMap property map to be send to spazio
	 * @param payload          payload parameters
	 * @throws Exception exception
	 */
	public void sendFile(SpazioSenderParameters parameters, Map<String, Object> spazioSelectorMap, InputStream payload,
			String flowContext, String eventCompositDestination, Map<String, String> govEventAttrMap
	) throws Exception {
        sendFile(parameters, GBI_FILE_SEND_ELABCODE, spazioSelectorMap, payload, flowContext, eventCompositDestination, govEventAttrMap);
	}

    /**
     * Upload on spazio without storage status
     *
     * @param parameters          spazio parameters
     * @param elaborationCode  spazio elaboration code. May be one between:
     *                         9781: for spazio to gbi
     *                         9782: for gbi to spazio
     * @param spazioSelectorMap property map to be send to spazio
     * @param payload          payload parameters
     * @throws Exception exception
     */
	public void sendFile(SpazioSenderParameters parameters, String elaborationCode, Map<String, Object> spazioSelectorMap, InputStream payload,
						 String flowContext, String eventCompositDestination, Map<String, String> govEventAttrMap
	) throws Exception {
		// Sizes the payload for the events, may derive a fixed record length, sends, then reports
		// pass or fail. The size only feeds the event. A JMSException from the send produces a
		// fail event and is rethrown; other exceptions propagate with no event.
		long fileSizeBytes=0;

		// Wrapping adds mark and reset for the record-length probe. The wrapped stream, not the
		// raw payload, is what gets sent.
		BufferedInputStream payloadBufferedInputStream= new BufferedInputStream(payload);

		// With a path set, the size and record length come from the file on disk rather than from
		// the stream.
		if (parameters.getInputFileNameAndPath() != null) {
			File file = new File(parameters.getInputFileNameAndPath());
			fileSizeBytes = file.length();
			// Detection runs only for FIXED_REC modality with no length set yet, and the reader is
			// closed afterwards. getLocalModality() must be non-null here.
			if (parameters.getFixRecLen() <= 0 && parameters.getLocalModality().equals("FIXED_REC")) {
				parameters.setFixRecLen(getFixedRecordLength(new FileReader(file), parameters.getEorType(), true));
			}
		} else {
			if (payloadBufferedInputStream != null) {
				fileSizeBytes=payloadBufferedInputStream.available(); // payload.available() returns 2147483647, which could be the default value for Integer max value; so when the content is huge, this method do not return always the correct size
				// Only a FileInputStream payload can give its real size through its channel. Any
				// other stream keeps the available() figure.
				if(fileSizeBytes==Integer.MAX_VALUE && payload instanceof FileInputStream) {
					fileSizeBytes=((FileInputStream)payload).getChannel().size();
				}
				// check for FIXED REC-LEN
				if (parameters.getFixRecLen() <= 0 && parameters.getLocalModality().equals("FIXED_REC")) {
					if (!payloadBufferedInputStream.markSupported()) {
						throw new Exception("mark not supported ");
					}
					// The mark limit of 1000000 exceeds the 32768-character scan, so reset returns
					// the stream to its start and the sent content is unchanged.
					payloadBufferedInputStream.mark(1000000);
					// Passing false keeps the stream open, since it is sent afterwards.
					parameters.setFixRecLen(getFixedRecordLength(payloadBufferedInputStream, parameters.getEorType(), false));
					payloadBufferedInputStream.reset();
				}

			}
		}

		SpazioStorage ss = null;

		try {
			ss = sendFile(payloadBufferedInputStream, spazioSelectorMap, parameters, flowContext);
		} catch (JMSException ex) {
			// There is no storage from a failed send, so a fresh UUID serves as the key unless
			// flowContext supplies one. The hop is raised on a copy of the context, as a
			// successful send would record it.
			String UUIDCandidate = UUID.randomUUID().toString();
			SpazioStorage ssException = new SpazioStorage(flowContext);
			ssException.incrementHopNumber();
			String realFlowID = getFlowCorrelationKey(UUIDCandidate, flowContext);
			// -1 marks a failure with no SpApiException link.
			Integer reasonCode=-1;
			if (ex.getLinkedException() instanceof SpApiException) {

				reasonCode = ((SpApiException) ex.getLinkedException()).getReason();
			}

			sendOSEventNotificationSend(elaborationCode,"2",reasonCode.toString(), parameters, realFlowID, "out.process.end.fail",
					fileSizeBytes, ssException, eventCompositDestination, govEventAttrMap);
			throw ex;
		}

		// On success the event carries completion and reason codes "0" and the storage returned by
		// the send.
		String mapValue_status = "out.process.end.pass";
		String UUIDCandidate = ss.getFlowCorrelationKey();
		// With a flowContext, the key is read from it again. Without one, the key built during the
		// send is passed through getFlowCorrelationKey.
		String realFlowCorrelationKey = getFlowCorrelationKey(UUIDCandidate, flowContext);


		sendOSEventNotificationSend(elaborationCode,"0","0", parameters, realFlowCorrelationKey, mapValue_status,
				fileSizeBytes, ss, eventCompositDestination, govEventAttrMap);
	}

	/**
	 * upload on spazio without storage status
	 *
	 * @param parameters       spazio params
	 * @param spazioSelectorMap property map to be send to spazio
	 * @param payload          payload parameters
	 * @throws Exception exception
	 */
	public void sendFile(SpazioSenderParameters parameters, Map<String, Object> spazioSelectorMap, InputStream payload,
			String flowContext, Map<String, String> govEventAttrMap
	) throws Exception {
		sendFile(parameters, GBI_FILE_SEND_ELABCODE, spazioSelectorMap, payload, flowContext, null, govEventAttrMap);
	}

	/**
	 * upload on spazio without storage status
	 *
	 * @param parameters           spazio params
	 * @param elaborationCode  spazio elaboration code. May be one between:
	 *                         9781: for spazio to gbi
	 *                         9782: for gbi to spazio
	 * @param spazioSelectorMap property map to be send to spazio
	 * @param payload          payload parameters
	 * @throws Exception exception
	 */
	public void sendFile(SpazioSenderParameters parameters, String elaborationCode, Map<String, Object> spazioSelectorMap, InputStream payload,
						 String flowContext, Map<String, String> govEventAttrMap
	) throws Exception {
		sendFile(parameters, elaborationCode, spazioSelectorMap, payload, flowContext, null, govEventAttrMap);
	}

    /**
     * Builds one SEND event from the sender parameters, the flow storage and the given status,
     * then posts it through GBIOSNotification. Unlike the receive events, a RuntimeException from
     * posting is not caught here.
     */
    private void sendOSEventNotificationSend(String elaborationCode, String completionCode, String reasonCode,
											 SpazioSenderParameters senderParameters, String flowID,
											 String mapValue_status, long fileSizeBytes, SpazioStorage flowStatus,
											 String eventCompositDestination, Map<String, String> govEventAttrMap) {
        if (govHost == null || govHost.isEmpty()) {
            return;
        }
        String destinationendpoint= senderParameters.getQueueName();
        String destinationRepository=senderParameters.getQueueManagerName();

        IntOsEventObject config = new OsEventObject();
        // The status goes in first, so a caller attribute with the same key overrides it.
        Map<String, String> customMetadata = new java.util.HashMap<String, String>();
        customMetadata.put("ebi.status.code", mapValue_status);
        if (govEventAttrMap != null) {
            customMetadata.putAll(govEventAttrMap);
        }
        config.setCustomMetadata(customMetadata);
        config.setOperationModality("SEND");
        config.setDestinationEndPointType(6);
        // BINARY modality, in any case, maps to ccsid 32; any other modality maps to 0.
        int ccsid = senderParameters.getLocalModality().equalsIgnoreCase("BINARY") ? 32 : 0;
        config.setCcsid(ccsid);
        config.setCompletionCode(completionCode);

        config.setSourceFileName(flowStatus.getOriginalFilename());
        // The literal text "null" is sent when the storage has no original file name.
        if (config.getSourceFileName() == null) {
            config.setSourceFileName("null");
        }
        config.setCorrId(senderParameters.getCorrID());
        config.setFlowCorrelationKey(flowID);
        config.setElabCode(elaborationCode);
        config.setFileSize(fileSizeBytes);
        // Start, end and put times each read the clock separately, so they may differ by a few
        // milliseconds.
        config.setStartDate(new java.sql.Date(new java.util.Date().getTime()));
        config.setStartTime(new java.sql.Time(new java.util.Date().getTime()));
        config.setEndDate(new java.sql.Date(new java.util.Date().getTime()));
        config.setEndTime(new java.sql.Time(new java.util.Date().getTime()));


        config.setOriginalPutDate(new java.sql.Date(new java.util.Date().getTime()));
        // Both time zone fields hold the JVM default zone offset in SimpleDateFormat 'Z' form, for
        // example +0100.
        config.setLocalTimeZone(new SimpleDateFormat("Z").format(config.getStartDate()));

        config.setOriginalPutTime(new java.sql.Time(new java.util.Date().getTime()));
        config.setOriginalTimeZone(new SimpleDateFormat("Z").format(config.getStartDate()));
        config.setReasonCode(reasonCode);
        config.setDestinationEndPoint(destinationendpoint);

        // Hop level comes from the storage, which the send path has already incremented.
        config.setHopLevel(flowStatus.getHopNumber());

        // The session identifier is the absolute value of the low 32 bits of the current time in
        // milliseconds.
        Long millisec = new java.util.Date().getTime();

        config.setSessionIdentifier(Math.abs(millisec.intValue()));


        config.setDestinationRepository(destinationRepository);
        config.setSourceEndPoint("");
        config.setSourceRepository("");

        if (senderParameters.getDestinationFilename() != null)
            config.setDestinationFileName(senderParameters.getDestinationFilename());
        else
            config.setDestinationFileName("");

        config.setFileDescription(senderParameters.getDescription());
        if (mftUser != null) {
            config.setUserIdentifier(mftUser);
        } else {
            config.setUserIdentifier("");
        }
        config.setSender(senderParameters.getSender());

        GBIOSNotification notification = new GBIOSNotification(logger, govHost, govPort);
        notification.sendEventNotification(config, flowStatus, eventCompositDestination);


        logger.info("Sent OS Event notification ");


    }


    /**
     * Sends the stream, or the file at the configured path, with selector properties carrying the
     * flow correlation key, destination name and hop level. It returns the updated storage for the
     * events. A null spazioStorageSerialized starts a new flow with a fresh key; otherwise the key
     * from the serialized context is reused.
     */
    private SpazioStorage sendFile(InputStream dataToSend, Map<String, Object> spazioSelectorMap,
			SpazioSenderParameters parameters, String spazioStorageSerialized) throws Exception {
		SpazioSender spazio = new SpazioSender(mftHost, mftPort, mftUser, mftPassword, true);

		if (logger.isDebugEnabled()) {
			logger.debug("Spazio Parameter:\n" + "QueueManager=" + parameters.getQueueManagerName() + "\n" + "Queue="
					+ parameters.getQueueName() + "\n" + "Description=" + parameters.getDescription() + "\n"
					+ "DestinationFilename=" + parameters.getDestinationFilename() + "\n" + "FilePath="
					+ parameters.getFilePath() + "\n" + "Sender=" + parameters.getSender() + "\n" + "UserClass="
					+ parameters.getUserClass() + "\n" + "CorrID=" + parameters.getCorrID());
			logger.debug("spazioSelectorMap:" + spazioSelectorMap);

		}

		// attach selectors to allow later identification of flow... choose between
		// original correlation key (if available) or internally defined one (if this is
		// the first step in gbi process)

		IntSp2FlowCorrelationKey flowCorrelationKey = null;

		// Built even when the context is null, so both branches work on the same storage object.
		SpazioStorage storage = new SpazioStorage(spazioStorageSerialized);

		if (spazioStorageSerialized != null) {
			// check the correlation id from spazio storage
			flowCorrelationKey = OsEventSp2Helper.getSingleton()
					.buildSp2FlowCorrelatorObject(storage.getFlowCorrelationKey());
		} else {
			// With no context, getFlowCorrelationKey builds the key string from the UUID alone.
			// That same string goes into the storage so that later steps reuse it.
			String flowCorrelationKeyString = getFlowCorrelationKey(UUID.randomUUID().toString(),
					spazioStorageSerialized);
			flowCorrelationKey = OsEventSp2Helper.getSingleton()
					.buildSp2FlowCorrelatorObject(flowCorrelationKeyString);

			storage.setFlowCorrelationKey(flowCorrelationKeyString);

		}

		// create selector
		SpazioFileInternalSelectorObj spazioFileInternalSelectorObj = new SpazioFileInternalSelectorObj(
				flowCorrelationKey, parameters.getDestinationFilename());

		logger.debug("spazioFileInternalSelectorObj " + spazioFileInternalSelectorObj.toString());

		// A null map is replaced by the selector object's map. A caller map is changed in place,
		// and internal selectors overwrite caller entries that have the same keys.
		if (spazioSelectorMap == null) {
			spazioSelectorMap = spazioFileInternalSelectorObj.getSpazioFileSelectorMap();
		} else {
			spazioSelectorMap.putAll(spazioFileInternalSelectorObj.getSpazioFileSelectorMap());
		}

		// update properties

		storage.incrementHopNumber();
		// The hop number is raised before sending, so the selector and the returned storage carry
		// the same value. For example, a context at hop 1 sends hop 2.
		int hopLevel = storage.getHopNumber();

		spazioSelectorMap.put(SpazioFileInternalSelectorObj.JMS_EVVADOR_SPMDESC_PUT_APPL_TYPE, hopLevel);

		// When reading from disk, the sender is given the input file path and dataToSend is not
		// used.
		if (parameters.isReadFromDisk()) {
			spazio.send(parameters, spazioSelectorMap, parameters.getInputFileNameAndPath());
		} else {
			spazio.send(parameters, spazioSelectorMap, dataToSend);
		}

		return storage;

	}

	/**
	 * A non-null context always wins: its stored key is returned and candidateUUID is ignored.
	 * Otherwise the candidate becomes a correlation key object and is turned back into its string
	 * form.
	 */
	private String getFlowCorrelationKey(String candidateUUID, String spazioStorageSerialized) {

		if (spazioStorageSerialized != null) {
			SpazioStorage storage = new SpazioStorage(spazioStorageSerialized);
			return storage.getFlowCorrelationKey();
		}

		IntSp2FlowCorrelationKey flowCorrelationKey = OsEventSp2Helper.getSingleton()
				.buildSp2FlowCorrelatorObject(candidateUUID);

		logger.debug("flowCorrelationKey " + flowCorrelationKey.toString());

		return OsEventSp2Helper.getSingleton().buildFlowCorrelationKeyString(flowCorrelationKey);

	}

    /**
     * Builds a RECEIVE success event from the received file and posts it with a storage rebuilt
     * from the file's flow context, which it returns. With notificationIsMandatory false, a
     * RuntimeException is only logged. receiveParameters is not read.
     */
    private SpazioStorage sendOSEventNotificationReceiveOK(String elaborationCode, SpazioReceiverParameters receiveParameters,
														   SpazioQueueFile spazioFile, boolean notificationIsMandatory,
														   String flowCorrelationKey, int hopLevel,
														   String eventCompositDestination,
														   Map<String, String> govEventAttrMap) {
        if (govHost == null || govHost.isEmpty()) {
            return null;
        }
        IntOsEventObject notificationParam = new OsEventObject();
        notificationParam.setCustomMetadata(govEventAttrMap);

        notificationParam.setFlowCorrelationKey(flowCorrelationKey);
        notificationParam.setCorrId(spazioFile.getFileInfo().getCorrelationID());

        notificationParam.setSourceFileName(spazioFile.getFileInfo().getOriginalFileName());
        notificationParam.setFileSize(spazioFile.getFileInfo().getFileSize());

        notificationParam.setOperationModality("RECEIVE");
        notificationParam.setElabCode(elaborationCode);
        notificationParam.setDestinationEndPointType(6);
        // A data type of Binary, compared ignoring case, maps to ccsid 32; any other maps to 0.
        int ccsid = spazioFile.getGbiFileDataType().equalsIgnoreCase("Binary") ? 32 : 0;
        notificationParam.setCcsid(ccsid);
        notificationParam.setCompletionCode("0");
        notificationParam.setStartDate(new java.sql.Date(new java.util.Date().getTime()));
        notificationParam.setStartTime(new java.sql.Time(new java.util.Date().getTime()));
        notificationParam.setEndDate(new java.sql.Date(new java.util.Date().getTime()));
        notificationParam.setEndTime(new java.sql.Time(new java.util.Date().getTime()));

        notificationParam.setDestinationEndPoint("");

        notificationParam.setOriginalPutDate(new java.sql.Date(new java.util.Date().getTime()));
        Long millisec = new java.util.Date().getTime();

        notificationParam.setSessionIdentifier(Math.abs(millisec.intValue()));

        notificationParam.setReasonCode("0");

        notificationParam.setHopLevel(hopLevel);


        notificationParam.setOriginalPutTime(new java.sql.Time(new java.util.Date().getTime()));


        // This replaces the original file name set above, so the event's source file name is the
        // internal number.
        notificationParam.setSourceFileName(spazioFile.getGbiFileIntnum());
        notificationParam.setSourceRepository(spazioFile.getGbiFileQmgr());
        notificationParam.setSourceEndPoint(spazioFile.getGbiFileQueue());
        notificationParam.setDestinationRepository("");

        if (spazioFile.getGbiFileDestFileName() != null) {
            notificationParam.setDestinationFileName(spazioFile.getGbiFileDestFileName());
        } else {
            notificationParam.setDestinationFileName("");
        }
        notificationParam.setOriginalTimeZone(new SimpleDateFormat("Z").format(notificationParam.getStartDate()));
        notificationParam.setLocalTimeZone(new SimpleDateFormat("Z").format(notificationParam.getStartDate()));

        notificationParam.setSender(spazioFile.getGbiFileSender());

        if (mftUser != null) {
            notificationParam.setUserIdentifier(mftUser);
        } else {
            notificationParam.setUserIdentifier("");
        }

        notificationParam.setFileDescription(spazioFile.getGbiFileDescription());


        // Rebuilt from the flow context set in receiveFile, and returned so the caller can store
        // its serialized form again.
        SpazioStorage flowStatus = new SpazioStorage(spazioFile.getFlowContext());

        try {
            GBIOSNotification notification = new GBIOSNotification(logger, govHost, govPort);
            notification.sendEventNotification(notificationParam, flowStatus, eventCompositDestination);


            logger.info("Sent OS Event notification");
        } catch (RuntimeException e) {
            if (notificationIsMandatory == true) {
                logger.info("Eccezione durante la notica ad orchestration ");
                throw e;
            }
            logger.error("Error on governance notification:" + "notification IS NOT mandatory i'm going to continue", e);
        }
        return flowStatus;

    }

    /**
     * Builds a RECEIVE failure event when no file info exists. It uses a fresh random correlation
     * key, hop level 1, empty file fields and queue names taken from the receive parameters.
     * receiveFile ignores the returned storage.
     */
    private SpazioStorage sendOSEventNotificationReceiveFail(String elaborationCode,
															 String completionCode, String reasonCode,
															 SpazioReceiverParameters receiveParameters,
															 SpazioReceiverOptions receiveOptions,
															 boolean notificationIsMandatory,
															 String eventCompositDestination,
															 Map<String, String> govEventAttrMap) {
        if (govHost == null || govHost.isEmpty()) {
            return null;
        }
        IntOsEventObject notificationParam = new OsEventObject();
        notificationParam.setCustomMetadata(govEventAttrMap);

        IntSp2FlowCorrelationKey flowCorrelationKey = OsEventSp2Helper.getSingleton()
                .buildSp2FlowCorrelatorObject(UUID.randomUUID().toString());


        logger.debug("flowCorrelationKey " + flowCorrelationKey.toString());

        String realFlowCorrKey = OsEventSp2Helper.getSingleton().buildFlowCorrelationKeyString(flowCorrelationKey);

        notificationParam.setFlowCorrelationKey(realFlowCorrKey);

        notificationParam.setCorrId(receiveParameters.getCorrID());

        notificationParam.setSourceFileName("");
        notificationParam.setFileSize(0L);

        notificationParam.setOperationModality("RECEIVE");
        notificationParam.setElabCode(elaborationCode);
        notificationParam.setDestinationEndPointType(6);
        notificationParam.setCcsid(0);
        notificationParam.setCompletionCode("0");
        notificationParam.setStartDate(new java.sql.Date(new java.util.Date().getTime()));
        notificationParam.setStartTime(new java.sql.Time(new java.util.Date().getTime()));
        notificationParam.setEndDate(new java.sql.Date(new java.util.Date().getTime()));
        notificationParam.setEndTime(new java.sql.Time(new java.util.Date().getTime()));

        notificationParam.setDestinationEndPoint("");

        notificationParam.setOriginalPutDate(new java.sql.Date(new java.util.Date().getTime()));
        Long millisec = new java.util.Date().getTime();

        notificationParam.setSessionIdentifier(Math.abs(millisec.intValue()));

        // The caller's codes replace the "0" completion code set above.
        notificationParam.setCompletionCode(completionCode);
        notificationParam.setReasonCode(reasonCode);

        notificationParam.setHopLevel(1);


        notificationParam.setOriginalPutTime(new java.sql.Time(new java.util.Date().getTime()));


        notificationParam.setSourceFileName("");
        notificationParam.setSourceRepository(receiveParameters.getQueueManagerName());
        notificationParam.setSourceEndPoint(receiveParameters.getQueueName());
        notificationParam.setDestinationRepository("");

        if (receiveOptions.getOutputFileName() != null) {
            notificationParam.setDestinationFileName(receiveOptions.getOutputFileName());
        } else {
            notificationParam.setDestinationFileName("");
        }
        notificationParam.setOriginalTimeZone(new SimpleDateFormat("Z").format(notificationParam.getStartDate()));
        notificationParam.setLocalTimeZone(new SimpleDateFormat("Z").format(notificationParam.getStartDate()));

        notificationParam.setSender(receiveParameters.getSender());

        if (mftUser != null) {
            notificationParam.setUserIdentifier(mftUser);
        } else {
            notificationParam.setUserIdentifier("");
        }

        notificationParam.setFileDescription("");


        // An empty storage, since a failed receive has no flow context.
        SpazioStorage flowStatus = new SpazioStorage();

        try {
            GBIOSNotification notification = new GBIOSNotification(logger, govHost, govPort);
            notification.sendEventNotification(notificationParam, flowStatus, eventCompositDestination);


            logger.info("Sent OS Event notification");
        } catch (RuntimeException e) {
            if (notificationIsMandatory == true) {
                logger.info("Eccezione durante la notica ad orchestration ");
                throw e;
            }
            logger.error("Error on governance notification:" + "notification IS NOT mandatory i'm going to continue", e);
        }
        return flowStatus;

    }


    /**
     * Posts the event with no composite destination.
     */
    public String sendEventNotification(IntOsEventObject param, String flowContext) {
        return sendEventNotification(param, flowContext, null);
    }


    /**
     * Posts a caller-built event directly to the governance broker and returns the updated flow
     * context for the next step. Unlike the private event methods, it does not check govHost.
     */
    public String sendEventNotification( IntOsEventObject param, String flowContext,
                                         String eventCompositDestination ) {
        if (logger.isDebugEnabled()) {
            logger.debug("sendEventNotification. IntOsEventObject values\n"
                    + param.toString()
            );
        }

        SpazioStorage storage= new SpazioStorage(flowContext);
        // An empty or missing key in the event becomes a random UUID. getFlowCorrelationKey still
        // prefers the key stored in flowContext whenever flowContext is non-null, so a context
        // holding key K overrides an event key J.
        String flowCorrelationKey = (param.getFlowCorrelationKey()==null || param.getFlowCorrelationKey().isEmpty() ) ? UUID.randomUUID().toString() : param.getFlowCorrelationKey();

        flowCorrelationKey=getFlowCorrelationKey(flowCorrelationKey, flowContext);

        //Extract headers and set hoplevel
        // Each call raises the hop count by one over the count in flowContext.
        int hopNumber = storage.incrementHopNumber();
        param.setHopLevel(hopNumber);


        // OVERRIDE FLOWCORRELATIONKEY FROM SERIALIZED FLOWCONTEXT

        String flowId = flowCorrelationKey;
        // Falls back to the storage's own key if the lookup gave null.
        if (flowId == null) {
            flowId = storage.getFlowCorrelationKey();

        }
        param.setFlowCorrelationKey(flowId);

        // Writing the key back keeps the returned context and the event in agreement.
        storage.setFlowCorrelationKey(flowId);

        String governanceAddress = "tcp://" + govHost + ":" + govPort;

        // When system property gbi.test equals true in any case, events go to an in-JVM
        // non-persistent broker instead.
        if (System.getProperty("gbi.test") != null && (System.getProperty("gbi.test").toLowerCase().equals("true"))) {
            //TEST
            governanceAddress = "vm://localhost?broker.persistent=false&broker.useJmx=false";
            logger.warn("testEnvironment,governaceAddress=" + governanceAddress);
        }

        logger.info("sendOsNotification to " + governanceAddress);


        OsEventNotification.sendOsNotification(governanceAddress, param, eventCompositDestination);
        logger.debug("OsNotification sent ");

        // The caller passes this string as flowContext to the next send or event, so the hop count
        // and key carry on.
        return storage.serialize();

    }

    /**
     * Compares canonical paths, which resolve '.' and '..' segments, and requires the base plus a
     * trailing separator as a prefix. For base /out and name ../etc/x, the file resolves to /etc/x
     * and fails. /out2/x also fails because the prefix is '/out/', and a name resolving to the
     * base itself fails too.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Returns the length of the first record including its end-of-record characters, or 0 when
     * none is found within the scan limit. Type 0 searches for LF or CR by platform, type 4
     * searches for CR and adds 2, type 2 searches for LF and adds 1, and any other type throws.
     */
    private static int getFixedRecordLength(java.io.Reader content,
                                            int eorType,
                                            boolean isCloseReader) throws Exception {

        int fixRecLen = 0;

        int asciiCRKey = 13;
        int asciiLFKey = 10;
        int firstEndOfRecord = 0;
        int eorLen = 0;
        if (eorType == 0) {
            if (isUnix) {
                firstEndOfRecord = asciiLFKey;
                eorLen = 1;
            } else {
                firstEndOfRecord = asciiCRKey;
                eorLen = 2;
            }
        } else if (eorType == 4) {
            firstEndOfRecord = asciiCRKey;
            eorLen = 2;
        } else if (eorType == 2) {
            firstEndOfRecord = asciiLFKey;
            eorLen = 1;
        } else {
            // The reader is closed before throwing when the caller asked for closing, since the
            // finally below does not cover this branch.
            if (isCloseReader) content.close();
            throw new Exception("Unknown EORType parameter: '" + eorType + "'");
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(content);

            // Only the first match counts. For example, with type 2 and 'ABC\nDEF\n' the LF is at
            // index 3, giving 4. End of input returns -1, which never matches, so the loop keeps
            // reading until the limit.
            for (int i = 0; i < BYTES_TO_READ_TO_CHECK_IF_THE_FILE_HAS_EOR; i++) {
                int value = br.read();
                if (value == firstEndOfRecord) {
                    fixRecLen = i + eorLen;
                    if (logger.isDebugEnabled()) {
                        logger.debug("Found fix record len (with EOR): " + fixRecLen);
                    }
                    return fixRecLen;

                }

            }
        } finally {
            // Closing is left to the caller when isCloseReader is false.
            if (br != null) {
                if (isCloseReader) {
                    br.close();
                }
            }
        }
        return fixRecLen;
    }

    /**
     * Same search on raw bytes. For example, 'AB\r\n' with type 4 finds CR at index 2 and returns
     * 4. sendFile passes false here, so the stream stays open for reset and sending.
     */
    private static int getFixedRecordLength(InputStream content,
                                            int eorType,
                                            boolean isCloseReader) throws Exception {

        int fixRecLen = 0;

        int asciiCRKey = 13;
        int asciiLFKey = 10;
        int firstEndOfRecord = 0;
        int eorLen = 0;
        if (eorType == 0) {
            if (isUnix) {
                firstEndOfRecord = asciiLFKey;
                eorLen = 1;
            } else {
                firstEndOfRecord = asciiCRKey;
                eorLen = 2;
            }
        } else if (eorType == 4) {
            firstEndOfRecord = asciiCRKey;
            eorLen = 2;
        } else if (eorType == 2) {
            firstEndOfRecord = asciiLFKey;
            eorLen = 1;
        } else {
            // Unlike the Reader version, the stream is not closed on an unknown type.
            throw new Exception("Unknown EORType parameter: '" + eorType + "'");
        }

        try {

            for (int i = 0; i < BYTES_TO_READ_TO_CHECK_IF_THE_FILE_HAS_EOR; i++) {
                int value = content.read();
                if (value == firstEndOfRecord) {
                    fixRecLen = i + eorLen;
                    if (logger.isDebugEnabled()) {
                        logger.debug("Found fix record len (with EOR): " + fixRecLen);
                    }
                    return fixRecLen;

                }

            }
        } finally {
            if (content != null) {
                if (isCloseReader) {
                    content.close();
                }
            }
        }
        return fixRecLen;
    }


}
