/*
 * Stand-in for the event library (see README, "Stand-ins"): one governance event. toString() lists every field.
 */
package com.evvador.osevent.impl;

import com.evvador.osevent.api.IntOsEventObject;

import java.io.Serializable;
import java.lang.reflect.Field;

public class OsEventObject implements IntOsEventObject, Serializable {

	private static final long serialVersionUID = 1L;

	private String elabCode;
	private java.sql.Date startDate;
	private java.sql.Time startTime;
	private java.sql.Date endDate;
	private java.sql.Time endTime;
	private int sessionIdentifier;
	private String sourceRepository;
	private String sourceEndPoint;
	private String destinationRepository;
	private String destinationEndPoint;
	private int destinationEndPointType;
	private String sourceFileName;
	private String destinationFileName;
	private long fileSize;
	private String userIdentifier;
	private int ccsid;
	private String reasonCode;
	private String completionCode;
	private int hopLevel;
	private java.sql.Date originalPutDate;
	private java.sql.Time originalPutTime;
	private String operationModality;
	private String originalTimeZone;
	private String localTimeZone;
	private String flowCorrelationKey;
	private String corrId;
	private String sender;
	private String fileDescription;
	private java.util.Map<String, String> customMetadata;

	public void setElabCode(String elabCode) {
		this.elabCode = elabCode;
	}

	public java.sql.Date getStartDate() {
		return startDate;
	}

	public void setStartDate(java.sql.Date startDate) {
		this.startDate = startDate;
	}

	public java.sql.Time getStartTime() {
		return startTime;
	}

	public void setStartTime(java.sql.Time startTime) {
		this.startTime = startTime;
	}

	public void setEndDate(java.sql.Date endDate) {
		this.endDate = endDate;
	}

	public void setEndTime(java.sql.Time endTime) {
		this.endTime = endTime;
	}

	public int getSessionIdentifier() {
		return sessionIdentifier;
	}

	public void setSessionIdentifier(int sessionIdentifier) {
		this.sessionIdentifier = sessionIdentifier;
	}

	public void setSourceRepository(String sourceRepository) {
		this.sourceRepository = sourceRepository;
	}

	public void setSourceEndPoint(String sourceEndPoint) {
		this.sourceEndPoint = sourceEndPoint;
	}

	public void setDestinationRepository(String destinationRepository) {
		this.destinationRepository = destinationRepository;
	}

	public void setDestinationEndPoint(String destinationEndPoint) {
		this.destinationEndPoint = destinationEndPoint;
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

	public void setDestinationFileName(String destinationFileName) {
		this.destinationFileName = destinationFileName;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setUserIdentifier(String userIdentifier) {
		this.userIdentifier = userIdentifier;
	}

	public void setCcsid(int ccsid) {
		this.ccsid = ccsid;
	}

	public void setReasonCode(String reasonCode) {
		this.reasonCode = reasonCode;
	}

	public void setCompletionCode(String completionCode) {
		this.completionCode = completionCode;
	}

	public void setHopLevel(int hopLevel) {
		this.hopLevel = hopLevel;
	}

	public void setOriginalPutDate(java.sql.Date originalPutDate) {
		this.originalPutDate = originalPutDate;
	}

	public void setOriginalPutTime(java.sql.Time originalPutTime) {
		this.originalPutTime = originalPutTime;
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

	public void setLocalTimeZone(String localTimeZone) {
		this.localTimeZone = localTimeZone;
	}

	public String getFlowCorrelationKey() {
		return flowCorrelationKey;
	}

	public void setFlowCorrelationKey(String flowCorrelationKey) {
		this.flowCorrelationKey = flowCorrelationKey;
	}

	public void setCorrId(String corrId) {
		this.corrId = corrId;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setFileDescription(String fileDescription) {
		this.fileDescription = fileDescription;
	}

	public void setCustomMetadata(java.util.Map<String, String> customMetadata) {
		this.customMetadata = customMetadata;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("OsEventObject [");
		for (Field field : OsEventObject.class.getDeclaredFields()) {
			if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
				try {
					text.append(field.getName()).append('=').append(field.get(this)).append(", ");
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return text.append(']').toString();
	}
}
