package com.evvador.spaziomft.connector.exception;

/**
 * Checked exception for a failed or missing connection to the queue manager; the four
 * constructors pass their arguments through to Exception.
 */
public class ConnectionException extends Exception 
{
	private static final long serialVersionUID = -2385119412347816620L;

	public ConnectionException()
	{
		super();
	}


	public ConnectionException(String message, Throwable cause)
	{
		super(message, cause);
	}


	public ConnectionException(String message)
	{
		super(message);
	}


	public ConnectionException(Throwable cause)
	{
		super(cause);
	}

}
