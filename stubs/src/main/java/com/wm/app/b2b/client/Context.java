/*
 * Stand-in for the host server's client connection. It speaks Java serialization with the host
 * server stand-in (standin.HostServer): the user and password first, then per call the service
 * name and its input IData. A reply that is a String is a refusal or a failure.
 */
package com.wm.app.b2b.client;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class Context
{
	private Socket socket = null;
	private ObjectOutputStream out = null;
	private ObjectInputStream in = null;

	public void connect(String host, int port, String user, String password) throws ServiceException
	{
		try
		{
			socket = new Socket(host, port);
			out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(user);
			out.writeObject(password);
			out.flush();
			in = new ObjectInputStream(socket.getInputStream());
			reply();
		}
		catch (IOException e)
		{
			throw new ServiceException("Cannot connect to " + host + ":" + port + ": " + e);
		}
	}

	public IData invoke(NSName service, IData input) throws ServiceException
	{
		try
		{
			out.writeObject(service.toString());
			out.writeObject(input);
			out.flush();
			return reply();
		}
		catch (IOException e)
		{
			throw new ServiceException("Cannot invoke " + service + ": " + e);
		}
	}

	/**
	 * Closes the connection, which ends the session on the server; without one it does nothing.
	 */
	public void disconnect()
	{
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (IOException e)
		{
			// The session is gone either way.
		}
	}

	private IData reply() throws IOException, ServiceException
	{
		try
		{
			Object answer = in.readObject();
			if (answer instanceof String)
			{
				throw new ServiceException((String) answer);
			}
			return (IData) answer;
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException(e);
		}
	}
}
