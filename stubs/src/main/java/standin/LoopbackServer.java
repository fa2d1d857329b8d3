/*
 * Part of the stand-ins for the host server and the messaging realm: a server on localhost that
 * serves each connection in a thread of its own. Port 0 takes a free port; getPort tells which.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class LoopbackServer extends Thread
{
	private final ServerSocket serverSocket;

	protected LoopbackServer(int port) throws IOException
	{
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	/**
	 * Serves one connection until the client closes it; the socket is closed afterwards.
	 */
	protected abstract void serve(Socket socket) throws Exception;

	@Override
	public void run()
	{
		while (true)
		{
			final Socket socket;
			try
			{
				socket = serverSocket.accept();
			}
			catch (IOException e)
			{
				return;
			}
			Thread connection = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						serve(socket);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						try
						{
							socket.close();
						}
						catch (IOException e)
						{
							// ignore
						}
					}
				}
			});
			connection.setDaemon(true);
			connection.start();
		}
	}
}
