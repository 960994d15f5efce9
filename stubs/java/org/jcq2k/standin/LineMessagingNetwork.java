// Stands in for the ICQ implementation of org.jcq2k.MessagingNetwork: a client of the messenger stand-in (messenger.MessengerNetwork).
package org.jcq2k.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messenger.LineClient;

import org.jcq2k.MessagingNetwork;
import org.jcq2k.MessagingNetworkException;
import org.jcq2k.MessagingNetworkListener;
import org.jcq2k.test.ICQMessagingTest;

/** Host and port of the stand-in come from ICQMessagingTest; one connection per logged-in id. */
public class LineMessagingNetwork implements MessagingNetwork
{
	static final byte NETWORK_ICQ = 1;
	String host;
	int port;
	List listeners = Collections.synchronizedList(new ArrayList());
	Map connections = Collections.synchronizedMap(new HashMap());

	public void init()
	{
		ICQMessagingTest cfg = new ICQMessagingTest();
		host = cfg.REQPARAM_SERVER_HOST;
		port = Integer.parseInt(cfg.REQPARAM_SERVER_PORT.trim());
	}

	public void addMessagingNetworkListener(MessagingNetworkListener listener)
	{
		listeners.add(listener);
	}

	public void login(String id, String password, String[] contacts, int status) throws MessagingNetworkException
	{
		LineClient c;
		String reply;
		try
		{
			c = new LineClient(host, port);
			reply = c.ask("LOGIN " + id + " " + password);
		}
		catch (IOException e)
		{
			throw new MessagingNetworkException(e.toString());
		}
		if (!reply.equals("OK"))
		{
			c.close();
			throw new MessagingNetworkException(reply.substring(4));
		}
		connections.put(id, c);
		fireStatus(id, 1);
	}

	public void logout(String id)
	{
		LineClient c = (LineClient) connections.remove(id);
		if (c == null)
			return;
		try
		{
			c.ask("LOGOUT");
		}
		catch (IOException e)
		{
		}
		c.close();
	}

	public void sendMessage(String from, String to, String text) throws MessagingNetworkException
	{
		LineClient c = (LineClient) connections.get(from);
		if (c == null)
			throw new MessagingNetworkException(from + " is not logged in");
		String reply;
		try
		{
			reply = c.ask("SEND " + to + " " + LineClient.escape(text));
		}
		catch (IOException e)
		{
			throw new MessagingNetworkException(e.toString());
		}
		if (!reply.equals("OK"))
			throw new MessagingNetworkException(reply.substring(4));
	}

	void fireStatus(String id, int status)
	{
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			((MessagingNetworkListener) l[i]).statusChanged(NETWORK_ICQ, id, id, status, 0, null);
	}
}
