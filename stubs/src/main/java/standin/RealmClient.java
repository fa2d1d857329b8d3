/*
 * Stand-in for the messaging realm's client library: it speaks the text protocol of
 * standin.RealmServer, one connection a request. A realm that cannot be reached, or that refuses
 * a request, is an IOException.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class RealmClient
{
	private final String host;
	private final int port;

	public RealmClient(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public String getVersion() throws IOException
	{
		return request("VERSION").get(0);
	}

	/**
	 * The definition line of every store, "<type> <name> [key=value ...]".
	 */
	public List<String> listStores() throws IOException
	{
		return request("LIST");
	}

	/**
	 * The store's definition line, or null when the realm holds no store of that name.
	 */
	public String getStore(String name) throws IOException
	{
		List<String> reply = request("GET " + name);
		return reply.isEmpty() ? null : reply.get(0);
	}

	/**
	 * Creates or replaces the store that the definition line describes.
	 */
	public void putStore(String definition) throws IOException
	{
		request("PUT " + definition);
	}

	/**
	 * Returns false when the realm holds no store of that name.
	 */
	public boolean deleteStore(String name) throws IOException
	{
		return send("DELETE " + name).get(0).equals("OK");
	}

	private List<String> request(String request) throws IOException
	{
		List<String> reply = send(request);
		String status = reply.remove(reply.size() - 1);
		if (!status.equals("OK"))
		{
			throw new IOException("The realm refused " + request + ": " + status);
		}
		return reply;
	}

	private List<String> send(String request) throws IOException
	{
		Socket socket = new Socket(host, port);
		try
		{
			OutputStream out = socket.getOutputStream();
			out.write((request + "\n").getBytes("UTF-8"));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			List<String> reply = new ArrayList<String>();
			String line = null;
			while ((line = in.readLine()) != null)
			{
				reply.add(line);
				if (line.equals("OK") || line.startsWith("ERR"))
				{
					return reply;
				}
			}
			throw new IOException("The realm closed the connection during " + request);
		}
		finally
		{
			socket.close();
		}
	}
}
