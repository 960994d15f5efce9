/*
 * Tests the log module of a running server. Lines written through NpcMain.writeLog land in
 * jnpclog.txt and go out by mail, a refused receiver is logged, LOG_SEND_PERIOD is validated, and
 * module status commands stop and restart the log thread. The server and one root client are
 * shared by all tests in the class. The log object is read by reflection from NpcMain's static
 * m_log field, which is null while the log is off. mailLog runs a single send round directly, so
 * no test waits for the thread's period.
 */
package com.quadefen.Jnpc.utl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadefen.Jnpc.NpcMain;
import com.quadefen.Jnpc.NpcRunner;
import com.quadefen.Jnpc.NpcRunner.Client;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JnpcLogTest
{
	static SmtpPeer peer;
	static Client root;

	@BeforeClass
	public static void start() throws Exception
	{
		peer = new SmtpPeer();
		NpcRunner.start("LOG_ENABLED=Enable\r\nLOG_SMTP=127.0.0.1\r\nLOG_SENDER_MAIL_BOX=npc@x.org\r\nLOG_RECEIVER=admin@x.org\r\n");
		// The log file appearing is taken as the sign that the log thread has started; the wait
		// lasts up to 10 s.
		for (int i = 0; i < 100 && !new File("jnpclog.txt").exists(); i++)
			Thread.sleep(100);
		root = new Client();
		assertEquals(0, root.login("root", "root"));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		root.close();
		NpcRunner.stop();
		peer.server.close();
	}

	static JnpcLog log() throws Exception
	{
		// m_log is a static field read through reflection, hence get(null).
		Field f = NpcMain.class.getDeclaredField("m_log");
		f.setAccessible(true);
		return (JnpcLog)f.get(null);
	}

	// one round of what run() does every LOG_SEND_PERIOD hours after writing the controller status
	String mailLog() throws Exception
	{
		JnpcLog log = log();
		// The mail socket must be open before the send and is closed after it, as in one round of
		// run(). The peer's transcript is then read with a 10 s wait.
		assertTrue(log.startMailSocket());
		log.sendJnpcLogMail();
		log.closeMailSocket();
		return peer.next(10);
	}

	@Test
	public void writeLogLinesLandInFileAndAreMailed() throws Exception
	{
		NpcMain.writeLog("probe line");
		String mail = mailLog();
		String line = "\\d{4}/\\d\\d/\\d\\d [AP]M \\d\\d:\\d\\d:\\d\\d probe line";
		String file = SmtpPeer.readLog();
		// The optional leading group allows earlier lines in the file, and the timestamp uses
		// AM/PM form.
		assertTrue(file, file.matches("(?s)(.*\r\n)?" + line + "\r\n.*"));
		assertTrue(mail, mail.matches("(?s)HELO jnpc\nMAIL FROM: <npc@x.org>\nRCPT TO: <admin@x.org>\nDATA\nSubject: Jnpc log\n\n\n"
			+ "(.*\n)?" + line + "\n(.*\n)?\n\\.\nquit\n"));
	}

	@Test
	public void refusedReceiverIsLoggedAndSendPeriodRules() throws Exception
	{
		JnpcLog log = log();
		assertEquals(0, root.setVar("LOG_RECEIVER", "bad@x.org"));
		// The new receiver reaches the log object asynchronously, so the field is polled for up to
		// 10 s before sending.
		for (int i = 0; i < 100 && !"bad@x.org".equals(log.m_receiver); i++)
			Thread.sleep(100);
		String mail = mailLog();
		root.setVar("LOG_RECEIVER", "admin@x.org");
		assertTrue(mail, mail.endsWith("\nRCPT TO: <bad@x.org>\nquit\n"));
		String file = SmtpPeer.readLog();
		assertTrue(file, file.endsWith("\r\nJnpcLog: 550 no such user bad@x.org\r\n"));

		root.setVar("LOG_SEND_PERIOD", "0");
		String failed = " Jnpclog: LOG_SEND_PERIOD is illegal, must > 0.  Log start failed\r\n";
		// Waits until the log object is gone and the failure line is last in the file. A writeLog
		// after that must leave the file unchanged.
		for (int i = 0; i < 100 && (log() != null || !SmtpPeer.readLog().endsWith(failed)); i++)
			Thread.sleep(100);
		assertNull(log());
		NpcMain.writeLog("not logged");
		file = SmtpPeer.readLog();
		assertTrue(file, file.endsWith(failed));
		assertFalse(file.contains("not logged"));
		// 600 hours is more milliseconds than an int holds
		root.setVar("LOG_SEND_PERIOD", "600");
		for (int i = 0; i < 100 && log() == null; i++)
			Thread.sleep(100);
		// 600 h × 3,600,000 ms is 2,160,000,000, above Integer.MAX_VALUE of 2,147,483,647. The 300
		// ms pause lets the restarted thread get past its start before isAlive is checked.
		Thread.sleep(300);
		assertTrue(log().isAlive());
	}

	@Test
	public void moduleStatusSetTurnsLogOffAndOn() throws Exception
	{
		// Command 0x0c with value 0 turns module 1 off. Command 0x0b then reads its status as 0 at
		// offset 12, and the log object is null.
		assertEquals(0, NpcRunner.num(root.modStatus(0x0c, 1, 0), 4, 2));
		assertEquals(0, NpcRunner.num(root.modStatus(0x0b, 1, 0), 12, 2));
		assertNull(log());
		// The file is deleted while the log is off, so the later contains check can only match a
		// line written after the restart.
		new File("jnpclog.txt").delete();

		assertEquals(0, NpcRunner.num(root.modStatus(0x0c, 1, 1), 4, 2));
		assertEquals(1, NpcRunner.num(root.modStatus(0x0b, 1, 0), 12, 2));
		assertTrue(log().isAlive());
		NpcMain.writeLog("log on again");
		assertTrue(SmtpPeer.readLog().contains(" log on again\r\n"));
	}
}
