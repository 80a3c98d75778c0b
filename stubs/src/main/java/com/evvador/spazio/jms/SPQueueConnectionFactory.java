/*
 * Stand-in for the MFT server's client library (see README, "Stand-ins"). Both transports reach
 * the folder store under system property spazio.home; host, port, user, password, buffering,
 * prefetch, record counts and semaphore locking are kept and change nothing.
 */
package com.evvador.spazio.jms;

import javax.jms.JMSException;

public class SPQueueConnectionFactory {

	private String queueManager;
	private int transportType;
	private String hostName;
	private int hostPort;
	private String username;
	private String password;
	private int codePage = -1;
	private int ccsid = -1;
	private boolean useSemaphoreLockingWhenBrowsing = true;
	private boolean inputBuffering;
	private int prefetchedRecordNumber;
	private int outputNumRecords;
	private int outputBufferSize;
	private boolean receiveModeBrowse;
	private boolean receiveBrowseIncludeConsulted;
	private boolean traceApi;

	public SPQueueConnection createQueueConnection() throws JMSException {
		return new SPQueueConnection(this);
	}

	/**
	 * The code page of the files sent: the code page, else the CCSID, when set; -1 when neither
	 * is.
	 */
	int getCodePage() {
		return codePage != -1 ? codePage : ccsid;
	}

	String getQueueManager() {
		return queueManager;
	}

	boolean isReceiveModeBrowse() {
		return receiveModeBrowse;
	}

	boolean isReceiveBrowseIncludeConsulted() {
		return receiveBrowseIncludeConsulted;
	}

	boolean isTraceApi() {
		return traceApi;
	}

	public void setQueueManager(String queueManager) {
		this.queueManager = queueManager;
	}

	public void setTransportType(int transportType) {
		this.transportType = transportType;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setHostPort(int hostPort) {
		this.hostPort = hostPort;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setCodePage(int codePage) {
		this.codePage = codePage;
	}

	public void setCCSID(int ccsid) {
		this.ccsid = ccsid;
	}

	public void setUseSemaphoreLockingWhenBrowsing(boolean useSemaphoreLockingWhenBrowsing) {
		this.useSemaphoreLockingWhenBrowsing = useSemaphoreLockingWhenBrowsing;
	}

	public boolean isUseSemaphoreLockingWhenBrowsing() {
		return useSemaphoreLockingWhenBrowsing;
	}

	public void setInputBuffering(boolean inputBuffering) {
		this.inputBuffering = inputBuffering;
	}

	public void setPrefetchedRecordNumber(int prefetchedRecordNumber) {
		this.prefetchedRecordNumber = prefetchedRecordNumber;
	}

	public void setOutputNumRecords(int outputNumRecords) {
		this.outputNumRecords = outputNumRecords;
	}

	public void setOutputBufferSize(int outputBufferSize) {
		this.outputBufferSize = outputBufferSize;
	}

	/**
	 * Received files stay on the queue at commit and are marked consulted.
	 */
	public void setReceiveModeBrowse() {
		this.receiveModeBrowse = true;
	}

	public void setReceiveBrowseIncludeConsulted(boolean receiveBrowseIncludeConsulted) {
		this.receiveBrowseIncludeConsulted = receiveBrowseIncludeConsulted;
	}

	public void setTraceApi(boolean traceApi) {
		this.traceApi = traceApi;
	}
}
