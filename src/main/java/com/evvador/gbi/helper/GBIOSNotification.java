/*
 * Sends event notifications to a governance broker and holds helpers that turn notification
 * parameters into broker fields. sendEventNotification builds the broker address from the host and
 * port given at construction, or uses an in-VM address when the gbi.test system property is true.
 * setEndpointAndRepo writes the source and destination repository and endpoint into the param
 * object. assembleCustomMap adds status, process number and caller values to customMap, which
 * keeps its entries across calls.
 */
package com.evvador.gbi.helper;

import com.evvador.os.notification.OsEventNotification;
import com.evvador.os.notification.parameters.OsEventNotificationParameters;
import com.evvador.osevent.api.IntOsEventObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class GBIOSNotification {

	private OsEventNotificationParameters param;
	private Map<String, String> extolStatusMap = new HashMap<String, String>();
	private Map<String, String> customMap = new HashMap<String, String>();
	private Log logger = LogFactory.getLog(GBIOSNotification.class);
	private String govHost;
	private int govPort;

	public GBIOSNotification(Log logger, String govHost, int govPort) {
		this.govHost = govHost;
		this.govPort = govPort;
	}

	public void sendEventNotification(IntOsEventObject config, SpazioStorage storage, String eventCompositDestination) {
		try {
			String governanceAddress = "tcp://" + govHost + ":" + govPort;
			// Only the value true, in any letter case, switches to a non-persistent in-VM broker
			// without JMX.
			if( (System.getProperty("gbi.test") != null) && (System.getProperty("gbi.test").toLowerCase().equals("true")) ){
				governanceAddress = "vm://localhost?broker.persistent=false&broker.useJmx=false";
				logger.warn("testEnvironment,governaceAddress="+governanceAddress);
			}
			logger.info("sendOsNotification to "+governanceAddress);
			OsEventNotification.sendOsNotification(governanceAddress, config,
					eventCompositDestination);
			logger.info("OsNotification sent ");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Ignoring case, maps OK to "0", WARN to "1" and ERROR to "2". Any other text also gives "0",
	 * and a null argument throws NullPointerException.
	 */
	private String getSpazioCompletionCodeValue(String humanReadableCompletionCode) {
		String spazioCompletionCodeValue = "0";
		if (humanReadableCompletionCode.equalsIgnoreCase("OK")) {
			spazioCompletionCodeValue = "0";
		}
		if (humanReadableCompletionCode.equalsIgnoreCase("WARN")) {
			spazioCompletionCodeValue = "1";
		}
		if (humanReadableCompletionCode.equalsIgnoreCase("ERROR")) {
			spazioCompletionCodeValue = "2";
		}
		return spazioCompletionCodeValue;
	}

	private void setEndpointAndRepo(GBIOSEventNotificationParameters config, SpazioStorage props) {

		String archiveDirectory = "";
		String opModality = config.opModality;
		String queueManager = config.queueManager;
		String queue = config.queue;
		String ebiHostName = "";
		// If the local host name cannot be resolved, the name stays empty and is used as is below.
		try {
			ebiHostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
		}


		// On receive, a queue manager or queue that is missing from the parameters is taken from
		// the stored SourceRepository and SourceEndpoint values. A null opModality throws here.
		if (opModality.equalsIgnoreCase("RECEIVE") && props != null) {
			archiveDirectory = props.getProperty(SpazioStorage.ARCHIVE_DIR_KEY);
			// setting the sender of message
			if (queueManager == null)
				queueManager = props.getProperty(SpazioStorage.SOURCE_REPOSITORY_KEY);
			if (queue == null)
				queue = props.getProperty(SpazioStorage.SOURCE_ENDPOINT_KEY);
		}

		// The queue values name the sender on receive and the target on send. The other side falls
		// back to the local host name, with the fixed endpoints "EBIEndpoint" for the source and
		// "In Memory Stream" for the destination.
		if (queueManager != null && opModality.equalsIgnoreCase("RECEIVE")) {
			param.setSourceRepository(queueManager);
		} else {
			param.setSourceRepository(ebiHostName);
		}

		if (queue != null && opModality.equalsIgnoreCase("RECEIVE")) {
			param.setSourceEndPoint(queue);
		} else {
			param.setSourceEndPoint("EBIEndpoint");
		}

		if (queueManager != null && opModality.equalsIgnoreCase("SEND")) {
			param.setDestinationRepository(queueManager);
		} else {
			param.setDestinationRepository(ebiHostName);
		}

		if (queue != null && opModality.equalsIgnoreCase("SEND")) {
			param.setDestinationEndPoint(queue);
		} else {
			param.setDestinationEndPoint("In Memory Stream");
		}

	}

	// Some static strings to use as keys within the customMap
	private void assembleCustomMap(GBIOSEventNotificationParameters config) {

		String mapKey_status_code = "ebi.status.code";
		String mapKey_status_description = "ebi.status.description";
		String mapKey_procNum = "ebi.process.num";

		// set status in customMap
    	customMap.put(mapKey_status_code, config.mapValue_status);

		// set the procNum in custom map
		if (config.mapValue_procNum != null) {
			customMap.put(mapKey_procNum, config.mapValue_procNum);
		}

		// set any other values passed
		for (String key : config.customValues.keySet()) {
			customMap.put(key, config.customValues.get(key));
		}
	}



}
