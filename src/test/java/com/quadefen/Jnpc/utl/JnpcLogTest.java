package com.quadefen.Jnpc.utl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadefen.Jnpc.NpcMain;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JnpcLogTest
{
	static SmtpPeer peer;
	static NpcMain npc;

	@BeforeClass
	public static void start() throws Exception
	{
		peer = new SmtpPeer();
		npc = SmtpPeer.startNpc("");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		SmtpPeer.stopNpc(npc, peer);
	}

	static JnpcLog log() throws Exception
	{
		Field f = NpcMain.class.getDeclaredField("m_log");
		f.setAccessible(true);
		return (JnpcLog)f.get(null);
	}

	// one round of what run() does every LOG_SEND_PERIOD hours after writing the controller status
	String mailLog() throws Exception
	{
		JnpcLog log = log();
		assertTrue(log.startMailSocket());
		log.sendJnpcLogMail();
		log.closeMailSocket();
		return peer.next(10);
	}

	@Test
	public void writeLogLinesLandInFileAndAreMailed() throws Exception
	{
		NpcMain.writeLog("probe line");
		String file = SmtpPeer.readLog();
		assertTrue(file, file.matches("(?s).*\\d{4}/\\d\\d/\\d\\d [AP]M \\d\\d:\\d\\d:\\d\\d probe line\r\n"));
		String mail = mailLog();
		assertTrue(mail, mail.startsWith("HELO jnpc\nMAIL FROM: <npc@x.org>\nRCPT TO: <admin@x.org>\nDATA\nSubject: Jnpc log\n\n\n"
			+ file.replace("\r\n", "\n")));
		assertTrue(mail, mail.endsWith("\n\n.\nquit\n"));
	}

	@Test
	public void refusedReceiverIsLoggedAndSendPeriodRules() throws Exception
	{
		npc.ConfigUpdate("LOG_RECEIVER", "bad@x.org", "admin@x.org");
		String mail = mailLog();
		npc.ConfigUpdate("LOG_RECEIVER", "admin@x.org", "bad@x.org");
		assertTrue(mail, mail.endsWith("\nRCPT TO: <bad@x.org>\nquit\n"));
		String file = SmtpPeer.readLog();
		assertTrue(file, file.endsWith("\r\nJnpcLog: 550 no such user bad@x.org\r\n"));

		npc.setCfgVariable("LOG_SEND_PERIOD", "0");
		npc.ConfigUpdate("LOG_SEND_PERIOD", "0", "1");
		assertNull(log());
		NpcMain.writeLog("not logged");
		file = SmtpPeer.readLog();
		assertTrue(file, file.endsWith(" Jnpclog: LOG_SEND_PERIOD is illegal, must > 0.  Log start failed\r\n"));
		assertFalse(file.contains("not logged"));
		// 600 hours is more milliseconds than an int holds
		npc.setCfgVariable("LOG_SEND_PERIOD", "600");
		npc.ConfigUpdate("LOG_SEND_PERIOD", "600", "0");
		Thread.sleep(300);
		assertTrue(log().isAlive());
	}
}
