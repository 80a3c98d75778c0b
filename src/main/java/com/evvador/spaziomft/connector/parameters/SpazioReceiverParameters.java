/*
 * Holds the values that select which messages to receive: queue manager, queue, correlation id,
 * user class, sender, whether consulted messages count, and an internal number. Only the internal
 * number is checked on assignment; every other setter stores its argument as given.
 */
package com.evvador.spaziomft.connector.parameters;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class SpazioReceiverParameters
{	
	private String queueManagerName;
	private String queueName;
	private String corrID;
	private String userClass;
	private String sender;
	private boolean includeConsulted;
	private String internalNumber = null;
		
	public boolean isIncludeConsulted()
	{
		return includeConsulted;
	}
	public void setIncludeConsulted(boolean includeConsulted)
	{
		this.includeConsulted = includeConsulted;
	}
	
	public String getInternalNumber()
	{
		return internalNumber;
	}
	
	/**
	 * Accepts only a "0x" or "0X" prefix followed by characters that Hex.decodeHex can decode, so
	 * "0x0a" passes while "0xa" (odd digit count) and "0x0g" fail. The field keeps the full
	 * string, prefix included, and stays unchanged if the check fails. A null argument throws
	 * NullPointerException and a one-character string throws StringIndexOutOfBoundsException, both
	 * from substring.
	 */
	public void setInternalNumber(String internalNumber) 
	{
		try
		{
			if ( ! internalNumber.substring(0, 2).toUpperCase().equals("0X") )
			{
				throw new IllegalArgumentException("Hexadecimal string format is required i.e. 0x0a");
			}
	        // The decoded bytes are discarded; this call only checks the format. An empty
	        // remainder, as in "0x", decodes to an empty array and is accepted.
	        Hex.decodeHex(internalNumber.substring(2).toCharArray());
	    } catch (DecoderException e) {
	    	e.printStackTrace();
	        throw new IllegalArgumentException("Hexadecimal string format is required i.e. 0x0a");
	    }
		
		this.internalNumber = internalNumber;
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

	public String getUserClass()
	{
		return userClass;
	}

	public void setUserClass(String userClass)
	{
		this.userClass = userClass;
	}

	public String getSender()
	{
		return sender;
	}

	public void setSender(String sender)
	{
		this.sender = sender;
	}

	/**
	 * Lists every field, so the internal number appears with its prefix, or as null if it was
	 * never set.
	 */
	@Override
	public String toString()
	{
		return "SpazioReceiverParameters [queueManagerName=" + queueManagerName + ", queueName=" + queueName + ", corrID=" + corrID
				+ ", userClass=" + userClass + ", sender=" + sender + ", includeConsulted=" + includeConsulted + ", internalNumber=" + internalNumber + "]";
	}


}
