/*
 * Checked exception that adds nothing of its own: its four constructors pass an optional message
 * and cause straight to Exception.
 */
package com.evvador.spaziomft.connector.exception;

public class SPMessageRetrievingPayloadException extends Exception
{
	
	private static final long serialVersionUID = 7010045418843963251L;

	public SPMessageRetrievingPayloadException()
	{
		super();
	}

	
	public SPMessageRetrievingPayloadException(String message)
	{
		super(message);
	}

	
	public SPMessageRetrievingPayloadException(Throwable cause)
	{
		super(cause);
	}

	
	public SPMessageRetrievingPayloadException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
