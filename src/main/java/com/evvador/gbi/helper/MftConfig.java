/*
 * Abstract holder of public connection and queue settings; GBIOSEventNotificationParameters.create
 * copies its governance host, port, queue manager and queue.
 */
package com.evvador.gbi.helper;

abstract class MftConfig {
	public String govHost;
	public Long govPort;
	public String mftHost;
	public Long mftPort;
	public Boolean useRMI;
	public String mftUser;
	public String mftPass;
	public String spazioQueueManager;
	public String spazioQueue;
	public String userClass;
}
