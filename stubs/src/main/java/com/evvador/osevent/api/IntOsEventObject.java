/*
 * Stand-in for the event library (see README, "Stand-ins"): one governance event, the fields
 * that an event carries.
 */
package com.evvador.osevent.api;

public interface IntOsEventObject {

	void setElabCode(String elabCode);

	java.sql.Date getStartDate();

	void setStartDate(java.sql.Date startDate);

	java.sql.Time getStartTime();

	void setStartTime(java.sql.Time startTime);

	void setEndDate(java.sql.Date endDate);

	void setEndTime(java.sql.Time endTime);

	int getSessionIdentifier();

	void setSessionIdentifier(int sessionIdentifier);

	void setSourceRepository(String sourceRepository);

	void setSourceEndPoint(String sourceEndPoint);

	void setDestinationRepository(String destinationRepository);

	void setDestinationEndPoint(String destinationEndPoint);

	void setDestinationEndPointType(int destinationEndPointType);

	String getSourceFileName();

	void setSourceFileName(String sourceFileName);

	void setDestinationFileName(String destinationFileName);

	void setFileSize(long fileSize);

	void setUserIdentifier(String userIdentifier);

	void setCcsid(int ccsid);

	void setReasonCode(String reasonCode);

	void setCompletionCode(String completionCode);

	void setHopLevel(int hopLevel);

	void setOriginalPutDate(java.sql.Date originalPutDate);

	void setOriginalPutTime(java.sql.Time originalPutTime);

	void setOperationModality(String operationModality);

	String getOriginalTimeZone();

	void setOriginalTimeZone(String originalTimeZone);

	void setLocalTimeZone(String localTimeZone);

	String getFlowCorrelationKey();

	void setFlowCorrelationKey(String flowCorrelationKey);

	void setCorrId(String corrId);

	void setSender(String sender);

	void setFileDescription(String fileDescription);

	void setCustomMetadata(java.util.Map<String, String> customMetadata);
}
