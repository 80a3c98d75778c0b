/*
 * Carries the values for one operating-system event notification as public mutable fields, plus a
 * string map of extra custom values. Both create factories fill only the governance host and port,
 * the queue manager and the queue. Callers set every other field directly before use.
 */
package com.evvador.gbi.helper;

import java.util.HashMap;

class GBIOSEventNotificationParameters {
	public int destinationEndpointType;
	public String humanReadableCompletionCode;
	public int ccsid;
	public String fileName;
	public String opModality;
	public String elabCode;
	/**
	 * SPAZIO Governance Attributes
	 */

	public String govHost;
	public String govPort;
	public String correlationId;
	public String flowId;
	public String queueManager;
	public String queue;
	public String originalFilename;
	public Long originalFileSize;
	public String mapValue_status;
	public String mapValue_procNum;
	/**
	 * Extra key/value pairs added through addCustomValue; adding a key again replaces its earlier
	 * value.
	 */
	HashMap<String, String> customValues = new HashMap<String, String>();

	public void addCustomValue(String key, String value){
		customValues.put(key, value);
	}

	public Object getCustomValue(String key) {
		return customValues.get(key);
	}
	public static GBIOSEventNotificationParameters create(MftConfig mftConfig){

		GBIOSEventNotificationParameters config = new GBIOSEventNotificationParameters();

		config.govHost = mftConfig.govHost;
		// The Long port goes to String.valueOf(Object), so 1414 becomes "1414" and a null port
		// becomes the text "null".
		config.govPort = String.valueOf(mftConfig.govPort);
		config.queueManager = mftConfig.spazioQueueManager;
		config.queue = mftConfig.spazioQueue;

		return config;
	}
	public static GBIOSEventNotificationParameters create(String govHost, String govPort, String spazioQueueManager, String spazioQueue){

		GBIOSEventNotificationParameters config = new GBIOSEventNotificationParameters();
		config.govHost = govHost;
		config.govPort = govPort;
		config.queueManager = spazioQueueManager;
		config.queue = spazioQueue;

		return config;
	}

}
