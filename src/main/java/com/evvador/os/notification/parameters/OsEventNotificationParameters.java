/*
 * Holds the values used for an OsEventNotification message as a plain mutable bean. Each field is
 * read and replaced through its own getter and setter, with no checks or conversions and no
 * defaults other than the empty custom map. Callers fill the fields one by one, and nothing here
 * enforces which fields must be set or in what order.
 */
package com.evvador.os.notification.parameters;

import java.sql.Date;
import java.sql.Time;
import java.util.HashMap;
import java.util.Map;

/**
 * Classe per la gestione dei Parametri interni per la creazione del messaggio di OsEventNotification
 * 
 */
public class OsEventNotificationParameters {

	/**
	 * Starts as an empty HashMap, so getCustomMap returns a non-null map unless setCustomMap was
	 * given null.
	 */
	private Map<String, String> customMap = new HashMap<String, String>();
	/**
	 * Primitive fields such as this one, destinationEndPointType, fileSize, ccsid and hopLevel
	 * default to 0, so a value that was never set reads the same as an explicit 0.
	 */
	private int sessionId;
	private String elabCode;
	private String sourceRepository;
	private String sourceEndPoint;
	private String destinationRepository;
	private int destinationEndPointType;
	private String destinationEndPoint;
	private String sourceFileName;
	private String destinationFileName;
	private long fileSize;
	private String userIdentifier;
	private int ccsid;
	private String reasonCode;
	private String completionCode;
	private int hopLevel;
	/**
	 * The date and the time of the original put are kept as separate java.sql values, and the time
	 * zone strings below are stored apart from them without being applied to either.
	 */
	private Date originalPutDate;
	private Time originalPutTime;
	private String flowCorrelationKey;
	private String operationModality;
	private String originalTimeZone;
	private String localTimeZone;
		
	
	
	/**
	 * Returns the live map rather than a copy, so entries a caller puts into it become part of
	 * this object's state.
	 */
	public Map<String, String> getCustomMap() {
		return customMap;
	}

	/**
	 * Stores the caller's map reference as given. Later changes the caller makes to that map show
	 * through getCustomMap, and passing null makes getCustomMap return null.
	 */
	public void setCustomMap(Map<String, String> customMap) {
		this.customMap = customMap;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public String getSourceRepository() {
		return sourceRepository;
	}

	public void setSourceRepository(String sourceRepository) {
		this.sourceRepository = sourceRepository;
	}

	public String getSourceEndPoint() {
		return sourceEndPoint;
	}

	public void setSourceEndPoint(String sourceEndPoint) {
		this.sourceEndPoint = sourceEndPoint;
	}

	public String getDestinationEndPoint() {
		return destinationEndPoint;
	}

	public void setDestinationEndPoint(String destinationEndPoint) {
		this.destinationEndPoint = destinationEndPoint;
	}

	public int getDestinationEndPointType() {
		return destinationEndPointType;
	}

	public void setDestinationEndPointType(int destinationEndPointType) {
		this.destinationEndPointType = destinationEndPointType;
	}

	public String getSourceFileName() {
		return sourceFileName;
	}

	public void setSourceFileName(String sourceFileName) {
		this.sourceFileName = sourceFileName;
	}

	public String getDestinationFileName() {
		return destinationFileName;
	}

	public void setDestinationFileName(String destinationFileName) {
		this.destinationFileName = destinationFileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getUserIdentifier() {
		return userIdentifier;
	}

	public void setUserIdentifier(String userIdentifier) {
		this.userIdentifier = userIdentifier;
	}

	public int getCcsid() {
		return ccsid;
	}

	public void setCcsid(int ccsid) {
		this.ccsid = ccsid;
	}

	public String getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(String reasonCode) {
		this.reasonCode = reasonCode;
	}

	public String getCompletionCode() {
		return completionCode;
	}

	public void setCompletionCode(String completionCode) {
		this.completionCode = completionCode;
	}

	public int getHopLevel() {
		return hopLevel;
	}

	public void setHopLevel(int hopLevel) {
		this.hopLevel = hopLevel;
	}

	/**
	 * Returns the stored Date object itself, and java.sql.Date is mutable, so changing the
	 * returned value changes this bean too.
	 */
	public Date getOriginalPutDate() {
		return originalPutDate;
	}

	public void setOriginalPutDate(Date originalPutDate) {
		this.originalPutDate = originalPutDate;
	}

	/**
	 * As with the date, the Time instance is shared with the caller rather than copied.
	 */
	public Time getOriginalPutTime() {
		return originalPutTime;
	}

	public void setOriginalPutTime(Time originalPutTime) {
		this.originalPutTime = originalPutTime;
	}

	public String getFlowCorrelationKey() {
		return flowCorrelationKey;
	}

	public void setFlowCorrelationKey(String flowCorrelationKey) {
		this.flowCorrelationKey = flowCorrelationKey;
	}

	public String getOperationModality() {
		return operationModality;
	}

	public void setOperationModality(String operationModality) {
		this.operationModality = operationModality;
	}

	public String getOriginalTimeZone() {
		return originalTimeZone;
	}

	public void setOriginalTimeZone(String originalTimeZone) {
		this.originalTimeZone = originalTimeZone;
	}

	public String getLocalTimeZone() {
		return localTimeZone;
	}

	public void setLocalTimeZone(String localTimeZone) {
		this.localTimeZone = localTimeZone;
	}

	/**
	 * These destination repository accessors work like the other pass-through pairs and sit apart
	 * from the other destination fields only in source order.
	 */
	public String getDestinationRepository() {
		return destinationRepository;
	}

	public void setDestinationRepository(String destinationRepository) {
		this.destinationRepository = destinationRepository;
	}

	public String getElabCode() {
		return elabCode;
	}

	/**
	 * Stores the value unchecked, and null is accepted like any other string.
	 */
	public void setElabCode(String elabCode) {
		this.elabCode = elabCode;
	}
	
}
