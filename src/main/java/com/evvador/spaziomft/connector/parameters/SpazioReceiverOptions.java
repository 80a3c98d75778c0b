/*
 * Mutable holder of receive-side settings: character set, buffering and prefetch sizes, whether a
 * copy stays on the server, and where received data goes (a path and file name, or an
 * OutputStream). Every field is read and written only through plain getters and setters with no
 * validation, so keeping related values consistent is up to the caller.
 */
package com.evvador.spaziomft.connector.parameters;

import java.io.OutputStream;

public class SpazioReceiverOptions
{
	/**
	 * Both numeric encoding fields default to -1 and are reached only through deprecated
	 * accessors; nothing here checks their range.
	 */
	private int codepage = -1;
	private int ccsid = -1;
	private boolean useRMI;
	private boolean inputBuffering = true;
	private int prefetchedRecordNumber = 50;
	/**
	 * The default is 50 * 638 = 31900 bytes, matching the default prefetchedRecordNumber of 50,
	 * but the two setters are independent. Changing one does not update the other.
	 */
	private int inputBufferSize = 50 * 638;//Multiply predefinedRecLen by prefetchedRecNo

	private boolean leaveCopyOnServer;
	private boolean receiveOnFile = false;
	private String outputPath = null;
	private String outputFileName = null;
	private OutputStream outputStream = null;
	private String charset = null;

	/**
	 * Defaults to 0; the value is stored as given, and nothing here interprets it.
	 */
	private long timeoutMillis = 0L;

	public boolean getInputBuffering()
	{
		return inputBuffering;
	}

	public boolean getLeaveCopyOnServer()
	{
		return leaveCopyOnServer;
	}

	public void setLeaveCopyOnServer(boolean leaveCopyOnServer)
	{
		this.leaveCopyOnServer = leaveCopyOnServer;
	}

	public void setInputBuffering(boolean inputBuffering)
	{
		this.inputBuffering = inputBuffering;
	}
	
	public int getPrefetchedRecordNumber()
	{
		return prefetchedRecordNumber;
	}

	
	public int getInputBufferSize()
	{
		return inputBufferSize;
	}

	public void setInputBufferSize(int inputBufferSize)
	{
		this.inputBufferSize = inputBufferSize;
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

	public String getCharset()
	{
		return charset;
	}

	public void setCharset(String charset)
	{
		this.charset = charset;
	}

	public boolean isUseRMI()
	{
		return useRMI;
	}

	public void setUseRMI(boolean useRMI)
	{
		this.useRMI = useRMI;
	}


	
	public boolean isReceiveOnFile()
	{
		return receiveOnFile;
	}

	/**
	 * The setter name says disk but writes receiveOnFile, the same field that isReceiveOnFile
	 * reads.
	 */
	public void setReceiveOnDisk(boolean receiveOnFile)
	{
		this.receiveOnFile = receiveOnFile;
	}

	public String getOutputPath()
	{
		return outputPath;
	}

	public void setOutputPath(String outputPath)
	{
		this.outputPath = outputPath;
	}


	public String getOutputFileName()
	{
		return outputFileName;
	}

	/**
	 * Returns the stored stream itself, so the caller and this object share one instance.
	 */
	public OutputStream getOutputStream()
	{
		return outputStream;
	}

	public void setOutputStream(OutputStream outputStream)
	{
		this.outputStream = outputStream;
	}

	public void setOutputFileName(String outputFileName)
	{
		this.outputFileName = outputFileName;
	}

	
	public void setPrefetchedRecordNumber(int prefetchedRecordNumber)
	{
		this.prefetchedRecordNumber = prefetchedRecordNumber;
	}

	public long getTimeoutMillis()
	{
		return timeoutMillis;
	}

	public void setTimeoutMillis(long timeoutMillis)
	{
		this.timeoutMillis = timeoutMillis;
	}	
}
