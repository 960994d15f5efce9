// Client end of the messenger stand-in's line protocol (see MessengerNetwork), used by the org.jcq2k and rath.msnm replacements.
package messenger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

public class LineClient
{
	Socket socket;
	BufferedReader in;
	Writer out;

	public LineClient(String host, int port) throws IOException
	{
		socket = new Socket(host, port);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
	}

	/** Sends one request line and returns the answer line, "OK" or "ERR <code> <reason>". */
	public synchronized String ask(String request) throws IOException
	{
		out.write(request + "\n");
		out.flush();
		String reply = in.readLine();
		if (reply == null)
			throw new IOException("connection closed by the messenger network");
		return reply;
	}

	public static String escape(String text)
	{
		return text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
	}

	public void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
	}
}
