/*
 * Checks the Fax, Pager and SMS services by starting the server with all three enabled and reading
 * ./modem.log, where each modem call leaves a line. Cases run in name order and share the running
 * services and the root session. Cases a and b send events, b changes the SMS PIN, and d and e
 * change SMS recipients. log, count and waitLog poll that file, and waitLog fails with the whole
 * log when a line does not appear within about 10 s.
 */
package com.quadefen.Jnpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadefen.Jnpc.NpcRunner.Client;
import com.quadefen.Jnpc.utl.Sms;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Fax, Pager and SMS through the IFTNPC stand-in, which logs each modem call to ./modem.log
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModemServicesTest {

	static Client root;

	@BeforeClass
	public static void startServer() throws Exception {
		new File("modem.log").delete();
		// With FAX_MAXCONUT=2, case a expects no fax after one event and one fax carrying both
		// texts after the second.
		NpcRunner.start("AGENT_CFG_UPDATE_PORT=58634\r\nAGENT_ADMIN_PASSWORD=root\r\n"
			+ "FAX_ENABLED=Enable\r\nFAX_MAXCONUT=2\r\nFAX_DEVICE=1\r\nFAX_RECIPIENT1=5550001,1\r\n"
			+ "PAGER_ENABLED=Enable\r\nPAGER_RECIPIENT1=5550002,1\r\nPAGER_RECIPIENT2=5550004,2\r\n"
			+ "SMS_ENABLED=Enable\r\nSMS_PINCODE=\r\nSMS_SEND_PERIOD=10\r\nSMS_RECIPIENT1=5550003,1\r\n");
		waitLog("InitFax ttyS0", 1);
		waitLog("InitPager ttyS0", 1);
		waitLog("InitSms 1 -1  -> 0", 1);
		// Waits up to 10 s for the three services to enter the service map.
		for (int i = 0; i < 100 && NpcMain.m_serviceMap.size() < 3; i++)
			Thread.sleep(100);
		root = new Client();
		assertEquals(0, root.login("root", "root"));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (root != null)
			root.close();
		NpcRunner.stop();
		new File("modem.log").delete();
	}

	static String log() throws Exception {
		File f = new File("modem.log");
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	static int count(String text) throws Exception {
		// Counts matches by splitting with limit -1 so empty ends stay: splitting "xAx" on "x"
		// gives 3 parts, so 2 matches.
		return log().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	static void waitLog(String text, int times) throws Exception {
		for (int i = 0; i < 100 && count(text) < times; i++)
			Thread.sleep(100);
		assertTrue("modem.log lacks " + times + "x " + text + ":\n" + log(), count(text) >= times);
	}

	@Test
	public void a_eventReachesModemThroughFaxPagerAndSms() throws Exception {
		NpcRunner.event(77, 2, "Disk failed A");
		waitLog("SendPager 2026/01/02 03:04:05, IP 127.0.0.1,Name:, ID 77, [Warning] Disk failed A\\n -> true", 1);
		waitLog("SendSms 5550003 2026/01/02 03:04:05, IP 127.0.0.1,Name:, ID 77, [Warning] Disk failed A -> true", 1);
		// Gives the fax half a second to appear, to show that one event alone does not send it.
		Thread.sleep(500);
		assertFalse(log(), log().contains("SendFax"));

		// the second event fills FAX_MAXCONUT, and the fax carries both
		NpcRunner.event(77, 2, "Fan failed B");
		waitLog("SendFax 5550001 2026/01/02 03:04:05, IP 127.0.0.1,Name:, ID 77, [Warning] Disk failed A\\n"
			+ "2026/01/02 03:04:05, IP 127.0.0.1,Name:, ID 77, [Warning] Fan failed B\\n -> true", 1);

		// an event that meets both Pager recipients is paged once
		assertEquals(log(), 1, count("SendPager 2026/01/02 03:04:05, IP 127.0.0.1,Name:, ID 77, [Warning] Disk failed A"));

		// the test event of the config protocol reaches the Pager too
		int pages = count("SendPager ");
		// Command 0x12 in an 8-byte frame answers 0 at 4; the page count must then rise by one.
		assertEquals(0, NpcRunner.num(root.call(Client.msg(0x12, 8)), 4, 2));
		waitLog("SendPager ", pages + 1);
	}

	@Test
	public void b_smsPinChangeReachesModemAndSmsGoesOnSending() throws Exception {
		// A 3-digit PIN gets 9003 and leads to no modem call, while a 4-digit one gets 0 and is
		// both sent to the modem and stored.
		assertEquals(9003, root.setVar("SMS_PINCODE", "123"));
		assertFalse(log().contains("ChangePinSms"));

		assertEquals(0, root.setVar("SMS_PINCODE", "1234"));
		assertTrue(log(), log().contains("ChangePinSms  1234 -> true"));
		assertEquals("1234", NpcMain.cfgHandler().getProperty("SMS_PINCODE"));

		// SMS starts again with the new PIN and goes on sending
		waitLog("InitSms 1 -1 1234 -> 0", 1);
		NpcRunner.event(78, 2, "Disk failed C");
		waitLog("SendSms 5550003 2026/01/02 03:04:05, IP 127.0.0.1,Name:, ID 78, [Warning] Disk failed C -> true", 1);
	}

	@Test
	public void c_smsPinChangeBeforeTheModemIsOpenIsRefused() throws Exception {
		// the SMS thread has not yet opened the modem
		assertEquals(9001, new Sms(NpcRunner.npc, new Integer(9), "SMS").configCheck("SMS_PINCODE", "4321", "1234"));
	}

	@Test
	public void d_recipientChangedWithoutSeverityGetsEverySeverity() throws Exception {
		// A recipient ending in a comma with no severity still receives an event of severity 1.
		assertEquals(0, root.setVar("SMS_RECIPIENT1", "5550005,"));
		NpcRunner.event(79, 1, "Disk failed D");
		waitLog("SendSms 5550005 2026/01/02 03:04:05, IP 127.0.0.1,Name:, ID 79, [Notification] Disk failed D -> true", 1);
	}

	@Test
	public void e_recipientAddedWithoutCommaGetsEverySeverity() throws Exception {
		assertEquals(0, root.setVar("SMS_RECIPIENT2", "5550006"));
		NpcRunner.event(80, 1, "Disk failed E");
		waitLog("SendSms 5550006 2026/01/02 03:04:05, IP 127.0.0.1,Name:, ID 80, [Notification] Disk failed E -> true", 1);
	}
}
