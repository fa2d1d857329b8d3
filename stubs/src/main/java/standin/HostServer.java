/*
 * Stand-in for the host server that 001_deployer's programs call. The real server deploys to and
 * exports from other machines; this one only checks the login, prints one line for each invoked
 * service (its name, the user and each input value, a byte array as its size and SHA-256) and
 * answers with an empty output.
 *
 * Start: standin.HostServer <port> [user password]   (default user Administrator, password manage)
 */
package standin;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class HostServer extends LoopbackServer
{
	private final String user;
	private final String password;
	private final PrintStream log;

	public HostServer(int port, String user, String password, PrintStream log) throws IOException
	{
		super(port);
		this.user = user;
		this.password = password;
		this.log = log;
	}

	@Override
	protected void serve(Socket socket) throws Exception
	{
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		Object givenUser = in.readObject();
		Object givenPassword = in.readObject();
		if (!user.equals(givenUser) || !password.equals(givenPassword))
		{
			out.writeObject("Login refused for user " + givenUser);
			out.flush();
			return;
		}
		out.writeObject(IDataFactory.create());
		out.flush();
		try
		{
			while (true)
			{
				String service = (String) in.readObject();
				IData input = (IData) in.readObject();
				log.println(describe(service, user, input));
				out.writeObject(IDataFactory.create());
				out.flush();
			}
		}
		catch (EOFException e)
		{
			// The client has closed its connection.
		}
	}

	private static String describe(String service, String user, IData input) throws NoSuchAlgorithmException
	{
		StringBuilder line = new StringBuilder(service).append(" user=").append(user);
		for (Map.Entry<String, Object> entry : input.getValues().entrySet())
		{
			line.append(' ').append(entry.getKey()).append('=');
			if (entry.getValue() instanceof byte[])
			{
				byte[] bytes = (byte[]) entry.getValue();
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
				line.append(bytes.length).append(" bytes sha256:").append(String.format("%064x", new BigInteger(1, digest)));
			}
			else
			{
				line.append(entry.getValue());
			}
		}
		return line.toString();
	}

	public static void main(String[] args) throws IOException
	{
		String user = args.length > 2 ? args[1] : "Administrator";
		String password = args.length > 2 ? args[2] : "manage";
		HostServer server = new HostServer(Integer.parseInt(args[0]), user, password, System.out);
		System.out.println("Host server stand-in listening on localhost:" + server.getPort() + " for user " + user);
		server.run();
	}
}
