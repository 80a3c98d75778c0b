/*
 * Mutable bag of send-side settings: queue manager and queue, correlation id, user class, sender
 * and timestamp strings, buffering sizes, record layout, destination file name, and where input is
 * read from. Every accessor stores or returns its field without validation or conversion. The
 * encoding fields (codepage, ccsid, selectorEncoding) are reached only through deprecated
 * accessors, next to a separate non-deprecated charset string.
 */
package com.evvador.spaziomft.connector.parameters;

public class SpazioSenderParameters
{
	private String queueManagerName;
	private String queueName;
	private String corrID;
	
	/**
	 * filePath is a separate field from inputfilePath, which getInputFileNameAndPath and
	 * setInputFileNameAndPath use. Setting one leaves the other unchanged.
	 */
	private String filePath;
	/**
	 * Defaults to -1, like ccsid below; the value is kept as given.
	 */
	private int codepage = -1;
	private int ccsid = -1;
	private String selectorEncoding;
	
	private String userClass;
	/**
	 * Stored as a plain String; no format is checked or applied here.
	 */
	private String timeStamp;
	private String sender;
	private boolean useRMI;
	/**
	 * The three output buffering fields default to false, 0 and 0. No setter here keeps
	 * outputNumRecords and outputBufferSize in step.
	 */
	private boolean outputBuffering;
	private int outputNumRecords;
	private int outputBufferSize;
	
	private String destinationFilename = null;
	/**
	 * fixRecLen defaults to 0 and is stored unchecked, alongside the fields below that give the
	 * record layout.
	 */
	private int fixRecLen;
	/**
	 * The layout fields start as localModality "TEXT", eorType 0 and a null description. The
	 * setters accept any string or int.
	 */
	private String localModality = "TEXT";
	private int eorType = 0;
	private String description = null;
	/**
	 * readFromDisk and inputfilePath are independent fields. Setting the flag does not require a
	 * path to be set, and nothing here checks it.
	 */
	private boolean readFromDisk = false;
	private String inputfilePath = null;
	/**
	 * Free-form charset name, stored as given without checking that the name is valid.
	 */
	private String charset = null;

	public boolean getOutputBuffering()
	{
		return outputBuffering;
	}
	
	public void setOutputBuffering(boolean outputBuffering)
	{
		this.outputBuffering = outputBuffering;
	}
	
	public int getOutputNumRecords()
	{
		return outputNumRecords;
	}
	
	public void setOutputNumRecords(int outputNumRecords)
	{
		this.outputNumRecords = outputNumRecords;
	}
	
	public int getOutputBufferSize()
	{
		return outputBufferSize;
	}
	public void setOutputBufferSize(int outputBufferSize)
	{
		this.outputBufferSize = outputBufferSize;
	}
	
	public int getFixRecLen()
	{
		return fixRecLen;
	}
	
	public void setFixRecLen(int fixRecLen)
	{
		this.fixRecLen = fixRecLen;
	}
	
	public String getLocalModality()
	{
		return localModality;
	}
	
	public void setLocalModality(String localModality)
	{
		this.localModality = localModality;
	}
	
	public int getEorType()
	{
		return eorType;
	}
	
	public void setEorType(int eorType)
	{
		this.eorType = eorType;
	}
	
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
		

	public String getDestinationFilename()
	{
		return destinationFilename;
	}

	public void setDestinationFilename(String destinationFilename)
	{
		this.destinationFilename = destinationFilename;
	}
	
	
	
	public String getQueueManagerName()
	{
		return queueManagerName;
	}
	public void setQueueManagerName(String queueManagerName)
	{
		this.queueManagerName = queueManagerName;
	}
	public String getQueueName()
	{
		return queueName;
	}
	public void setQueueName(String queueName)
	{
		this.queueName = queueName;
	}
	public String getCorrID()
	{
		return corrID;
	}
	public void setCorrID(String corrID)
	{
		this.corrID = corrID;
	}
	public String getFilePath()
	{
		return filePath;
	}
	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}
	public String getUserClass()
	{
		return userClass;
	}
	public void setUserClass(String userClass)
	{
		this.userClass = userClass;
	}
	public String getTimeStamp()
	{
		return timeStamp;
	}
	public void setTimeStamp(String timeStamp)
	{
		this.timeStamp = timeStamp;
	}
	public String getSender()
	{
		return sender;
	}
	public void setSender(String sender)
	{
		this.sender = sender;
	}
	public boolean getUseRMI()
	{
		return useRMI;
	}
	public void setUseRMI(boolean useRMI)
	{
		this.useRMI = useRMI;
	}
	
	public boolean isReadFromDisk()
	{
		return readFromDisk;
	}

	public void setReadFromDisk(boolean readFromDisk)
	{
		this.readFromDisk = readFromDisk;
	}

	/**
	 * The accessor name differs from the field it uses: it returns inputfilePath, not filePath.
	 */
	public String getInputFileNameAndPath()
	{
		return inputfilePath;
	}

	public void setInputFileNameAndPath(String inputFilePath)
	{
		this.inputfilePath = inputFilePath;
	}

	public String getCharset()
	{
		return charset;
	}

	public void setCharset(String charset)
	{
		this.charset = charset;
	}

	/**
	 * selectorEncoding is kept only for callers of these deprecated accessors; nothing else in
	 * this class reads it.
	 */
	@Deprecated	
	public String getSelectorEncoding()
	{
		return selectorEncoding;
	}
	
	@Deprecated
	public void setSelectorEncoding(String selectorEncoding)
	{
		this.selectorEncoding = selectorEncoding;
	}
	
	@Deprecated
	public int getCodepage()
	{
		return codepage;
	}
	
	@Deprecated
	public void setCodepage(int codepage)
	{
		this.codepage = codepage;
	}
	
	@Deprecated
	public int getCcsid()
	{
		return ccsid;
	}
	
	@Deprecated
	public void setCcsid(int ccsid)
	{
		this.ccsid = ccsid;
	}
	
	
}
