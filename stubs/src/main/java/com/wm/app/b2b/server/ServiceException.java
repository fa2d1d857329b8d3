/*
 * Stand-in for the checked exception with which a host server service fails.
 */
package com.wm.app.b2b.server;

public class ServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ServiceException(String message)
	{
		super(message);
	}

	public ServiceException(Throwable cause)
	{
		super(cause);
	}
}
