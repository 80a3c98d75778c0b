/*
 * Checked exception with the four standard constructors, each handing its message, cause or both
 * unchanged to Exception.
 */
package com.evvador.spaziomft.connector.exception;

public class SpazioFileException extends Exception 
{
	private static final long serialVersionUID = 6569571925451656064L;

	public SpazioFileException()
	{
		super();
	}


	public SpazioFileException(String message, Throwable cause)
	{
		super(message, cause);
	}


	public SpazioFileException(String message)
	{
		super(message);
	}


	public SpazioFileException(Throwable cause)
	{
		super(cause);
	}

}
