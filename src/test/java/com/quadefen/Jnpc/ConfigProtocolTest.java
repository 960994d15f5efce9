/*
 * Exercises the config protocol against one server started for the whole class, with a root
 * session logged in once. Cases send frames through NpcRunner.Client and read answer codes and
 * strings at fixed little-endian offsets; several also check the stored configuration through
 * NpcMain.cfgHandler(). Cases share the server and session in no set order, so those that start a
 * service, add a plug-in or create files undo it before they end.
 */
package com.quadefen.Jnpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quadefen.Jnpc.NpcRunner.Client;
import com.quadefen.Jnpc.utl.FileConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigProtocolTest {
	/**
	 * Logged in once in startServer and closed in stopServer; a case that logs it out logs it in
	 * again.
	 */
	static Client root;

	@BeforeClass
	public static void startServer() throws Exception {
		NpcRunner.start(null);
		root = new Client();
		assertEquals(0, root.login("root", "root"));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		root.close();
		NpcRunner.stop();
	}

	@Test
	public void loginAnswersEachUserCase() throws Exception {
		Client c = new Client();
		// a request before login gets no answer
		c.send(Client.msg(0x20, 6));
		c.send(Client.loginMsg("admin", "root"));
		// The login answer has command 1 at bytes 2..3, result 102 for name admin at 4..5, and the
		// version text at 10 with its length at 8.
		byte[] f = c.frame();
		assertEquals(1, NpcRunner.num(f, 2, 2));
		assertEquals(102, NpcRunner.num(f, 4, 2));
		assertEquals(NpcMain.JNPC_VERSION, new String(f, 10, NpcRunner.num(f, 8, 2)));

		// Codes as the server gives them: 100 for root/root while the shared root session is in,
		// 101 for a wrong password or for a guest with one, and 0 for a guest with an empty
		// password.
		assertEquals(100, c.login("root", "root"));
		assertEquals(101, c.login("root", "toor"));
		assertEquals(101, c.login("guest", "x"));
		assertEquals(0, c.login("guest", ""));
		assertEquals("58634", c.getVar("AGENT_CFG_UPDATE_PORT"));
		c.close();
		// root logs out and in again
		root.call(Client.msg(2, 4));
		assertEquals(0, root.login("root", "root"));
	}

	@Test
	public void variablesAreSetAndCheckedBeforeTheyAreStored() throws Exception {
		assertEquals(0, root.setVar("EMAIL_SUBJECT", "Array alarm"));
		assertEquals("Array alarm", root.getVar("EMAIL_SUBJECT"));
		assertEquals("Array alarm", NpcMain.cfgHandler().getProperty("EMAIL_SUBJECT"));
		// Command 0x21 stores and 0x20 reads back, both with length-prefixed strings; the read
		// answer holds the value at 10 with its length at 8.
		root.strs(0x21, new String[] { "UI_LAYOUT", "wide" });
		byte[] f = root.strs(0x20, new String[] { "UI_LAYOUT" });
		assertEquals("wide", new String(f, 10, NpcRunner.num(f, 8, 2)));

		String[][] refused = { { "SNMP_ENABLED", "On" }, { "SNMP_SEVERITY", "4" }, { "SNMP_LOCAL_HOST", "10.0.0.256" },
				{ "SNMP_RECIPIENT1", "10.0.0,2" }, { "AGENT_PORT", "58a" }, { "LOG_RECEIVER", "a@b@c" } };
		// Each bad value gets result 4 and leaves the stored value different from it.
		for (int i = 0; i < refused.length; i++) {
			assertEquals(refused[i][0], 4, root.setVar(refused[i][0], refused[i][1]));
			assertFalse(refused[i][1].equals(root.getVar(refused[i][0])));
		}
		assertEquals(0, root.setVar("AGENT_ADDR1", "127.0.0.9"));
		// A second agent address equal to the first gets 3, and its slot stays empty.
		assertEquals(3, root.setVar("AGENT_ADDR2", "127.0.0.9"));
		assertEquals("", root.getVar("AGENT_ADDR2"));
	}

	@Test
	public void guestReadsButChangesNothing() throws Exception {
		Client guest = new Client();
		assertEquals(0, guest.login("guest", ""));
		// The server sends no answer to a guest's set, so the 1 s timeout turns that silence into
		// the expected SocketTimeoutException.
		guest.socket.setSoTimeout(1000);
		try {
			guest.setVar("EMAIL_SUBJECT", "Set by guest");
			fail("guest set a variable");
		} catch (SocketTimeoutException e) {
		}
		assertFalse("Set by guest".equals(guest.getVar("EMAIL_SUBJECT")));
		guest.close();
	}

	@Test
	public void shortFrameEndsItsConnection() throws Exception {
		Client c = new Client();
		c.login("guest", "");
		// A get frame of only 4 bytes, without the module and name fields that keyCmd adds; the
		// server closes the connection, so read returns -1.
		c.send(Client.msg(7, 4));
		assertEquals(-1, c.in.read());
		c.close();
	}

	@Test
	public void pluginModuleVariableIsStored() throws Exception {
		assertEquals(0, root.setVar(11, "LAMP_HOST,IP", "127.0.0.5"));
		assertEquals("127.0.0.5", root.getVar("LAMP_HOST,IP"));
	}

	@Test
	public void recipientsFillTheFirstFreeIndexAndDeletingRenumbersTheRest() throws Exception {
		assertEquals(0, root.setVar("EMAIL_RECIPIENT1", "a@x.com,1"));
		assertEquals(0, root.setVar("EMAIL_RECIPIENT2", "b@x.com,2"));
		// Index 7 lands at 3, the first free index after 1 and 2.
		assertEquals(0, root.setVar("EMAIL_RECIPIENT7", "c@x.com,3"));
		assertEquals("c@x.com,3", root.getVar("EMAIL_RECIPIENT3"));

		// Deleting recipient 1 moves 2 to 1 and 3 to 2, leaving 3 empty.
		root.keyCmd(0xd, "EMAIL_RECIPIENT1");
		assertEquals("b@x.com,2", root.getVar("EMAIL_RECIPIENT1"));
		assertEquals("c@x.com,3", root.getVar("EMAIL_RECIPIENT2"));
		assertEquals("", root.getVar("EMAIL_RECIPIENT3"));
	}

	@Test
	public void moduleStatusStartsAndStopsAServiceAndModulesAreNamed() throws Exception {
		// Command 0xc sets module 2 to status 1, and the answer's result at 4 is 0. A separate
		// command-16 frame reports the module at 4..7 and the status at 8..9; command 0xb queries
		// it with the status at 12.
		assertEquals(0, NpcRunner.num(root.modStatus(0xc, 2, 1), 4, 2));
		byte[] f = root.next(16);
		assertEquals(2, NpcRunner.num(f, 4, 4));
		assertEquals(1, NpcRunner.num(f, 8, 2));
		assertEquals(1, NpcRunner.num(root.modStatus(0xb, 2, 0), 12, 2));
		assertTrue(NpcMain.m_serviceMap.containsKey("SNMP"));
		// Command 5 answers 12 bytes with the module count 2 at 8; command 6 then names modules 2
		// and 10.
		byte[] mods = root.call(Client.msg(5, 4));
		assertEquals(12, mods.length);
		assertEquals(2, NpcRunner.num(mods, 8, 4));
		String[] names = { "SNMP trap", "Auto Discovery" };
		for (int i = 0; i < 2; i++) {
			f = root.modStatus(6, 2 + 8 * i, 0);
			assertEquals(names[i], new String(f, 12, NpcRunner.num(f, 8, 2)));
		}

		root.modStatus(0xc, 2, 0);
		assertEquals(0, NpcRunner.num(root.next(16), 8, 2));
		assertEquals(0, NpcRunner.num(root.modStatus(0xb, 2, 0), 12, 2));
		assertFalse(NpcMain.m_serviceMap.containsKey("SNMP"));
	}

	@Test
	public void wholeConfigIsSentAsHexText() throws Exception {
		root.setVar("EMAIL_SMTP_SERVER", "127.0.0.1");
		byte[] f = root.call(Client.msg(0xa, 4));
		FileConverter conv = new FileConverter();
		assertTrue(conv.ReadBinByte(Arrays.copyOfRange(f, 10, 10 + NpcRunner.num(f, 8, 2))));
		assertTrue(conv.getTextString().contains("AGENT_CFG_UPDATE_PORT=58634"));
		assertTrue(conv.getTextString().contains("EMAIL_SMTP_SERVER=127.0.0.1"));
	}

	@Test
	public void pluginCommandsKeepPluginsAndReceivers() throws Exception {
		new File("plugin/alarm.sh").createNewFile();
		// Command 0x50 lists the files in the plugin directory.
		assertEquals(Arrays.asList("alarm.sh"), NpcRunner.strings(root.call(Client.msg(0x50, 4))));
		String[] plugin = { "Alarm light", "light", "alarm.sh" };
		assertEquals(0, NpcRunner.num(root.strs(0x51, plugin), 4, 2));
		// Adding the same plug-in a second time answers 50000.
		assertEquals(50000, NpcRunner.num(root.strs(0x51, plugin), 4, 2));
		assertEquals("alarm.sh", NpcMain.cfgHandler().getProperty("plugin_light_program"));
		assertEquals(0, NpcRunner.num(root.strs(0x53, new String[] { "light", "lamp1" }), 4, 2));
		// Command 0x53 adds a receiver; a receiver for an unknown plug-in gets 200.
		assertEquals(200, NpcRunner.num(root.strs(0x53, new String[] { "none", "lamp1" }), 4, 2));
		// Command 0x55 lists each plug-in as name, label and program; 0x56 lists a plug-in's
		// receivers.
		assertEquals(Arrays.asList("light", "Alarm light", "alarm.sh"),
				NpcRunner.strings(root.call(Client.msg(0x55, 4))));
		assertEquals(Arrays.asList("lamp1"), NpcRunner.strings(root.strs(0x56, new String[] { "light" })));

		root.strs(0x54, new String[] { "light", "lamp1" });
		assertEquals(0, NpcRunner.strings(root.strs(0x56, new String[] { "light" })).size());
		// Command 0x54 drops one receiver; 0x52 removes the plug-in together with its label
		// property and its receivers.
		root.strs(0x52, new String[] { "light" });
		assertEquals(0, NpcRunner.strings(root.call(Client.msg(0x55, 4))).size());
		assertNull(NpcMain.cfgHandler().getProperty("plugin_light_label"));
		assertEquals(0, NpcRunner.strings(root.strs(0x56, new String[] { "light" })).size());
		new File("plugin/alarm.sh").delete();
	}

	@Test
	public void manyPluginFilesAreAllListed() throws Exception {
		for (int i = 0; i < 100; i++)
			new File("plugin/program" + i + ".sh").createNewFile();
		List names = NpcRunner.strings(root.call(Client.msg(0x50, 4)));
		for (int i = 0; i < 100; i++)
			new File("plugin/program" + i + ".sh").delete();
		assertEquals(100, names.size());
	}

	@Test
	public void eventReachesRegisteredClientAndRunsPluginPerReceiver() throws Exception {
		File out = new File("plugin.out");
		FileOutputStream script = new FileOutputStream("plugin/rec.sh");
		// much on the error stream first
		script.write("#!/bin/sh\nhead -c 100000 /dev/zero >&2\necho \"$@\" >> ../plugin.out\n".getBytes());
		script.close();
		new File("plugin/rec.sh").setExecutable(true);
		// Two receivers for one plug-in, so one event should run the script twice.
		root.strs(0x51, new String[] { "Recorder", "rec", "rec.sh" });
		root.strs(0x53, new String[] { "rec", "ops1" });
		root.strs(0x53, new String[] { "rec", "ops2" });
		Client guest = new Client();
		guest.login("guest", "");
		// Command 3 registers root for events; guest stays unregistered.
		root.call(Client.msg(3, 4));

		NpcRunner.event(77, 3, "Fan failure");
		byte[] f = root.next(4);
		// Event frames are command 4, with the text at 16 and its length at 12: ip, uid, time and
		// text joined by commas.
		assertEquals("127.0.0.1,77,2026/01/02 03:04:05,Fan failure", new String(f, 16, NpcRunner.num(f, 12, 2)));
		// Polls up to 5 s for one line per receiver.
		for (int i = 0; i < 50 && (!out.exists() || Files.readAllLines(out.toPath()).size() < 2); i++)
			Thread.sleep(100);
		List lines = Files.readAllLines(out.toPath());
		assertEquals(2, lines.size());
		for (int i = 0; i < 2; i++) {
			String line = (String) lines.get(i);
			assertTrue(line, line.startsWith("uid=77 model="));
			assertTrue(line, line.contains(" ip=127.0.0.1 ctrlName="));
			assertTrue(line, line.matches(".* severity=3 evtStr=\"Fan failure\" recv=\"ops[12]\""));
		}
		// only registered clients get events
		guest.socket.setSoTimeout(500);
		try {
			guest.next(4);
			fail("event sent to unregistered client");
		} catch (java.net.SocketTimeoutException e) {
		}
		guest.close();
		out.delete();
		new File("plugin/rec.sh").delete();
		root.strs(0x52, new String[] { "rec" });
	}
}
