/*
 * Turns a received SpazioFile message into a snapshot of its transfer metadata. The two-argument
 * constructor reads the JMS properties once and derives the local modality and the binary flag
 * from the message modality and the file type. It then works out the source charset and can copy a
 * caller-chosen list of selector properties into a map. The charset step reads the isBinary and
 * spSel4050 fields, so it must run after both are assigned. Most setters are private, so only
 * queueManager, queue, description, localModality, eorType, priority, destinationFileName and
 * charset can be changed after construction. Queue manager and queue are never read from the
 * message and stay null until set.
 */
package com.evvador.spaziomft.connector;

import com.evvador.javax.jms.SpazioFile;
import com.evvador.spazio.jms.CCSID;
import com.evvador.spaziomft.connector.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpazioFileInfo {

	/**
	 * Shared by all instances. Most output is guarded by isDebugEnabled, so the string
	 * concatenation only happens when debug logging is on.
	 */
	private static Log log = LogFactory.getLog(SpazioFileInfo.class);
	
	private String queueManager = null;
	private String queue = null;
	private String userClass = null;
	private String sender = null;
	private String correlationID = null;
	private String internalNum = null;
	private String description = null;
	private String localModality = null;
	private int eorType = 0;
	private int priority = 0;
	private String destinationFileName = null;
	private String messageFileId;
	private long fileSize;
	private boolean isBinary;
	private long originalFileSize;
	private String originalFileName;
	private String originalQueueManager;
	private String originalQueue;
	private String originalUserClass;
	private String originalMessageID;
	private String originalInternalNum;
	private int hopLevel;
	private String charset = null;
	private String spSel4050 = null;

	/**
	 * Stays this empty map when the constructor receives a null name list or the no-argument
	 * constructor is used, so getPropertyMap never returns null.
	 */
	private Map<String, Object> propertyMap = new HashMap<String, Object>();
	
	@Deprecated
	private byte[] census;

	/**
	 * Leaves every field at its default, which means null strings, zero numbers, isBinary false, a
	 * null charset and an empty property map.
	 */
	public SpazioFileInfo() {
		super();
	}
	
	/**
	 * Any JMSException thrown by a direct property read, or by the charset lookup, aborts
	 * construction. Failures while reading the optional names in propertyNamesList are only
	 * logged.
	 */
	public SpazioFileInfo(SpazioFile f, List<String> propertyNamesList) throws JMSException {
		
		if (log.isDebugEnabled()) log.debug("costruttore SpazioFileInfo : propertyNamesList=" + propertyNamesList);

		setUserClass(f.getStringProperty("JMS_EVVADOR_SPMDESC_UClass"));
		setSender(f.getStringProperty("JMS_EVVADOR_SPMDESC_Sender"));

		// correlationID stays null whenever Util.isNullable returns true for the raw correlation
		// bytes with the byte 0.
		if (!Util.isNullable(f.getJMSCorrelationIDAsBytes(), (byte) 0))
			setCorrelationID(f.getJMSCorrelationID());

		setInternalNum(f.getStringProperty("JMS_EVVADOR_SPMDESC_IntNum"));
		
		setDescription(f.getStringProperty("JMS_EVVADOR_SPMDESC_Description"));
		
		int msgModality = f.getIntProperty("JMS_EVVADOR_SPMDESC_MsgModality");
		// A modality of 32 wins over the file type. Otherwise, for example, fileType 2 gives
		// "TEXTREC", and any type other than 1 or 2 falls back to "TEXT".
		if (msgModality == 32) {
			setLocalModality("BINARY");
		} else 
		{
			int fileType = f.getIntProperty("JMS_EVVADOR_SPFFMT_FileType");
			if (fileType == 1)
			{
				setLocalModality("FIXED_REC");
			} else if (fileType == 2){
				setLocalModality("TEXTREC");
			} else {
				setLocalModality("TEXT");
			}
		}
		
		setEorType(f.getIntProperty("JMS_EVVADOR_SPFFMT_EorEofType"));
		setPriority(f.getJMSPriority());
		setDestinationFileName(f.getStringProperty("JMS_EVVADOR_SELECTOR_4200$500$2010"));
		
		setOriginalQueueManager(f.getStringProperty("JMS_EVVADOR_SPMDESC_OrigQMgrName"));
		setOriginalQueue(f.getStringProperty("JMS_EVVADOR_SPMDESC_OrigQName"));
		setFileSize(f.getLongProperty("JMS_EVVADOR_SPFSIZE_RealFileLen"));

		setOriginalFileName(f.getStringProperty("JMS_EVVADOR_SELECTOR_4100$500$2010"));
		setOriginalFileSize(f.getLongProperty("JMS_EVVADOR_SPFSIZE_OrigFileLen"));
		setMessageFileId(f.getStringProperty("JMS_EVVADOR_SPMDESC_MsgFileId"));
		setOriginalUserClass(f.getStringProperty("JMS_EVVADOR_SPMDESC_OrigUClass"));
		// The original message id and internal number are read as byte arrays and stored as hex
		// strings produced by Util.encodeHex with the flag true.
		setOriginalMessageID(Util.encodeHex((byte[]) f.getObjectProperty("JMS_EVVADOR_SPMDESC_OrigMsgFileId"), true));
		setOriginalInternalNum(Util.encodeHex((byte[]) f.getObjectProperty("JMS_EVVADOR_SPMDESC_OrigIntNum"), true));
		setHopLevel(f.getIntProperty("JMS_EVVADOR_SPMDESC_PutApplType"));

		byte[] census = (byte[]) f.getObjectProperty("JMS_EVVADOR_SELECTOR_6000");
		// The census field is only assigned when the property is present, so otherwise it keeps
		// its null default.
		if (census != null)
			setCensus(census);
		
		// This applies the same modality test as the branch above, so isBinary is true exactly
		// when localModality was set to "BINARY".
		if (f.getIntProperty("JMS_EVVADOR_SPMDESC_MsgModality") == 32) {
			setBinary(true);
		} else {
			setBinary(false);
		}
		
		// This field must be filled before obtainSourceCharset runs on the next line, because that
		// method reads spSel4050 rather than re-reading the property.
		spSel4050 = f.getStringProperty("JMS_EVVADOR_SELECTOR_4050");
		
		charset = obtainSourceCharset(f);

		if (propertyNamesList != null) {
			Map<String, Object> allproperty = new HashMap<String, Object>();
			
			for (Iterator<String> it = propertyNamesList.iterator(); it.hasNext();) {
				String propertyName = it.next();
				
				try {
					String selKey = propertyName;
					// A bare number gets the selector prefix. For example, "4051" is looked up as
					// "JMS_EVVADOR_SELECTOR_4051", while full property names are used as they are.
					if (Util.isNumeric(propertyName)) {
						selKey = "JMS_EVVADOR_SELECTOR_" + propertyName;
					}

					// replace underscores with $ symbols
					String selKeyInternal = selKey;
					if (selKey.startsWith("JMS_EVVADOR_SELECTOR_")) {
						// 21 is the length of "JMS_EVVADOR_SELECTOR_". Only the part after it has
						// underscores turned into $, so "4200_500_2010" reads
						// "JMS_EVVADOR_SELECTOR_4200$500$2010", while the map key stays the name
						// as given.
						selKeyInternal = "JMS_EVVADOR_SELECTOR_" + selKey.substring(21).replace("_", "$");						
					}
									
					// A null result means the property is absent, and then nothing is put into the
					// map for that name.
					Object selValue = f.getObjectProperty(selKeyInternal);
					
					if (selValue != null) {
						if (selValue instanceof byte[]) {
							if(selKeyInternal.equals("JMS_EVVADOR_SELECTOR_4051")){ // decodifico in stringa fino al primo byte nullo
								if (log.isDebugEnabled()) log.debug("handle selector 4051");
								// Counts bytes up to the first zero, the array end or 4000,
								// whichever comes first. For example, the bytes 'A','B',0,'C' give
								// a len of 2 and the string "AB". A 5000-byte array with no zero
								// byte is cut to 4000.
								int len=0;
								byte[] bytearray = (byte[]) selValue;
								// al massimo 4000 byte
								while (len<4000 && len<bytearray.length && bytearray[len] != 0){
									len++;
								}								   
								if (log.isDebugEnabled()) log.debug("lunghezza selettore 4051" + len);
								byte[] tempBA = Arrays.copyOf( bytearray, len );
								selValue = new String(tempBA, "UTF-8");
							}
							else{ // gli altri selettori binari vanno in esadecimale
								// Any byte-array selector other than 4051 is stored as a hex
								// string, while non-byte values keep their original object type.
								selValue = Util.encodeHex((byte[]) selValue, true);
							}
						}
						
						if (log.isDebugEnabled()) log.debug("Getting SPAZIO selector " + propertyName + " with value: '" + selValue + "'");
						if (log.isDebugEnabled()) log.debug("propertyName=" + propertyName + " selValue=" + selValue);
						// The key is the name exactly as the caller passed it, not the internal
						// key, so callers look values up with the same names they asked for.
						allproperty.put(propertyName, selValue);
					}
				} catch (Exception e) {
					if (log.isDebugEnabled()) log.debug("The property '" + propertyName +
							"' is not readable", e);
				}
			}
			// Replaces the initial map with one holding only the names that were read successfully
			// with non-null values.
			setPropertyMap(allproperty);
		}
	}

	/**
	 * For binary content the charset comes only from selector 4050, and is null when that selector
	 * is absent. For other content it comes from the codepage property, and an unsupported
	 * codepage is turned into a JMSException that fails the constructor.
	 */
	private String obtainSourceCharset(SpazioFile f) throws JMSException {
		if (isBinary) {
			// per i binari il codepage si legge solo dal selettore 4050
			if (spSel4050 == null) {
				// binario puro senza 4050
				return null;
			}
			
			return getSourceCodepageFrom4050(f);
		}
		
		try {
			return getSourceCodepageFromSelector(f);
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(), e);
			throw new JMSException(e.getMessage());
		}
	}

	/**
	 * First tries the full int codepage value. If CCSID rejects it, the method retries with the
	 * value shifted right by 16 bits, so for example 0x01230000 becomes 0x0123. If the retry is
	 * also rejected, the UnsupportedEncodingException propagates to the caller.
	 */
	private String getSourceCodepageFromSelector(SpazioFile f) throws JMSException, UnsupportedEncodingException {
		String sourceCodepage = null;
		
		int codepage = f.getIntProperty("JMS_EVVADOR_SPMDESC_CodePage");
		try {
			sourceCodepage = CCSID.getCodepage(codepage);
		} catch (UnsupportedEncodingException e) {
			// riprovo con la metà alta del valore
			codepage >>= 16;
			sourceCodepage = CCSID.getCodepage(codepage);
		}
		
		return sourceCodepage;
	}
	
	private String getSourceCodepageFrom4050(SpazioFile f) throws JMSException {
		// The method returns null on its own when no 4050 value was read, so it does not rely on
		// the caller's check.
		if (spSel4050 == null) {
			return null;
		}
		
		int SP_DS_ICU_SEPARATOR_SIZE = 1; 
		int SP_DS_ICU_VERSION_SIZE = 3; 
		int SP_DS_ICU_HDR_FORMAT_SIZE = 3; 
		int SP_DS_ICU_CPR_FORMAT_SIZE = 3; 
		int SP_DS_ICU_CODE_FORMAT_SIZE = 3; 
		int SP_DS_ICU_QUALITY_FORMAT_SIZE = 3; 
		int SP_DS_ICU_TEXTMODE_SIZE = 3; 
		int SP_DS_ICU_EOLT_SIZE = 3; 
		int SP_DS_ICU_EOL_SIZE = 64; 
		int SP_DS_ICU_CP_SOURCE_SIZE = 32;
		
		// posizione del codepage sorgente nel selettore 4050
		int startCodePageIndex = SP_DS_ICU_VERSION_SIZE + SP_DS_ICU_SEPARATOR_SIZE
				+ SP_DS_ICU_HDR_FORMAT_SIZE + SP_DS_ICU_SEPARATOR_SIZE
				+ SP_DS_ICU_CPR_FORMAT_SIZE + SP_DS_ICU_SEPARATOR_SIZE
				+ SP_DS_ICU_CODE_FORMAT_SIZE + SP_DS_ICU_SEPARATOR_SIZE
				+ SP_DS_ICU_QUALITY_FORMAT_SIZE + SP_DS_ICU_SEPARATOR_SIZE
				+ SP_DS_ICU_TEXTMODE_SIZE + SP_DS_ICU_SEPARATOR_SIZE
				+ SP_DS_ICU_EOLT_SIZE + SP_DS_ICU_SEPARATOR_SIZE
				+ SP_DS_ICU_EOL_SIZE + SP_DS_ICU_SEPARATOR_SIZE;
		// The start offset adds seven 3-character fields, the 64-character field, the 3-character
		// version and eight 1-character separators, which makes 93. The codepage therefore
		// occupies characters 93 to 124 and ends at 125. These are character offsets within the
		// String, not byte offsets.
		int endCodePageIndex = startCodePageIndex + SP_DS_ICU_CP_SOURCE_SIZE;
		
		// A selector shorter than 125 characters cannot hold the whole codepage field, so the
		// charset is null rather than a partial value.
		if (spSel4050.length() < endCodePageIndex) {
			return null;
		}
		
		String sourceCodepage = spSel4050.substring(startCodePageIndex, endCodePageIndex).trim();
		
		// A field that is all spaces is trimmed to empty and reported as null, so callers see only
		// null or a non-blank name.
		if (sourceCodepage.isEmpty()) {
			sourceCodepage = null;
		}
		
		return sourceCodepage;
	}

	/**
	 * Returns the stored map itself, so changes a caller makes to it affect this object.
	 */
	public Map<String, Object> getPropertyMap() {
		return propertyMap;
	}

	/**
	 * Private because the map is only filled from the message inside the constructor.
	 */
	private void setPropertyMap(Map<String, Object> propertyMap) {
		this.propertyMap = propertyMap;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	private void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}
	
	public String getCorrelationID() {
		return correlationID;
	}

	private void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}

	public String getSender() {
		return sender;
	}

	private void setSender(String sender) {
		this.sender = sender;
	}
	
	public String getInternalNum() {
		return internalNum;
	}

	private void setInternalNum(String internalNum) {
		this.internalNum = internalNum;
	}
	
	public long getOriginalFileSize() {
		return originalFileSize;
	}

	private void setOriginalFileSize(long originalFileSize) {
		this.originalFileSize = originalFileSize;
	}

	public long getFileSize() {
		return fileSize;
	}

	private void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getMessageFileId() {
		return messageFileId;
	}

	private void setMessageFileId(String messageFileId) {
		this.messageFileId = messageFileId;
	}

	public String getUserClass() {
		return userClass;
	}

	private void setUserClass(String userClass) {
		this.userClass = userClass;
	}

	public boolean isBinary() {
		return isBinary;
	}

	private void setBinary(boolean isBinary) {
		this.isBinary = isBinary;
	}

	public String getOriginalQueueManager() {
		return originalQueueManager;
	}

	private void setOriginalQueueManager(String originalQueueManager) {
		this.originalQueueManager = originalQueueManager;
	}

	public String getOriginalQueue() {
		return originalQueue;
	}

	private void setOriginalQueue(String originalQueue) {
		this.originalQueue = originalQueue;
	}

	public String getOriginalUserClass() {
		return originalUserClass;
	}

	private void setOriginalUserClass(String originalUserClass) {
		this.originalUserClass = originalUserClass;
	}

	public String getOriginalMessageID() {
		return originalMessageID;
	}

	private void setOriginalMessageID(String originalMessageID) {
		this.originalMessageID = originalMessageID;
	}

	public String getOriginalInternalNum() {
		return originalInternalNum;
	}

	private void setOriginalInternalNum(String originalInternalNum) {
		this.originalInternalNum = originalInternalNum;
	}

	/**
	 * Holds the value read from the PutApplType property in the constructor.
	 */
	public int getHopLevel() {
		return hopLevel;
	}

	private void setHopLevel(int hopLevel) {
		this.hopLevel = hopLevel;
	}

	/**
	 * Returns the stored array itself, not a copy, and null when the message had no census
	 * property.
	 */
	@Deprecated
	public byte[] getCensus() {
		return census;
	}

	private void setCensus(byte[] census) {
		this.census = census;
	}

	/**
	 * @return the queueManager
	 */
	public String getQueueManager() {
		// Never filled from the message, so this is null unless setQueueManager was called.
		return queueManager;
	}

	/**
	 * @param queueManager the queueManager to set
	 */
	public void setQueueManager(String queueManager) {
		this.queueManager = queueManager;
	}

	/**
	 * @return the queue
	 */
	public String getQueue() {
		// Like queueManager, this is null until set through its public setter.
		return queue;
	}

	/**
	 * @param queue the queue to set
	 */
	public void setQueue(String queue) {
		this.queue = queue;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * @return the localModality
	 */
	public String getLocalModality() {
		return localModality;
	}

	/**
	 * @param localModality the localModality to set
	 */
	public void setLocalModality(String localModality) {
		this.localModality = localModality;
	}

	/**
	 * @return the eorType
	 */
	public int getEorType() {
		return eorType;
	}

	/**
	 * @param eorType the eorType to set
	 */
	public void setEorType(int eorType) {
		this.eorType = eorType;
	}

	/**
	 * @return the priority
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * @param priority the priority to set
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * @return the destinationFileName
	 */
	public String getDestinationFileName() {
		return destinationFileName;
	}

	/**
	 * @param destinationFileName the destinationFileName to set
	 */
	public void setDestinationFileName(String destinationFileName) {
		this.destinationFileName = destinationFileName;
	}

	/**
	 * Null for binary content without a usable 4050 codepage field. setCharset can override
	 * whatever the constructor derived.
	 */
	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

}
