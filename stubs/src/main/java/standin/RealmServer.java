/*
 * Stand-in for the messaging realm that 003_java's services act on (the real server cannot be
 * had). It holds stores in memory: a store has a type (channel or queue), a slash-separated name
 * such as /orders/new and attributes key=value, kept as its definition line
 * "<type> <name> [key=value ...]". It prints each change.
 *
 * Protocol, a line a request; each reply is zero or more lines, then "OK" or "ERR <reason>":
 *   VERSION                          the realm's version
 *   LIST                             every store's definition
 *   GET <name>                       the store's definition, or no line when there is none
 *   PUT <type> <name> [key=value ...] create or replace a store
 *   DELETE <name>                    delete a store; refused for an unknown one
 *
 * Start: standin.RealmServer <port>
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RealmServer extends LoopbackServer
{
	public static final String VERSION = "1.0";

	private final Map<String, String> stores = new TreeMap<String, String>();
	private final PrintStream log;

	public RealmServer(int port, PrintStream log) throws IOException
	{
		super(port);
		this.log = log;
	}

	@Override
	protected void serve(Socket socket) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
		String request = null;
		while ((request = in.readLine()) != null)
		{
			for (String line : answer(request.trim()))
			{
				out.print(line + "\n");
			}
			out.flush();
		}
	}

	private List<String> answer(String request)
	{
		String[] words = request.split("\\s+");
		String name = words.length > 1 ? words[1] : "";
		List<String> reply = new ArrayList<String>();
		synchronized (stores)
		{
			if (words[0].equals("VERSION"))
			{
				reply.add(VERSION);
			}
			else if (words[0].equals("LIST"))
			{
				reply.addAll(stores.values());
			}
			else if (words[0].equals("GET") && stores.containsKey(name))
			{
				reply.add(stores.get(name));
			}
			else if (words[0].equals("PUT"))
			{
				if (words.length < 3 || !(words[1].equals("channel") || words[1].equals("queue")))
				{
					return single("ERR a store needs the type channel or queue and a name");
				}
				String definition = request.substring(request.indexOf(' ') + 1);
				String earlier = stores.put(words[2], definition);
				log.println((earlier == null ? "created " : "replaced ") + definition);
			}
			else if (words[0].equals("DELETE"))
			{
				if (stores.remove(name) == null)
				{
					return single("ERR no store " + name);
				}
				log.println("deleted " + name);
			}
			else if (!words[0].equals("GET"))
			{
				return single("ERR unknown request " + words[0]);
			}
		}
		reply.add("OK");
		return reply;
	}

	private static List<String> single(String line)
	{
		List<String> reply = new ArrayList<String>();
		reply.add(line);
		return reply;
	}

	public static void main(String[] args) throws IOException
	{
		RealmServer server = new RealmServer(Integer.parseInt(args[0]), System.out);
		System.out.println("Messaging realm stand-in listening on localhost:" + server.getPort());
		server.run();
	}
}
