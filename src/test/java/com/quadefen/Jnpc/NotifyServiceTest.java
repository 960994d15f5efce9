/*
 * Checks the SNMP trap, Broadcast and Auto Discovery services end to end. The class binds its own
 * UDP sockets on loopback as trap receiver, portmapper, rwall server and discovery peer, then
 * starts the server with all three services enabled and aimed at 127.0.0.1. Cases fire events
 * through NpcRunner.event and read the resulting datagrams, decoding traps with a small BER reader
 * and RPC calls word by word. They also answer RPC calls themselves to steer the server. The
 * sockets and the server live for the whole class.
 */
package com.quadefen.Jnpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quadefen.Jnpc.NpcRunner.Client;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SNMP trap, Broadcast (rwall through the portmapper) and Auto Discovery, each with peers of its own on loopback.
 */
public class NotifyServiceTest {
	static DatagramSocket traps, portmap, rwall, discovery;
	static long startedAt;

	@BeforeClass
	public static void startServer() throws Exception {
		// Ports 162 and 111 are below 1024, so binding them needs privileges on most Unix systems;
		// rwall takes any free port, which answer later hands out as the registered one.
		traps = bind(162);
		portmap = bind(111);
		rwall = bind(0);
		discovery = bind(58640);
		startedAt = System.currentTimeMillis();
		NpcRunner.start("SNMP_ENABLED=Enable\r\nSNMP_RECIPIENT1=127.0.0.1,2\r\nSNMP_COMMUNITY=jnpctest\r\n"
				+ "SNMP_CHANGE_NON_PRINTABLE_CHARACTER=0\r\n"
				+ "SNMP_SPECIFIC_TRAP_ID=300\r\nBROADCAST_ENABLED=Enable\r\nBROADCAST_RECIPIENT1=127.0.0.1,3\r\n"
				+ "AUTODISCOVERY_ENABLED=Enable\r\nAUTODISCOVERY_RANGE=127.0.0.1:127.0.0.1\r\n");
		for (int i = 0; i < 100 && NpcMain.m_serviceMap.size() < 3; i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		NpcRunner.stop();
		traps.close();
		portmap.close();
		rwall.close();
		discovery.close();
	}

	static DatagramSocket bind(int port) throws Exception {
		DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		s.setSoTimeout(10000);
		return s;
	}

	static DatagramPacket receive(DatagramSocket s) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
		s.receive(p);
		return p;
	}

	static int word(DatagramPacket p, int i) {
		byte[] b = p.getData();
		// Reads the big-endian 32-bit word i starting at byte 4*i, so word 1 is bytes 4..7.
		return (b[4 * i] & 0xFF) << 24 | (b[4 * i + 1] & 0xFF) << 16 | (b[4 * i + 2] & 0xFF) << 8 | b[4 * i + 3] & 0xFF;
	}

	// RPC reply, accepted and successful, with the port when port >= 0
	static void answer(DatagramSocket s, DatagramPacket call, int port) throws Exception {
		byte[] b = new byte[port >= 0 ? 28 : 24];
		// Copies the call's transaction id; byte 7 makes word 1 equal 1, a reply, and the zero
		// words after it mean accepted, null verifier, success.
		System.arraycopy(call.getData(), 0, b, 0, 4);
		b[7] = 1;
		// The port goes big-endian into bytes 24..27: port 0x1234 puts 0x12 at 26 and 0x34 at 27.
		for (int i = 0; port >= 0 && i < 4; i++)
			b[24 + i] = (byte) (port >> (24 - 8 * i));
		s.send(new DatagramPacket(b, b.length, call.getSocketAddress()));
	}

	// BER reading of the trap
	static byte[] pkt;
	static int pos;

	static int head(int tag) {
		assertEquals(tag, pkt[pos++] & 0xFF);
		int len = pkt[pos++] & 0xFF;
		// In long form the low 7 bits count the length bytes, which are read big-endian, so 82 01
		// 2C gives 300.
		if (len > 0x80)
			for (int n = len & 0x7F, i = len = 0; i < n; i++)
				len = len << 8 | pkt[pos++] & 0xFF;
		return len;
	}

	static long uint(int tag) {
		long v = 0;
		for (int len = head(tag); len > 0; len--)
			v = v << 8 | pkt[pos++] & 0xFF;
		return v;
	}

	static String str(int tag) {
		int len = head(tag);
		pos += len;
		return new String(pkt, pos - len, len);
	}

	static String oid() {
		int end = head(6) + pos;
		// The first byte packs the first two arcs as 40*a+b, so 43 gives 1.3.
		String s = (pkt[pos] & 0xFF) / 40 + "." + (pkt[pos++] & 0xFF) % 40;
		for (long sub = 0; pos < end; pos++) {
			// Later arcs are base-128, with the high bit marking continuation: 8D 32 gives
			// 13*128+50 = 1714.
			sub = sub << 7 | pkt[pos] & 0x7F;
			if ((pkt[pos] & 0x80) == 0) {
				s += "." + sub;
				sub = 0;
			}
		}
		return s;
	}

	// the last element of each constructed part must end with the datagram
	static void lastPart(int tag) {
		// Checks the header and leaves pos at the start of the content, so the next reader steps
		// into the constructed part.
		assertEquals(pkt.length, head(tag) + pos);
	}

	@Test
	public void trapReachesRecipientOnlyAtOrAboveItsSeverity() throws Exception {
		NpcRunner.event(5, 1, "Trap low");
		NpcRunner.event(5, 2, "Trap high");
		String text;
		do {
			DatagramPacket p = receive(traps);
			pkt = Arrays.copyOf(p.getData(), p.getLength());
			pos = 0;
			// In order: the message, version 0, the community, trap PDU 0xA4, the enterprise, a
			// 4-byte agent address, generic trap 6, specific trap 300 from the config, then time
			// ticks.
			lastPart(0x30);
			assertEquals(0, uint(2));
			assertEquals("jnpctest", str(4));
			lastPart(0xA4);
			assertEquals("1.3.6.1.4.1.1714", oid());
			assertEquals(4, str(0x40).length());
			assertEquals(6, uint(2));
			assertEquals(300, uint(2));
			long ticks = uint(0x43);
			// Ticks are hundredths of a second, so they cannot exceed the elapsed milliseconds
			// over 10.
			assertTrue("time ticks " + ticks, ticks > 0 && ticks <= (System.currentTimeMillis() - startedAt) / 10);
			lastPart(0x30);
			lastPart(0x30);
			assertEquals("1.3.6.1.4.1.1714.1.2.3.1.1", oid());
			text = str(4);
			assertEquals(pkt.length, pos);
			// Traps are read until the severity-2 one arrives; any trap from the severity-1 event
			// fails the case, since the recipient takes only 2 and up.
			assertFalse(text, text.contains("Trap low"));
		} while (!text.contains("Trap high"));
		assertTrue(text, text.startsWith("2026/01/02 03:04:05, IP 127.0.0.1,"));
		assertTrue(text, text.endsWith(", ID 5, [Warning] Trap high"));
	}

	@Test
	public void trapCarriesTheWholeTextOfManyByteCharacters() throws Exception {
		NpcRunner.event(5, 2, "Trap größer");
		String text;
		do {
			DatagramPacket p = receive(traps);
			// Decoding the whole datagram as UTF-8 lets the ending check show that the multi-byte
			// text arrived complete.
			text = new String(p.getData(), 0, p.getLength(), "UTF-8");
		} while (!text.contains("Trap gr"));
		assertTrue(text, text.endsWith(", ID 5, [Warning] Trap größer"));
	}

	@Test
	public void broadcastAsksPortmapperThenCallsRwallOnlyWhenRegistered() throws Exception {
		NpcRunner.event(6, 3, "Broadcast one");
		DatagramPacket call = receive(portmap);
		// Expected words 1..13: a call, RPC version 2, portmapper program 100000 version 2,
		// procedure 3 (GETPORT), empty auth and verifier, then program 100008, version 1, protocol
		// 17 (UDP) and port 0.
		int[] getport = { 0, 2, 100000, 2, 3, 0, 0, 0, 0, 100008, 1, 17, 0 };
		for (int i = 0; i < getport.length; i++)
			assertEquals("word " + (i + 1), getport[i], word(call, i + 1));
		answer(portmap, call, rwall.getLocalPort());

		DatagramPacket wall = receive(rwall);
		assertEquals(100008, word(wall, 3));
		assertEquals(1, word(wall, 4));
		assertEquals(2, word(wall, 5));
		String text = new String(wall.getData(), 44, word(wall, 10));
		assertTrue(text, text.endsWith(", ID 6, Broadcast one"));
		// The datagram is padded to a multiple of 4: 45 text bytes give 44+45 = 89, rounded up to
		// 92.
		assertEquals((44 + text.length() + 3) / 4 * 4, wall.getLength());
		answer(rwall, wall, -1);

		NpcRunner.event(6, 3, "Broadcast two");
		// Answering port 0 says rwall is not registered, so nothing may reach rwall within 1.5 s.
		answer(portmap, receive(portmap), 0);
		rwall.setSoTimeout(1500);
		try {
			receive(rwall);
			fail("rwall called on a host without rwall");
		} catch (SocketTimeoutException e) {
		}
	}

	// the Windows Messenger part asks port 137, where nothing answers here
	@Test
	public void messengerEndsWhenTheNameQueryGoesUnanswered() throws Exception {
		NpcRunner.event(6, 3, "Broadcast three");
		answer(portmap, receive(portmap), 0);
		boolean waiting = true;
		for (int i = 0; i < 30 && waiting; i++) {
			Thread.sleep(500);
			waiting = false;
			Object[] all = Thread.getAllStackTraces().keySet().toArray();
			for (int j = 0; j < all.length; j++)
				waiting |= all[j].getClass().getName().endsWith("Messenger$SendThread");
		}
		assertFalse("a name query still waits", waiting);
	}

	@Test
	public void autoDiscoveryAddsTheAnsweringAgentAndNeedsARange() throws Exception {
		DatagramPacket ask = receive(discovery);
		// The probe is 8 bytes long, with 0xFA 0xAE first and the local IPv4 address at 4..7.
		assertEquals(8, ask.getLength());
		assertEquals(0xFA, ask.getData()[0] & 0xFF);
		assertEquals(0xAE, ask.getData()[1] & 0xFF);
		assertArrayEquals(InetAddress.getByName(NpcRunner.npc.getLocalIP()).getAddress(),
				Arrays.copyOfRange(ask.getData(), 4, 8));
		byte[] found = { (byte) 0xFA, (byte) 0xAE, 127, 0, 0, 1, 0, 0, 0, 0 };
		discovery.send(new DatagramPacket(found, found.length, new InetSocketAddress("127.0.0.1", 58641)));
		NpcRunner.waitFor("AGENT_ADDR1", "127.0.0.1");
		assertEquals("127.0.0.1", NpcMain.cfgHandler().getProperty("AGENT_ADDR1"));

		// a config without a range: the restarted service stops with its notice
		Client root = new Client();
		assertEquals(0, root.login("root", "root"));
		NpcMain.cfgHandler().remove("AUTODISCOVERY_RANGE");
		root.modStatus(0xc, 10, 0);
		assertEquals(0, NpcRunner.num(root.next(16), 8, 2));
		// Started with no range, module 10 first reports 1; a second status frame then shows it
		// stopped, with a server message at 12 and its length at 10.
		root.modStatus(0xc, 10, 1);
		assertEquals(1, NpcRunner.num(root.next(16), 8, 2));
		byte[] f = root.next(16);
		assertEquals(10, NpcRunner.num(f, 4, 4));
		assertEquals(0, NpcRunner.num(f, 8, 2));
		assertEquals("SVRMSG:svrMsg10_10", new String(f, 12, NpcRunner.num(f, 10, 2)));
		root.call(Client.msg(2, 4));
		root.close();
	}

	@Test
	public void autoDiscoveryStopsInTheMidstOfAScan() throws Exception {
		Client root = new Client();
		assertEquals(0, root.login("root", "root"));
		Thread scan = (Thread) NpcMain.m_serviceMap.get("AUTODISCOVERY");
		root.modStatus(0xc, 10, 0);
		if (scan != null)
			scan.join(5000);
		NpcMain.cfgHandler().setProperty("AUTODISCOVERY_RANGE", "127.0.0.1:127.0.3.255");
		root.modStatus(0xc, 10, 1);
		for (int i = 0; i < 50 && (scan = (Thread) NpcMain.m_serviceMap.get("AUTODISCOVERY")) == null; i++)
			Thread.sleep(100);
		Thread.sleep(1000);
		root.modStatus(0xc, 10, 0);
		scan.join(5000);
		assertFalse("the scan goes on after its stop", scan.isAlive());
		// as started, for the other cases
		NpcMain.cfgHandler().setProperty("AUTODISCOVERY_RANGE", "127.0.0.1:127.0.0.1");
		root.modStatus(0xc, 10, 1);
		root.call(Client.msg(2, 4));
		root.close();
	}
}
