// Stands in for the ICQ and MSN messenger networks: accounts from a small file, prints each delivered message.
package messenger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
 * Start: java messenger.MessengerNetwork [port, 1863] [accounts file, messenger-accounts.txt]
 * The accounts file holds one "<login id> <password>" a line; # starts a comment.
 *
 * Line protocol over TCP, UTF-8; each request line gets one answer line, "OK" or "ERR <code> <reason>":
 *   LOGIN <id> <password>  log in; ERR 205 unknown id, ERR 911 wrong password
 *   CALL <id>              open a session with an account (MSN switchboard); ERR 205 unknown id
 *   SEND <to> <text>       deliver text (backslash, CR and LF written as \\ \r \n) to an account;
 *                          printed as one line "<to> <- <from>: <text>"; ERR 205 unknown id
 *   LOGOUT                 log out; the server closes the connection
 * Before a login every other request gets ERR 401 not logged in; unknown requests get ERR 500.
 */
public class MessengerNetwork extends Thread
{
	static Properties accounts = new Properties();
	Socket socket;

	MessengerNetwork(Socket socket)
	{
		this.socket = socket;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1863;
		FileInputStream file = new FileInputStream(args.length > 1 ? args[1] : "messenger-accounts.txt");
		accounts.load(file);
		file.close();
		ServerSocket server = new ServerSocket(port);
		say("messenger network stand-in on port " + port + ", " + accounts.size() + " accounts");
		while (true)
			new MessengerNetwork(server.accept()).start();
	}

	static synchronized void say(String line)
	{
		System.out.println(line);
	}

	public void run()
	{
		String id = null;
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			String line;
			while ((line = in.readLine()) != null)
			{
				String[] w = line.split(" ", 3);
				String reply = "OK";
				if (w[0].equals("LOGIN") && w.length == 3)
				{
					if (!accounts.containsKey(w[1]))
						reply = "ERR 205 unknown id";
					else if (!accounts.getProperty(w[1]).equals(w[2]))
						reply = "ERR 911 wrong password";
					else
					{
						id = w[1];
						say(id + " logged in");
					}
				}
				else if (id == null)
					reply = "ERR 401 not logged in";
				else if (!w[0].equals("LOGOUT") && !w[0].equals("CALL") && !w[0].equals("SEND"))
					reply = "ERR 500 unknown request";
				else if (!w[0].equals("LOGOUT") && (w.length < 2 || !accounts.containsKey(w[1])))
					reply = "ERR 205 unknown id";
				else if (w[0].equals("SEND"))
					say(w[1] + " <- " + id + ": " + (w.length > 2 ? w[2] : ""));
				out.write(reply + "\n");
				out.flush();
				if (w[0].equals("LOGOUT") && id != null)
					break;
			}
		}
		catch (IOException e)
		{
		}
		if (id != null)
			say(id + " logged out");
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
	}
}
