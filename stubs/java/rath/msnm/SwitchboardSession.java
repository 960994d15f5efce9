// Stands in for rath.msnm.SwitchboardSession (MSN client library): a chat session with one friend over the messenger stand-in.
package rath.msnm;

import java.io.IOException;

import messenger.LineClient;

import rath.msnm.msg.MimeMessage;

public class SwitchboardSession
{
	MSNMessenger messenger;
	String friend;

	SwitchboardSession(MSNMessenger messenger, String friend)
	{
		this.messenger = messenger;
		this.friend = friend;
	}

	public void close()
	{
		messenger.sessions.remove(this);
	}

	public void sendMessage(MimeMessage msg) throws IOException
	{
		LineClient c = messenger.line;
		if (c == null || !messenger.sessions.contains(this))
			throw new IOException("session closed");
		String reply = c.ask("SEND " + friend + " " + LineClient.escape(msg.getMessage()));
		if (!reply.equals("OK"))
			throw new IOException(reply);
	}
}
