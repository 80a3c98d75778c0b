/*
 * Keeps string properties for a file transfer (hop number, source repository and endpoint,
 * original filename, flow ID) together with their serialized text. The constructors parse a
 * serialized string with Properties.load. Setters update props and then writePropsFile stores all
 * properties into a new buffer, and serialize returns the text of the last successful write. That
 * text can be passed back to the string constructor to restore the values.
 */
package com.evvador.gbi.helper;

import com.evvador.spaziomft.connector.parameters.SpazioReceiverParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.activemq.util.ByteArrayInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpazioStorage {

public static final String HOP_NUMBER_PROPERTY_KEY = "HopNumber";
public static final String SOURCE_REPOSITORY_KEY = "SourceRepository";
public static final String SOURCE_ENDPOINT_KEY = "SourceEndpoint";
public static final String ARCHIVE_DIR_KEY = "ArchiveDirectory";
public static final String ORIGINAL_FILENAME_KEY = "OriginalFilename";
public static final String FLOW_ID_KEY = "FlowId";

private final Log logger;
/**
 * Serialized form; a new buffer replaces it on each successful writePropsFile.
 */
private ByteArrayOutputStream internalStorage=new ByteArrayOutputStream();
private Properties props;

public SpazioStorage(String serializedSpazioStorage) {
	logger = LogFactory.getLog(SpazioStorage.class);
	initializeEvvadorStorage(serializedSpazioStorage);
}

private void initializeEvvadorStorage(String serializedSpazioStorage) {
    props = readPropsFile(serializedSpazioStorage);
    // Writing right after reading makes serialize usable at once, even for empty or unreadable
    // input, which yields an empty property set.
    writePropsFile();
}

public String getProperty(String propertyName){
	return props.getProperty(propertyName);
}
public SpazioStorage() {
	logger = LogFactory.getLog(SpazioStorage.class);
	initializeEvvadorStorage("");	
}

public String serialize(){
	return internalStorage.toString();
}

public int getHopNumber() {
	// The method "getProperty" returns null if the HOP_NUMBER_PROPERTY_KEY is not present in the properties,
	String hopString = props.getProperty(HOP_NUMBER_PROPERTY_KEY);
	if (hopString == null) {
		/* Since a value wasn't found in the file, set the hop number to zero
		 *  since retrieving from a new storage is equivalent to retrieving
		 *  from a Sender.
		 */
		return 0;
	}
	// A stored value that is not an integer, such as "x", prints a stack trace and falls back to
	// 0.
	int hopNumber = 0;
	try {
		hopNumber = Integer.parseInt(hopString);
	} catch (NumberFormatException e) {
		e.printStackTrace();
	}
	return hopNumber;
}

public boolean setHopNumber(int hopNumber) {

	// The method "setProperty" sets the HOP_NUMBER_PROPERTY_KEY
	// in the properties with a new value if it exists, otherwise adds it.
	props.setProperty(HOP_NUMBER_PROPERTY_KEY, Integer.toString(hopNumber));

	return writePropsFile();
}

/**
 * @return The incremented hop number, or -1 left unchanged if the stored hop number is -1
 */
public int incrementHopNumber() {

	int hopNumber = getHopNumber();

	// For a stored "3" this writes "4" and returns 4; with no stored value it writes and returns
	// 1. The boolean from setHopNumber is dropped.
	if (hopNumber != -1) {
		hopNumber++;

		setHopNumber(hopNumber);
	}

	return hopNumber;
}

/**
 * A null key value makes Properties.setProperty throw NullPointerException, since Properties is a
 * Hashtable.
 */
public void setFlowCorrelationKey(String flowCorrelationKey) {
	props.setProperty(FLOW_ID_KEY, flowCorrelationKey);
	writePropsFile();
}

public String getOriginalFilename(){
	return props.getProperty(ORIGINAL_FILENAME_KEY);
}
private boolean setOriginalFilename(String originalFilename, Properties props, String filename) {
	return setPropertyValue(ORIGINAL_FILENAME_KEY, originalFilename, props, filename);
}

public String getFlowCorrelationKey() {
	final String flowId = props.getProperty(FLOW_ID_KEY);
	logger.info("Fetched Flow ID: '" + flowId + "'");
	return flowId;
}

/**
 * Writes only non-null values and then re-serializes; a null value changes nothing and returns
 * false.
 */
private boolean setPropertyValue(String key, String value, Properties props, String filename) {
	boolean success = false;

	if (value != null) {
		props.setProperty(key, value);
		success = writePropsFile();
	}

	return success;
}

public boolean setAllProperties(SpazioReceiverParameters config, SpazioQueueFile spazioFile, String flowID){
	// Copies each non-null source value but always overwrites the hop number with the file info's
	// hop level. It then serializes once and returns whether that write succeeded.
	if (config.getQueueManagerName() != null) {
		props.setProperty(SOURCE_REPOSITORY_KEY, config.getQueueManagerName());
	}
	if (config.getQueueName() != null) {
		props.setProperty(SOURCE_ENDPOINT_KEY, config.getQueueName());
	}
	if (spazioFile.getFileInfo().getOriginalFileName() != null) {
		props.setProperty(ORIGINAL_FILENAME_KEY, spazioFile.getFileInfo().getOriginalFileName());
	}
	if (flowID != null) {
		props.setProperty(FLOW_ID_KEY, flowID);
	}
	props.setProperty(HOP_NUMBER_PROPERTY_KEY, Integer.toString(spazioFile.getFileInfo().getHopLevel()));

	return writePropsFile();
}

private Properties readPropsFile(String initializeStatus) {
	Properties props = new Properties();
	InputStream in = null;

	try {
		in = new ByteArrayInputStream(initializeStatus.getBytes());
	props.load(in);
		if (logger.isDebugEnabled()) {
	        logger.debug("Spazio Storage properties read from initializeStatus");
		}
	} catch (Exception e) { 
        logger.trace("Spazio Storage not initialized");
	}
	finally {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	return props;
}

private boolean writePropsFile() {
	boolean success = false;

	if (props == null) {
		props = new Properties();
	}

	ByteArrayOutputStream out = null;
	try {
		out = new ByteArrayOutputStream();
		// Properties.store first writes a timestamp comment line, which load ignores when the text
		// is read back.
		props.store(out, null);
		out.flush();
		if (logger.isDebugEnabled()) {
		    logger.debug("Spazio Storage properties saved");
		}
		success = true;
		// The buffer is swapped in only after store succeeds, so an IOException keeps the previous
		// serialized text and returns false.
		internalStorage = out;
	} catch (IOException e) {
		logger.fatal(e.getMessage(), e);
	} finally {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				logger.fatal(e.getMessage(), e);
			}
		}
	}

	return success;
}

}
