package jaldero;

import static com.quadefen.Jnpc.NpcRunner.num;
import static jaldero.ProxyAgentTest.frame;
import static jaldero.ProxyAgentTest.send;
import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import agentstub.AgentStandIn;
import autoraidclass.event.Event;
import autoraidclass.event.EventHandler;

import com.quadefen.Jnpc.NpcMain;
import com.quadefen.Jnpc.NpcRunner;
import com.quadefen.Jnpc.NpcRunner.Client;

/** The server with the array agent stand-in (stubs/controllers.txt) as its agent on 127.0.0.1:58632. */
public class ControllerTest {
	/**
	 * Controller uids that log file names, requests and replies use.
	 */
	static final int ALPHA = 0x1A2B, BETA = 0x2C3D;
	static Process agent;
	static Writer agentIn;
	static DatagramSocket traps;
	static Socket soc;

	@BeforeClass
	public static void start() throws Exception {
		// Classpath entry (directory or jar) from which AgentStandIn was loaded, so the child JVM
		// runs the same compiled classes.
		String classes = new File(AgentStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The basedir property, or ../.. from the working directory when it is not set.
		String file = new File(System.getProperty("basedir", "../.."), "stubs/controllers.txt").getPath();
		agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, "agentstub.AgentStandIn", "58632", file)
				.redirectErrorStream(true).redirectOutput(new File("agent.out")).start();
		agentIn = new OutputStreamWriter(agent.getOutputStream());
		// A refused connection throws, which waitFor treats as not ready, so this retries for up
		// to 20 s until the agent listens.
		waitFor(new Callable() {
			public Object call() throws Exception {
				new Socket("127.0.0.1", 58632).close();
				return Boolean.TRUE;
			}
		}, 20);
		// The 1 s timeout lets the trap loop in a test retry instead of blocking forever.
		traps = new DatagramSocket(162);
		traps.setSoTimeout(1000);

		String cfg = "SNMP_ENABLED=Enable\r\nSNMP_RECIPIENT1=127.0.0.1,1\r\n";
		// auto discovery asks with this host's address; only a loopback one keeps the answer on this machine
		if (InetAddress.getLocalHost().isLoopbackAddress())
			cfg += "AUTODISCOVERY_ENABLED=Enable\r\nAUTODISCOVERY_RANGE=127.0.0.1:127.0.0.1\r\n";
		else
			cfg += "AGENT_ADDR1=127.0.0.1\r\n";
		NpcRunner.start(cfg);
		// ready when the server has stored the controllers' logs
		waitFor(new Callable() {
			public Object call() {
				// The store holds whole records only, so this becomes true only once every
				// expected record is fully written.
				return Boolean.valueOf(records(ALPHA) == 2 && records(BETA) == 3);
			}
		}, 60);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Set only by proxyProtocolAnswersFromControllersAndLogs, so it may be null.
		if (soc != null)
			soc.close();
		if (NpcRunner.npc != null)
			NpcRunner.stop();
		agent.destroy();
		traps.close();
		new File("agent.out").delete();
	}

	static void waitFor(Callable c, int seconds) throws Exception {
		// Checks every 100 ms, seconds*10 times, e.g. 200 checks for 20 s. A check that throws
		// counts as not ready, and fail ends the test after the last one.
		for (int i = 0; i < seconds * 10; i++) {
			try {
				if (Boolean.TRUE.equals(c.call()))
					return;
			} catch (Exception e) {
			}
			Thread.sleep(100);
		}
		fail("timed out");
	}

	static File log(int uid) {
		return new File("proxy/log/127.0.0.1/" + uid + ".log");
	}

	static int records(int uid) {
		// Whole records only: a 400-byte file counts as 2, and the partial tail is ignored.
		return (int) (log(uid).length() / 160);
	}

	static List read(int uid) throws Exception {
		byte[] b = Files.readAllBytes(log(uid).toPath());
		List rc = new ArrayList();
		for (int i = 0; i + 160 <= b.length; i += 160) {
			byte[] r = new byte[160];
			System.arraycopy(b, i, r, 0, 160);
			// Parsed with no handler; the record's position in the file is passed as its index.
			rc.add(Event.getEvent(r, (EventHandler) null, i / 160));
		}
		return rc;
	}

	static String text(int uid, int i) throws Exception {
		return ((Event) read(uid).get(i)).evtString;
	}

	static void type(String line) throws Exception {
		// The agent reads "event ..." and "drop ..." lines from its standard input; flush sends
		// the line at once.
		agentIn.write(line + "\n");
		agentIn.flush();
	}

	@Test
	public void agentFoundAndEventsLoggedThenNewEventReachesServices() throws Exception {
		// Whether discovery found the agent or the config named it, this property must read
		// 127.0.0.1.
		assertEquals("127.0.0.1", NpcMain.cfgHandler().getProperty("AGENT_ADDR1"));
		assertFalse(NpcRunner.npc.isAllAgentDied());
		Event e = (Event) read(ALPHA).get(1);
		assertEquals("Drive Channel 0 ID 2 Slot Scanned", e.evtString);
		assertEquals(2, e.evtTime.severity);
		assertEquals(17, e.evtType);
		assertEquals(1, e.getControllerEvtIndex());
		// Beta is redundant (cfg 3, slot 0): its events name the slot
		assertEquals("Drive Channel 0 ID 1 Failed (Primary in slot A)", text(BETA, 1));

		// Counted before the event is added, so the new record is expected at index n.
		final int n = records(ALPHA);
		type("event " + ALPHA + " 3 1 Power Supply 1 Failure Detected");
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(records(ALPHA) == n + 1);
			}
		}, 20);
		assertEquals("Power Supply 1 Failure Detected", text(ALPHA, n));
		byte[] buf = new byte[4096];
		// Up to 20 receives of up to 1 s each. Timeouts retry, and datagrams without the text are
		// skipped.
		for (int i = 0; i < 20; i++) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				traps.receive(p);
			} catch (java.net.SocketTimeoutException x) {
				continue;
			}
			// ISO-8859-1 maps each byte to one char, so the event text is found wherever it sits
			// in the datagram.
			if (new String(buf, 0, p.getLength(), "ISO-8859-1").contains("Power Supply 1 Failure Detected"))
				return;
		}
		fail("no trap with the event");
	}

	@Test
	public void reconnectAddsOnlyTheEventsTheLogLacks() throws Exception {
		final List before = read(BETA);
		// Handler taken before the drop; this thread must end, and a new one must replace it.
		DeviceHandler h = NpcRunner.npc.m_jaldeRo.getDeviceThreadByUID(BETA);
		// the agent drops Beta's connections: the handler is told (notifyCall 114), ends, and the job is retried
		type("drop " + BETA);
		// Gives the drop time to take effect, so the two events below are added while Beta's link
		// is down.
		Thread.sleep(1000);
		type("event " + BETA + " 2 17 Drive Channel 0 ID 1 Rebuild Started");
		type("event " + BETA + " 1 17 Drive Channel 0 ID 1 Rebuild Completed");
		h.join(20000);
		assertTrue(h.stop);
		assertFalse(h.isAlive());
		// Ready once a new handler exists and at least two records have been added.
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(NpcRunner.npc.m_jaldeRo.getDeviceThreadByUID(BETA) != null && records(BETA) >= before.size() + 2);
			}
		}, 60);
		// An extra second lets any duplicate records land before the exact count below.
		Thread.sleep(1000);
		List after = read(BETA);
		assertEquals(before.size() + 2, after.size());
		// Records stored before the drop must stay in place and in order.
		for (int i = 0; i < before.size(); i++)
			assertEquals(((Event) before.get(i)).evtString, ((Event) after.get(i)).evtString);
		assertEquals("Drive Channel 0 ID 1 Rebuild Started (Primary in slot A)", text(BETA, before.size()));
		assertEquals("Drive Channel 0 ID 1 Rebuild Completed (Primary in slot A)", text(BETA, before.size() + 1));
	}

	/**
	 * Each int becomes 4 bytes, least significant first, e.g. 0x1A2B gives 2B 1A 00 00.
	 */
	static byte[] le(int... v) {
		byte[] b = new byte[v.length * 4];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (v[i / 4] >> (8 * (i % 4)));
		return b;
	}

	@Test
	public void proxyProtocolAnswersFromControllersAndLogs() throws Exception {
		// Kept in the field so stop() closes it even if an assertion fails.
		soc = new Socket("127.0.0.1", JaldeRo.LISTEN_PORT);
		// 0x50, live devices: deviceID, uid, address, port, ssl per 16 bytes
		byte[] r = send(soc, frame(0x50, new byte[4]));
		assertEquals(350, num(r, 16, 2));
		// 32 payload bytes: two 16-byte entries.
		assertEquals(32, num(r, 20, 4));
		// Entry order is not fixed; a is the offset of ALPHA's entry: 0 when its uid is at 44,
		// else 16, which puts BETA's uid at 60-a.
		int a = num(r, 44, 4) == ALPHA ? 0 : 16;
		assertEquals(ALPHA, num(r, 44 + a, 4));
		assertEquals(1, num(r, 40 + a, 4));
		assertEquals(BETA, num(r, 60 - a, 4));
		assertArrayEquals(new byte[] { 127, 0, 0, 1 }, java.util.Arrays.copyOfRange(r, 48 + a, 52 + a));
		assertEquals(58632, num(r, 52 + a, 2));

		// 0x09 from index 2: the stored records, 152 bytes each
		r = send(soc, frame(0x09, le(ALPHA, 2)));
		byte[] file = Files.readAllBytes(log(ALPHA).toPath());
		// The reply leaves out the first stored record. Each record comes without its last 8 bytes
		// (index at 152, CRC at 156), so the size is 8 + n*152, and records start at 48.
		int n = records(ALPHA) - 1;
		assertEquals(8 + n * 152, num(r, 20, 4));
		for (int i = 0; i < n; i++)
			assertArrayEquals(java.util.Arrays.copyOfRange(file, (i + 1) * 160, (i + 1) * 160 + 152),
					java.util.Arrays.copyOfRange(r, 48 + i * 152, 48 + (i + 1) * 152));
		// 0x51 knows the logs once a request like 0x09 has listed them
		assertEquals(n + 1, num(send(soc, frame(0x51, le(ALPHA))), 44, 4));

		// 0x57, page 1/8: model name at 0, controller name at 32
		r = send(soc, frame(0x57, new byte[] { 0x2B, 0x1A, 0, 0, 1, 8, 0, 0 }));
		assertEquals(350, num(r, 16, 2));
		assertEquals("A16F-R2431", new String(r, 48, 10));
		assertEquals("Alpha", new String(r, 80, 5));

		// 0x58 after the first poll: Beta has one failed disk (202) and one failed fan (205), Alpha neither
		waitFor(new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(errors(send(soc, frame(0x58, new byte[4])), BETA).contains("202=1 205=1"));
			}
		}, 30);
		String alpha = errors(send(soc, frame(0x58, new byte[4])), ALPHA);
		assertFalse(alpha, alpha.contains("202=") || alpha.contains("205="));

		// 0x5F with an empty payload, and uid 9, which no controller has, in 0x57 and 0x51, give
		// statuses other than 350.
		assertEquals(348, num(send(soc, frame(0x5F, new byte[4])), 16, 2));
		assertEquals(349, num(send(soc, frame(0x57, new byte[] { 9, 0, 0, 0, 1, 8, 0, 0 })), 16, 2));
		assertEquals(349, num(send(soc, frame(0x51, le(9))), 16, 2));
	}

	@Test
	public void configProtocolListsTheControllers() throws Exception {
		Client c = new Client();
		// Logged in as root/root before any command.
		c.login("root", "root");
		// command 9, the controllers list: per controller its model, name, uid and agent address
		byte[] b = c.call(Client.msg(9, 8));
		c.close();
		List items = NpcRunner.strings(b);
		// Controller count at offset 8.
		assertEquals(2, num(b, 8, 2));
		// Order is not fixed; a is where ALPHA's group of four strings starts.
		int a = items.get(0).equals("A16F-R2431") ? 0 : 4;
		assertEquals(java.util.Arrays.asList("A16F-R2431", "Alpha", "" + ALPHA, "127.0.0.1"), items.subList(a, a + 4));
		assertEquals(java.util.Arrays.asList("A24U-G2421", "Beta", "" + BETA, "127.0.0.1"), items.subList(4 - a, 8 - a));
	}

	// "code=count ..." of one device in a 0x58 reply, in code order
	static String errors(byte[] r, int uid) {
		// The entry count is at 46. Each 8-byte entry from 48 holds a 4-byte uid and, at +6, the
		// offset of that device's block counted from byte 40.
		for (int i = 0; i < num(r, 46, 2); i++) {
			if (num(r, 48 + i * 8, 4) != uid)
				continue;
			int off = 40 + num(r, 54 + i * 8, 2);
			java.util.TreeMap m = new java.util.TreeMap();
			// The item count is at block+22. Items are 4 bytes each from block+24, with an
			// unsigned code at +0 and a signed count at +2.
			for (int j = 0; j < (r[off + 22] & 0xFF); j++)
				m.put(new Integer(r[off + 24 + j * 4] & 0xFF), new Integer(r[off + 26 + j * 4]));
			String s = "";
			for (java.util.Iterator k = m.keySet().iterator(); k.hasNext();) {
				Object c = k.next();
				s += c + "=" + m.get(c) + " ";
			}
			return s;
		}
		// "" when the uid is not in the reply.
		return "";
	}
}
