/*
 * Drives the mail service of a running server against a local SMTP peer and compares the exact
 * command transcript it records for each mail. The server is started once for the class with
 * recipients at levels 1, 2 and 3, and start waits up to 10 s for the EMAIL service to register.
 * Every test reads transcripts in order from the same peer. A transcript left unread therefore
 * shifts what the next read returns.
 */
package com.quadefen.Jnpc.utl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadefen.Jnpc.NpcMain;
import com.quadefen.Jnpc.NpcRunner;
import com.quadefen.Jnpc.NpcRunner.Client;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EmailTest
{
	static SmtpPeer peer;

	@BeforeClass
	public static void start() throws Exception
	{
		peer = new SmtpPeer();
		NpcRunner.start("EMAIL_ENABLED=Enable\r\nEMAIL_SUBJECT=RAID Event\r\nEMAIL_SENDER_MAIL_BOX=npc@x.org\r\n"
			+ "EMAIL_SMTP_SERVER=127.0.0.1\r\nEMAIL_SMTP_ACCOUNT=npc\r\nEMAIL_SMTP_PASSWORD=secret\r\n"
			+ "EMAIL_RECIPIENT1=one@x.org,1\r\nEMAIL_RECIPIENT2=two@x.org,2\r\nEMAIL_RECIPIENT3=bad@x.org,3\r\n"
			+ "LOG_ENABLED=Enable\r\nLOG_SMTP=127.0.0.1\r\nLOG_SENDER_MAIL_BOX=npc@x.org\r\n");
		for (int i = 0; i < 100 && !NpcMain.m_serviceMap.containsKey("EMAIL"); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		NpcRunner.stop();
		peer.server.close();
	}

	String next() throws Exception
	{
		// The mail time changes with every run, so it is replaced by T and the transcripts can be
		// compared as fixed strings.
		return peer.next(10).replaceFirst("time: \\d{4}/\\d\\d/\\d\\d [AP]M \\d\\d:\\d\\d:\\d\\d\n", "time: T\n");
	}

	@Test
	public void eventMailsEachRecipientOfMatchingSeverity() throws Exception
	{
		// Severity 2 reaches the level-1 and level-2 recipients, one transcript each in list
		// order. The level-3 recipient gets nothing, which assertNull checks after a 1 s wait.
		NpcRunner.event(77, 2, "Disk failed");
		String mail = "EHLO jnpc\nAUTH LOGIN\nbnBj\nc2VjcmV0\nMAIL FROM: <npc@x.org>\nRCPT TO: <%s>\nDATA\n"
			+ "Subject: RAID Event, Name:, UID 77, IP 127.0.0.1, mail date/time: T\n\n"
			+ "2026/01/02 03:04:05, [Warning] Disk failed\n\n.\nquit\n";
		assertEquals(String.format(mail, "one@x.org"), next());
		assertEquals(String.format(mail, "two@x.org"), next());
		assertNull(peer.next(1));
	}

	@Test
	public void authPlainSendsAccountAndPasswordAfterNuls() throws Exception
	{
		// The peer then offers only PLAIN. Both methods are restored before the assert, so a
		// failure does not change what later tests see.
		peer.auths = "PLAIN";
		NpcRunner.event(77, 1, "Disk added");
		String mail = next();
		peer.auths = "LOGIN PLAIN";
		assertTrue(mail, mail.startsWith("EHLO jnpc\nAUTH PLAIN\nAG5wYwBzZWNyZXQ=\nMAIL FROM: <npc@x.org>\n"));
	}

	@Test
	public void refusedRecipientOrSenderEndsMailAndLogsAnswer() throws Exception
	{
		NpcRunner.event(77, 3, "Disk failed");
		// Severity 3 reaches all three recipients. The first two transcripts are complete and
		// skipped; the third is refused at RCPT and the client quits.
		next();
		next();
		String mail = next();
		assertTrue(mail, mail.endsWith("\nRCPT TO: <bad@x.org>\nquit\n"));
		assertTrue(SmtpPeer.readLog().contains(" 550 no such user bad@x.org\r\n"));

		peer.refuseFrom = true;
		NpcRunner.event(77, 1, "Disk added");
		mail = next();
		peer.refuseFrom = false;
		assertTrue(mail, mail.endsWith("\nMAIL FROM: <npc@x.org>\nquit\n"));
		assertTrue(SmtpPeer.readLog().contains(" 553 sender refused\r\n"));
	}

	@Test
	public void serverClosingDuringAuthLeavesTheServiceSending() throws Exception
	{
		// With dropAuth set, the peer closes during authentication and the transcript stops after
		// AUTH LOGIN. The second event shows the service still delivers a full mail afterwards.
		peer.dropAuth = true;
		NpcRunner.event(77, 1, "Disk added");
		String mail = next();
		peer.dropAuth = false;
		assertEquals("EHLO jnpc\nAUTH LOGIN\n", mail);
		NpcRunner.event(77, 1, "Disk added");
		mail = next();
		assertTrue(mail, mail != null && mail.endsWith("\n.\nquit\n"));
	}

	@Test
	public void dummyEventOfCommand0x12SendsRealText() throws Exception
	{
		Client root = new Client();
		assertEquals(0, root.login("root", "root"));
		// Command 0x12 raises a dummy event, and a reply field of 0 at offset 4 is taken as
		// success. The pattern checks that the mail body carries the event's own text and that it
		// went to the level-1 recipient.
		assertEquals(0, NpcRunner.num(root.call(Client.msg(0x12, 8)), 4, 2));
		String mail = next();
		root.close();
		String text = "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d, Name:Dummy Device, ID 1234, Dummy: Controller Initialization Completed";
		assertTrue(mail, mail.matches("(?s).*\nRCPT TO: <one@x.org>\n.*\n\n" + text + "\n\n\\.\nquit\n"));
	}
}
