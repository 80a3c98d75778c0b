/*
 * Copies the metadata of one queued file from a SpazioFileInfo at construction and exposes it
 * through getters, optionally with an output stream for the file's contents. init copies the plain
 * values and derives a textual data type, record type and end-of-record type from the local
 * modality and the numeric EOR code. The copied fields keep their construction-time values, while
 * getFileInfo returns the file info object itself.
 */
package com.evvador.gbi.helper;

import com.evvador.spaziomft.connector.SpazioFileInfo;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

public class SpazioQueueFile {
    private final SpazioFileInfo fileInfo;
    private byte[] fileContent;
    /**
     * Free-form flow text set only through setFlowContext; null until then.
     */
    private String flowContext = null;
    /**
     * File Info
     */
    private String outputCompleteFilename = null;

    private String gbiFileQmgr = null;
    private String gbiFileQueue = null;
    private String gbiFileUsrClass = null;
    private String gbiFileSender = null;
    private String gbiFileCorrelationId = null;
    private String gbiFileIntnum = null;
    private String gbiFileDescription = null;
    private String gbiFileDataType = null;
    private String gbiFileRecordType = null;
    private String gbiFileEORType = null;
    private int    gbiFilePriority = 0;
    private String gbiFileDestFileName = null;
    private String gbiFileOriginQMgr = null;
    private String gbiFileOriginQueue = null;
    /**
     * Stays null when the single-argument constructor is used, and getFileContent then throws.
     */
    private OutputStream gbiOutputStream = null;
    private String gbiCharset = null;
    private Map<String, Object> gbiFileExtFileAttr = null;

    SpazioQueueFile(SpazioFileInfo fileInfo) {
        this.fileInfo = fileInfo;
        init();
    }

    SpazioQueueFile(SpazioFileInfo fileInfo, OutputStream fileContents) {
    	this.fileInfo = fileInfo;
    	this.gbiOutputStream = fileContents;
    	init();
    }
    /**
     * Both constructors call this after fileInfo is set; a null fileInfo throws
     * NullPointerException on the first getter.
     */
    private void init(){
    	gbiFileQmgr = fileInfo.getQueueManager();
        gbiFileQueue = fileInfo.getQueue();
        gbiFileUsrClass = fileInfo.getUserClass();
        gbiFileSender = fileInfo.getSender();
        gbiFileCorrelationId = fileInfo.getCorrelationID();
        gbiFileIntnum = fileInfo.getInternalNum();
        gbiFileDescription = fileInfo.getDescription();
        gbiFilePriority = fileInfo.getPriority();
        gbiFileDestFileName = fileInfo.getDestinationFileName();
        gbiFileOriginQMgr = fileInfo.getOriginalQueueManager();
        gbiFileOriginQueue = fileInfo.getOriginalQueue();
        gbiCharset = fileInfo.getCharset();

        // calculate DataType and RecordType
        String localModality = fileInfo.getLocalModality();
        if (localModality.equalsIgnoreCase("BINARY")) {
            gbiFileDataType = "Binary";
            gbiFileRecordType = "Stream";
        }
        else if (localModality.equalsIgnoreCase("FIXED_REC")) {
            gbiFileDataType = "Text";
            gbiFileRecordType = "Fixed";
        }
        else if (localModality.equalsIgnoreCase("TEXTREC")) {
            gbiFileDataType = "Text";
            gbiFileRecordType = "Variable";
        }
        else {
            gbiFileDataType = "Text";
            gbiFileRecordType = "Stream";
        }

        // calculate EORType
        int eorTypeInt = fileInfo.getEorType();
        if ( eorTypeInt == 0 ) {
            gbiFileEORType = "PlatDefault";
        }
        else if ( eorTypeInt == 4 ) {
            gbiFileEORType = "CRLF";
        }
        else if ( eorTypeInt == 2 ) {
            gbiFileEORType = "LF";
        }
        // Keeps the map returned by getPropertyMap; no copy is made here.
        gbiFileExtFileAttr = fileInfo.getPropertyMap();
    }

    public String getFlowContext() {
        return flowContext;
    }

    /**
     * Package-private, so only code in this package can set the flow text.
     */
    void setFlowContext(String flowStatus) {
        this.flowContext = flowStatus;
    }

    public String getOutputCompleteFilename() {
        return outputCompleteFilename;
    }

    public void setOutputCompleteFilename(String outputCompleteFilename) {
        this.outputCompleteFilename = outputCompleteFilename;
    }

    /**
     * Returns a new byte array holding everything written to the stream so far; a null stream or
     * any other stream type throws RuntimeException.
     */
    @Deprecated
    public byte[] getFileContent(){
    	if(gbiOutputStream instanceof ByteArrayOutputStream){
    		return ((ByteArrayOutputStream)gbiOutputStream).toByteArray();
    	}else{
    		throw new RuntimeException("outputStream must be a ByteArrayOutputStream subclass");
    	}
	}

	public SpazioFileInfo getFileInfo() {
		return fileInfo;
	}

	/**
	 * @return the gbiFileQmgr
	 */
	public String getGbiFileQmgr() {
		return gbiFileQmgr;
	}

	/**
	 * @return the gbiFileQueue
	 */
	public String getGbiFileQueue() {
		return gbiFileQueue;
	}

	/**
	 * @return the gbiFileUsrClass
	 */
	public String getGbiFileUsrClass() {
		return gbiFileUsrClass;
	}

	/**
	 * @return the gbiFileSender
	 */
	public String getGbiFileSender() {
		return gbiFileSender;
	}

	/**
	 * @return the gbiFileCorrelationId
	 */
	public String getGbiFileCorrelationId() {
		return gbiFileCorrelationId;
	}

	/**
	 * @return the gbiFileIntnum
	 */
	public String getGbiFileIntnum() {
		return gbiFileIntnum;
	}

	/**
	 * @return the gbiFileDescription
	 */
	public String getGbiFileDescription() {
		return gbiFileDescription;
	}

	/**
	 * @return the gbiFileDataType
	 */
	public String getGbiFileDataType() {
		return gbiFileDataType;
	}

	/**
	 * @return the gbiFileRecordType
	 */
	public String getGbiFileRecordType() {
		return gbiFileRecordType;
	}

	/**
	 * @return the gbiFileEORType
	 */
	public String getGbiFileEORType() {
		// Null when the file info's EOR code was not 0, 2 or 4.
		return gbiFileEORType;
	}

	/**
	 * @return the gbiFilePriority
	 */
	public int getGbiFilePriority() {
		return gbiFilePriority;
	}

	/**
	 * @return the gbiFileDestFileName
	 */
	public String getGbiFileDestFileName() {
		return gbiFileDestFileName;
	}

	/**
	 * @return the gbiFileOriginQMgr
	 */
	public String getGbiFileOriginQMgr() {
		return gbiFileOriginQMgr;
	}

	/**
	 * @return the gbiFileOriginQueue
	 */
	public String getGbiFileOriginQueue() {
		return gbiFileOriginQueue;
	}

	/**
	 * @return the gbiFileExtFileAttr
	 */
	public Map<String, Object> getGbiFileExtFileAttr() {
		// The same map instance init took from the file info, or null if that returned null.
		return gbiFileExtFileAttr;
	}

	public String getGbiCharset(){
		return gbiCharset;
	}
    
}
