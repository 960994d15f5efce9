package com.quadefen.Jnpc.utl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;
import com.quadefen.Jnpc.NpcRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** ICQ and MSN services of NpcMain against the messenger network stand-in (stubs/java/messenger). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessengerServicesTest {

	static List before;
	static Process net;
	static List netLines = Collections.synchronizedList(new ArrayList());
	static NpcMain npc;

	@BeforeClass
	public static void start() throws Exception {
		before = Arrays.asList(new File(".").list());
		Files.copy(Paths.get("../../stubs/icq.properties"), Paths.get("icq.properties"), StandardCopyOption.REPLACE_EXISTING);
		String cfg = "ICQ_ENABLED=Enable\r\nICQ_NUMBER=1001\r\nICQ_PASSWORD=icq1001\r\n"
			+ "ICQ_RECIPIENT1=1002,1\r\nICQ_RECIPIENT2=1003,3\r\n"
			+ "MSN_ENABLED=Enable\r\nMSN_USERNAME=alice@example.com\r\nMSN_PASSWORD=msnalice\r\n"
			+ "MSN_RECIPIENT1=bob@example.com,1\r\nMSN_RECIPIENT2=zed@example.com,1\r\nMSN_RECIPIENT3=carol@example.com,3\r\n";
		StringBuffer hex = new StringBuffer();
		byte[] b = cfg.getBytes();
		for (int i = 0; i < b.length; i++)
			hex.append(String.format("%02X", b[i]));
		FileOutputStream out = new FileOutputStream("config");
		out.write(hex.toString().getBytes());
		out.close();

		net = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "../classes",
			"messenger.MessengerNetwork", "1863", "../../stubs/messenger-accounts.txt").redirectErrorStream(true).start();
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
		await("messenger network stand-in on port 1863, 6 accounts");
		npc = new NpcMain();
		await("1001 logged in");
		await("alice@example.com logged in");
		for (int i = 0; i < 100 && NpcMain.m_serviceMap.size() < 2; i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() throws Exception {
		net.destroy();
		String[] now = new File(".").list();
		for (int i = 0; i < now.length; i++)
			if (!before.contains(now[i]))
				NpcRunner.delete(new File(now[i]));
	}

	static void await(String line) throws Exception {
		for (int i = 0; i < 200 && !netLines.contains(line); i++)
			Thread.sleep(100);
		assertTrue(line + " not in " + netLines, netLines.contains(line));
	}

	static EventObj evt(int severity, String text) {
		EventObj eo = new EventObj();
		eo.severity = severity;
		eo.fullEvtString = text;
		return eo;
	}

	@Test
	public void a_servicesSendEventsFullTextToRecipientsBySeverity() throws Exception {
		String note = "2026/12/12 10:00:00, IP 127.0.0.1,Name:ctl, ID 7, [Notification] Drive added";
		String alert = "2026/12/12 10:00:05, IP 127.0.0.1,Name:ctl, ID 7, [Alert] Drive failed";
		String[] service = { "ICQ", "MSN" };
		for (int i = 0; i < service.length; i++) {
			EventBase eb = new EventBase();
			eb.evtObjs.add(evt(1, note));
			eb.evtObjs.add(evt(3, alert));
			((ServiceBase) NpcMain.m_serviceMap.get(service[i])).getQueueObj().add(eb);
		}
		// the stand-in shows CR and LF of the message as \r and \n
		String both = note + "\\r\\n" + alert + "\\r\\n";
		await("1002 <- 1001: " + both);
		await("1003 <- 1001: " + alert + "\\r\\n");
		await("bob@example.com <- alice@example.com: " + both);
		// zed is no account: its session is abandoned and the next recipient is served at once
		await("carol@example.com <- alice@example.com: " + alert + "\\r\\n");
		int sent = 0;
		for (int i = 0; i < netLines.size(); i++)
			if (((String) netLines.get(i)).contains(" <- "))
				sent++;
		assertEquals(4, sent);
	}

	@Test
	public void b_wrongPasswordEndsServiceOfflineWithReason() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				log.write(b);
				out.write(b);
			}
		}, true));
		NpcMain.cfgHandler().setProperty("ICQ_PASSWORD", "wrong");
		NpcMain.cfgHandler().setProperty("MSN_PASSWORD", "wrong");
		Msn.RETRY_TIME = 0;
		Icq2k icq = new Icq2k(npc, new Integer(7), "ICQ");
		Msn msn = new Msn(npc, new Integer(8), "MSN");
		assertTrue(icq.initialize());
		assertTrue(msn.initialize());
		msn.join(10000);
		icq.join(45000);
		System.setOut(out);
		assertFalse(msn.isAlive() || icq.isAlive());
		assertEquals("MSN login err.911 - Authentication failed", msn.m_outString);
		assertEquals("ICQ has failed after retrying 3 times, service will be terminated", icq.m_outString);
		assertTrue(log.toString().contains("ICQ 1001 login fail!"));
		assertTrue(log.toString().contains(" 911 wrong password"));
		assertFalse(NpcMain.cfgHandler().IsEnabled(ConfigHandler.ICQ) || NpcMain.cfgHandler().IsEnabled(ConfigHandler.MSN));
	}
}
