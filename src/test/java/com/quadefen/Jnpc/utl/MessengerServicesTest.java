/*
 * Runs both messenger services of NpcMain against a separate messenger network process started
 * from the test classes. The process's output lines collect in netLines, which await polls for up
 * to 20 s. The server gets one account for each service and recipients at levels 1 and 3,
 * including one address the network does not know. Tests run in name order because they share the
 * server and the root client. Test a checks delivery by severity, b sets a password and checks the
 * service stays online, and c sets wrong passwords and expects both services to end with a reason.
 */
package com.quadefen.Jnpc.utl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quadefen.Jnpc.NpcMain;
import com.quadefen.Jnpc.NpcRunner;
import com.quadefen.Jnpc.NpcRunner.Client;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** ICQ and MSN services of NpcMain against the messenger network stand-in (stubs/java/messenger). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessengerServicesTest {

	static Process net;
	/**
	 * The list is synchronized because the reader thread adds lines while tests read and clear it.
	 */
	static List netLines = Collections.synchronizedList(new ArrayList());
	static Client root;

	@BeforeClass
	public static void start() throws Exception {
		Files.copy(Paths.get("../../stubs/icq.properties"), Paths.get("icq.properties"), StandardCopyOption.REPLACE_EXISTING);
		// The process uses the same Java binary as the test run. Its error stream is merged into
		// its output, so failures also land in netLines.
		net = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "../classes",
			"messenger.MessengerNetwork", "1863", "../../stubs/messenger-accounts.txt").redirectErrorStream(true).start();
		// The reader runs until the process's output ends. A read failure, such as when the
		// process is destroyed, ends it quietly.
		new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(net.getInputStream(), "UTF-8"));
					String line;
					while ((line = in.readLine()) != null)
						netLines.add(line);
				} catch (Exception e) {
				}
			}
		}.start();
		// The server starts only after the network reports it is listening. Both logins are
		// awaited so both services are online before the first test.
		await("messenger network stand-in on port 1863, 6 accounts");
		NpcRunner.start("ICQ_ENABLED=Enable\r\nICQ_NUMBER=1001\r\nICQ_PASSWORD=icq1001\r\n"
			+ "ICQ_RECIPIENT1=1002,1\r\nICQ_RECIPIENT2=1003,3\r\n"
			+ "MSN_ENABLED=Enable\r\nMSN_USERNAME=alice@example.com\r\nMSN_PASSWORD=msnalice\r\n"
			+ "MSN_RECIPIENT1=bob@example.com,1\r\nMSN_RECIPIENT2=zed@example.com,1\r\nMSN_RECIPIENT3=carol@example.com,3\r\n"
			+ "LOG_ENABLED=Enable\r\nLOG_SMTP=127.0.0.1\r\nLOG_SENDER_MAIL_BOX=npc@x.org\r\n");
		await("1001 logged in");
		await("alice@example.com logged in");
		root = new Client();
		assertEquals(0, root.login("root", "root"));
	}

	@AfterClass
	public static void stop() throws Exception {
		root.close();
		NpcRunner.stop();
		net.destroy();
		new File("icq.properties").delete();
	}

	static void await(String line) throws Exception {
		for (int i = 0; i < 200 && !netLines.contains(line); i++)
			Thread.sleep(100);
		assertTrue(line + " not in " + netLines, netLines.contains(line));
	}

	@Test
	public void a_servicesSendEventsFullTextToRecipientsBySeverity() throws Exception {
		// Severity 3 reaches all four known recipients, and the dummy event of severity 1 reaches
		// the two known level-1 ones. That makes 4 + 2 = 6 deliveries, and the unknown recipient
		// adds none.
		NpcRunner.event(7, 3, "Drive failed");
		// the test event of command 0x12 has severity 1
		assertEquals(0, NpcRunner.num(root.call(Client.msg(0x12, 8)), 4, 2));
		// the stand-in shows CR and LF of the message as \r and \n
		String alert = "2026/01/02 03:04:05, IP 127.0.0.1,Name:, ID 7, [Alert] Drive failed\\r\\n";
		await("1002 <- 1001: " + alert);
		await("1003 <- 1001: " + alert);
		await("bob@example.com <- alice@example.com: " + alert);
		// zed is no account: its session is abandoned and the next recipient is served at once
		await("carol@example.com <- alice@example.com: " + alert);
		// The pattern's doubled backslashes match the literal \r\n text the network prints. The
		// loop recounts from scratch on each pass, for up to 10 s, until both dummy lines are
		// present.
		String dummy = "(1002 <- 1001|bob@example.com <- alice@example.com): \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d, "
			+ "IP 127.0.0.1,Name:Dummy Device, ID 1234, Dummy: Controller Initialization Completed\\\\r\\\\n";
		int dummies = 0, sent = 0;
		for (int i = 0; i < 100 && dummies < 2; i++) {
			Thread.sleep(100);
			dummies = sent = 0;
			for (int j = 0; j < netLines.size(); j++) {
				String line = (String) netLines.get(j);
				if (line.matches(dummy))
					dummies++;
				if (line.contains(" <- "))
					sent++;
			}
		}
		assertEquals(netLines.toString(), 2, dummies);
		assertEquals(6, sent);
	}

	@Test
	public void b_icqPasswordSetThroughConfigKeepsIcqOnlineAndDelivering() throws Exception {
		// Cleared so await sees the login line that follows the password set, not the one from
		// start.
		netLines.clear();
		assertEquals(0, root.setVar("ICQ_PASSWORD", "icq1001"));
		await("1001 logged in");
		NpcRunner.event(8, 1, "Fan failed");
		await("1002 <- 1001: 2026/01/02 03:04:05, IP 127.0.0.1,Name:, ID 8, [Notification] Fan failed\\r\\n");
		// Reads the status of module 7, the first service, with command 0x0b. A value of 1 at
		// offset 12 means it is still on.
		assertEquals(1, NpcRunner.num(root.modStatus(0x0b, 7, 0), 12, 2));
	}

	@Test
	public void c_wrongPasswordEndsServiceOfflineWithReason() throws Exception {
		// Both modules are turned off, and 16-byte notifications are read until two report status
		// 0 at offset 8. The passwords are then changed, and the modules are turned on again until
		// two notifications report 1.
		root.modStatus(0x0c, 7, 0);
		root.modStatus(0x0c, 8, 0);
		for (int off = 0; off < 2;)
			if (NpcRunner.num(root.next(16), 8, 2) == 0)
				off++;
		root.setVar("ICQ_PASSWORD", "wrong");
		root.setVar("MSN_PASSWORD", "wrong");
		root.modStatus(0x0c, 7, 1);
		root.modStatus(0x0c, 8, 1);
		for (int on = 0; on < 2;)
			if (NpcRunner.num(root.next(16), 8, 2) == 1)
				on++;
		// ICQ tries four logins and MSN three, 10 s apart
		for (int i = 0; i < 450 && (NpcMain.cfgHandler().IsEnabled(ConfigHandler.ICQ) || NpcMain.cfgHandler().IsEnabled(ConfigHandler.MSN)); i++)
			Thread.sleep(100);
		// Notifications are keyed by the module number at offset 4. A notification with status 0
		// carries a reason whose length is at offset 10 and whose text starts at offset 12. The
		// loop blocks until both modules have sent one.
		HashMap reason = new HashMap();
		while (reason.size() < 2) {
			byte[] f = root.next(16);
			if (NpcRunner.num(f, 8, 2) == 0)
				reason.put(new Integer(NpcRunner.num(f, 4, 4)), new String(f, 12, NpcRunner.num(f, 10, 2)));
		}
		assertEquals("ICQ has failed after retrying 3 times, service will be terminated", reason.get(new Integer(7)));
		assertEquals("MSN login err.911 - Authentication failed", reason.get(new Integer(8)));
		String log = new String(Files.readAllBytes(Paths.get("jnpclog.txt")));
		assertTrue(log, log.contains(" ICQ 1001 login fail!\r\n"));
		assertTrue(log, log.contains(" 911 wrong password\r\n"));
	}
}
