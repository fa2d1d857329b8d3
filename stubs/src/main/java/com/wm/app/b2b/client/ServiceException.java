/*
 * Stand-in for the host server client's checked exception: the server cannot be reached, refuses
 * the user, or fails the service.
 */
package com.wm.app.b2b.client;

public class ServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ServiceException(String message)
	{
		super(message);
	}
}
