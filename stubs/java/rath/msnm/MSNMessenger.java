// Stands in for rath.msnm.MSNMessenger (MSN client library): a client of the messenger stand-in at the system properties msnm.host and msnm.port (default 127.0.0.1, 1863).
package rath.msnm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import messenger.LineClient;

import rath.msnm.entity.MsnFriend;
import rath.msnm.event.MsnAdapter;

/** login and doCall answer on the listeners before they return. */
public class MSNMessenger
{
	String loginName;
	String password;
	String initialStatus = "NLN";
	LineClient line;
	List listeners = Collections.synchronizedList(new ArrayList());
	List sessions = Collections.synchronizedList(new ArrayList());

	public MSNMessenger(String loginName, String password)
	{
		this.loginName = loginName;
		this.password = password;
	}

	public void addMsnListener(MsnAdapter listener)
	{
		listeners.add(listener);
	}

	/**
	 * The status is only stored, and login never sends it, unlike the MSN library, which sets this
	 * status on the server once logged in.
	 */
	public void setInitialStatus(String status)
	{
		initialStatus = status;
	}

	public boolean isLoggedIn()
	{
		return line != null;
	}

	/** Calls loginComplete, or loginError with the server's code (911 wrong password, 205 unknown id). */
	public void login(String loginName, String password)
	{
		this.loginName = loginName;
		this.password = password;
		String error = null;
		try
		{
			LineClient c = new LineClient(System.getProperty("msnm.host", "127.0.0.1"), Integer.getInteger("msnm.port", 1863).intValue());
			String reply = c.ask("LOGIN " + loginName + " " + password);
			if (reply.equals("OK"))
				line = c;
			else
			{
				c.close();
				error = reply.split(" ")[1];
			}
		}
		catch (IOException e)
		{
			error = e.toString();
		}
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			if (error == null)
				((MsnAdapter) l[i]).loginComplete(new MsnFriend(loginName));
			else
				((MsnAdapter) l[i]).loginError(error);
	}

	public void logout()
	{
		LineClient c = line;
		if (c == null)
			return;
		line = null;
		sessions.clear();
		try
		{
			c.ask("LOGOUT");
		}
		catch (IOException e)
		{
		}
		c.close();
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			((MsnAdapter) l[i]).logoutNotify();
	}

	public SwitchboardSession findSwitchboardSession(String friend)
	{
		Object[] s = sessions.toArray();
		for (int i = 0; i < s.length; i++)
			if (((SwitchboardSession) s[i]).friend.equals(friend))
				return (SwitchboardSession) s[i];
		return null;
	}

	/** Opens a session with friend: switchboardSessionStarted and whoJoinSession, or switchboardSessionAbandon. */
	public void doCall(String friend) throws IOException
	{
		LineClient c = line;
		if (c == null)
			throw new IOException("not logged in");
		String reply = c.ask("CALL " + friend);
		SwitchboardSession session = new SwitchboardSession(this, friend);
		if (reply.equals("OK"))
			sessions.add(session);
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
		{
			MsnAdapter a = (MsnAdapter) l[i];
			if (reply.equals("OK"))
			{
				a.switchboardSessionStarted(session);
				a.whoJoinSession(session, new MsnFriend(friend));
			}
			else
				a.switchboardSessionAbandon(session, reply.substring(4));
		}
	}
}
