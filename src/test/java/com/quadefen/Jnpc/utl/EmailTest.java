package com.quadefen.Jnpc.utl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EmailTest
{
	static SmtpPeer peer;
	static NpcMain npc;
	static Email email;

	@BeforeClass
	public static void start() throws Exception
	{
		peer = new SmtpPeer();
		npc = SmtpPeer.startNpc("EMAIL_ENABLED=Enable\nEMAIL_SUBJECT=RAID Event\nEMAIL_SENDER_MAIL_BOX=npc@x.org\n"
			+ "EMAIL_SMTP_SERVER=127.0.0.1\nEMAIL_SMTP_ACCOUNT=npc\nEMAIL_SMTP_PASSWORD=secret\n"
			+ "EMAIL_RECIPIENT1=one@x.org,1\nEMAIL_RECIPIENT2=two@x.org,2\nEMAIL_RECIPIENT3=bad@x.org,3\n");
		for (int i = 0; i < 100 && (email = (Email)NpcMain.m_serviceMap.get("EMAIL")) == null; i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		SmtpPeer.stopNpc(npc, peer);
	}

	// queues a controller event of the given severity as eventsNotify hands it to the service
	void event(int severity)
	{
		EventBase eb = new EventBase();
		eb.uid = 77;
		eb.ip = "127.0.0.1";
		eb.ctlName = "ctl0";
		EventObj eo = new EventObj();
		eo.severity = severity;
		eo.time = "2026/01/02 03:04:05";
		eo.evtString = "[Alert] Disk failed";
		eb.evtObjs.add(eo);
		email.getQueueObj().add(eb);
	}

	String next() throws Exception
	{
		return peer.next(10).replaceFirst("time: \\d{4}/\\d\\d/\\d\\d [AP]M \\d\\d:\\d\\d:\\d\\d\n", "time: T\n");
	}

	@Test
	public void eventMailsEachRecipientOfMatchingSeverity() throws Exception
	{
		event(2);
		String mail = "EHLO jnpc\nAUTH LOGIN\nbnBj\nc2VjcmV0\nMAIL FROM: <npc@x.org>\nRCPT TO: <%s>\nDATA\n"
			+ "Subject: RAID Event, Name:ctl0, UID 77, IP 127.0.0.1, mail date/time: T\n\n"
			+ "2026/01/02 03:04:05, [Alert] Disk failed\n\n.\nquit\n";
		assertEquals(String.format(mail, "one@x.org"), next());
		assertEquals(String.format(mail, "two@x.org"), next());
		assertNull(peer.next(1));
	}

	@Test
	public void authPlainSendsAccountAndPasswordAfterNuls() throws Exception
	{
		peer.auths = "PLAIN";
		event(1);
		String mail = next();
		peer.auths = "LOGIN PLAIN";
		assertTrue(mail, mail.startsWith("EHLO jnpc\nAUTH PLAIN\nAG5wYwBzZWNyZXQ=\nMAIL FROM: <npc@x.org>\n"));
	}

	@Test
	public void refusedRecipientOrSenderEndsMailAndLogsAnswer() throws Exception
	{
		event(3);
		next();
		next();
		String mail = next();
		assertTrue(mail, mail.endsWith("\nRCPT TO: <bad@x.org>\nquit\n"));
		assertTrue(SmtpPeer.readLog().contains(" 550 no such user bad@x.org\r\n"));

		peer.refuseFrom = true;
		event(1);
		mail = next();
		peer.refuseFrom = false;
		assertTrue(mail, mail.endsWith("\nMAIL FROM: <npc@x.org>\nquit\n"));
		assertTrue(SmtpPeer.readLog().contains(" 553 sender refused\r\n"));
	}

	@Test
	public void dummyEventOfCommand0x12SendsRealText() throws Exception
	{
		Socket s = new Socket("127.0.0.1", 58634);
		// login root/root, then command 0x12
		s.getOutputStream().write(new byte[] {0, 1, 1, 0, 4, 0, 0, 0, 4, 0, 0, 0, 'r', 'o', 'o', 't', 'r', 'o', 'o', 't',
			(byte)0xFA, (byte)0xE0, 0, 1, 0x12, 0, (byte)0xFA, (byte)0xE0});
		String mail = next();
		s.close();
		String text = "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d, Name:Dummy Device, ID 1234, Dummy: Controller Initialization Completed";
		assertTrue(mail, mail.matches("(?s).*\nRCPT TO: <one@x.org>\n.*\n\n" + text + "\n\n\\.\nquit\n"));

		Email other = new Email(npc, 3, "EMAIL");
		other.dummyEventsNotify();
		EventObj eo = (EventObj)((EventBase)other.getQueueObj().get(0)).evtObjs.get(0);
		assertTrue(eo.fullEvtString, eo.fullEvtString.matches(text.replaceFirst(", ", ", IP 127.0.0.1,")));
	}
}
