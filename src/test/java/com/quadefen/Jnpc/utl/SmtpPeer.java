/*
 * Runs a loopback SMTP server on port 25 on a daemon thread that the constructor starts, and
 * handles one client at a time. Each line a client sends gets one reply, except inside DATA, where
 * only the closing "." is answered. When a connection ends, its received lines, each followed by a
 * newline, go into a queue that next() drains in arrival order. The test thread can change the
 * volatile flags between sessions, and run() reads them as each command arrives.
 */
package com.quadefen.Jnpc.utl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// SMTP peer of the tests on 127.0.0.1:25: keeps the lines of each session, refuses "bad@" recipients and, when told, MAIL FROM; when told, it hangs up at AUTH
class SmtpPeer extends Thread
{
	ServerSocket server;
	/**
	 * Raw queue of Strings, one per ended session that sent at least one line.
	 */
	LinkedBlockingQueue sessions = new LinkedBlockingQueue();
	/**
	 * Sent after "250-AUTH " in every EHLO reply, so a change applies from the next EHLO.
	 */
	volatile String auths = "LOGIN PLAIN";
	volatile boolean refuseFrom = false;
	volatile boolean dropAuth = false;

	SmtpPeer() throws Exception
	{
		server = new ServerSocket(25, 5, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
		// Started only after server is assigned, so run() never sees it null.
		start();
	}

	// next finished session that had any line, null when none comes in time
	String next(int seconds) throws InterruptedException
	{
		// poll gives null on timeout; the cast is needed because the queue is raw.
		return (String)sessions.poll(seconds, TimeUnit.SECONDS);
	}

	public void run()
	{
		while (true)
		{
			// A new buffer for each connection, so a failed accept leaves it empty and nothing is
			// queued.
			StringBuffer lines = new StringBuffer();
			try
			{
				Socket s = server.accept();
				try
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					PrintWriter out = new PrintWriter(s.getOutputStream());
					out.print("220 peer ready\r\n");
					out.flush();
					String line, answer;
					int secrets = 0;
					boolean data = false;
					while ((line = in.readLine()) != null)
					{
						lines.append(line).append("\n");
						// Commands match in any case, but the RCPT check below looks at the line
						// as sent, so only a lower-case "bad@" is refused.
						String cmd = line.toUpperCase();
						// Message lines are recorded but not answered until a lone ".".
						if (data)
						{
							if (!line.equals("."))
								continue;
							data = false;
							answer = "250 queued";
						}
						else if (secrets > 0)
							answer = --secrets > 0 ? "334 UGFzc3dvcmQ6" : "235 accepted";
						else if (cmd.startsWith("EHLO"))
							answer = "250-peer\r\n250-AUTH " + auths + "\r\n250 OK";
						else if (cmd.startsWith("HELO"))
							answer = "250 peer";
						else if (cmd.startsWith("AUTH "))
						{
							// Hangs up without a reply; the finally closes the socket, and the
							// lines so far, including the AUTH line, are still queued.
							if (dropAuth)
								break;
							// Only the exact "AUTH LOGIN" waits for two lines; any other
							// mechanism, or LOGIN with an initial response, waits for one.
							secrets = cmd.equals("AUTH LOGIN") ? 2 : 1;
							answer = "334 VXNlcm5hbWU6";
						}
						else if (cmd.startsWith("MAIL FROM:"))
							answer = refuseFrom ? "553 sender refused" : "250 OK";
						else if (cmd.startsWith("RCPT TO:"))
							answer = line.indexOf("bad@") >= 0 ? "550 no such user bad@x.org" : "250 OK";
						else if (cmd.equals("DATA"))
						{
							data = true;
							answer = "354 go on";
						}
						else if (cmd.equals("QUIT"))
							answer = "221 bye";
						else
							answer = "500 unknown";
						out.print(answer + "\r\n");
						out.flush();
						// The 221 goes out first, then the loop ends and the socket closes.
						if (cmd.equals("QUIT"))
							break;
					}
				}
				finally
				{
					s.close();
				}
			}
			catch (Exception e)
			{
				// Once the listening socket is closed, accept throws and the thread ends. Any
				// other failure keeps the partial session and goes on accepting.
				if (server.isClosed())
					return;
			}
			if (lines.length() > 0)
				sessions.add(lines.toString());
		}
	}

	static String readLog() throws Exception
	{
		// Bytes decoded with the platform default charset.
		return new String(java.nio.file.Files.readAllBytes(new File("jnpclog.txt").toPath()));
	}
}
