/*
 * Runs a JaldeRo whose proxy list lives in proxy.txt; the file is deleted before and after each
 * test, so every test starts with no stored proxies. Requests to its listener are frames: a
 * 40-byte header with the FA AE mark, the op at 4, the reply size limit at 16-19 and the payload
 * size at 20, followed by the payload and a little-endian CRC32 of everything before it. send()
 * writes one request and reads exactly one reply, whose length it works out from the header. The
 * tests check the 0x55 and 0x56 password exchange, several requests in one write, the closing of
 * finished clients, the password setting, adding agents (0x53) and proxies (0x54) with their
 * persistence, and the sync port exchange. ControllerTest reuses frame and send.
 */
package jaldero;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.quadefen.Jnpc.NpcRunner;

public class ProxyAgentTest {
	JaldeRo jr;
	Socket soc;

	@Before
	public void setUp() throws Exception {
		new File("proxy.txt").delete();
		// The listener is set up on another thread; this waits up to 5 s (100 × 50 ms) for
		// jr.server.
		jr = new JaldeRo(null);
		for (int i = 0; i < 100 && jr.server == null; i++)
			Thread.sleep(50);
	}

	@After
	public void tearDown() throws Exception {
		if (soc != null)
			soc.close();
		// The same wait, so close() never runs before the listener exists.
		for (int i = 0; i < 100 && jr.server == null; i++)
			Thread.sleep(50);
		jr.close();
		new File("proxy.txt").delete();
	}

	static byte[] frame(int op, byte[] payload) {
		byte[] m = new byte[44 + payload.length];
		m[0] = (byte) 0xFA;
		m[1] = (byte) 0xAE;
		m[4] = (byte) op;
		// the largest reply taken (4096), which 0x09 reads
		m[17] = (byte) 0x10;
		// A single length byte, so payloads must be under 256 bytes.
		m[20] = (byte) payload.length;
		System.arraycopy(payload, 0, m, 40, payload.length);
		CRC32 crc = new CRC32();
		// The CRC covers all but the last 4 bytes and is written least significant byte first.
		crc.update(m, 0, m.length - 4);
		long c = crc.getValue();
		for (int i = 0; i < 4; i++)
			m[m.length - 4 + i] = (byte) (c >> (8 * i));
		return m;
	}

	// index at 44, length at 48, password from 52 (ClientHandler 0x55/0x56)
	static byte[] pwd(int op, int index, String pw) {
		// Byte count taken from the char count, so passwords must be ASCII.
		byte[] p = new byte[12 + pw.length()];
		p[4] = (byte) index;
		p[8] = (byte) pw.length();
		System.arraycopy(pw.getBytes(), 0, p, 12, pw.length());
		return frame(op, p);
	}

	// returns the reply; status is in bytes 16-17, payload size in 20-23 (0x55 sends 3 bytes more than that)
	static byte[] send(Socket soc, byte[] req) throws Exception {
		// A missing reply fails the test after 20 s instead of hanging it.
		soc.setSoTimeout(20000);
		soc.getOutputStream().write(req);
		DataInputStream in = new DataInputStream(soc.getInputStream());
		byte[] h = new byte[44];
		in.readFully(h);
		// A successful 0x55 reply holds 48 bytes plus the key length at 40, e.g. 112 for a 64-byte
		// value. Any other reply holds 44 bytes plus the size at 20-23.
		byte[] r = new byte[h[4] == 0x55 && status(h) == 350 ? 48 + (h[40] & 0xFF) : 44 + NpcRunner.num(h, 20, 4)];
		System.arraycopy(h, 0, r, 0, 44);
		in.readFully(r, 44, r.length - 44);
		return r;
	}

	static int status(byte[] reply) {
		return (reply[16] & 0xFF) | (reply[17] & 0xFF) << 8;
	}

	@Test
	public void authenticateGuardsSetPassword() throws Exception {
		soc = new Socket("127.0.0.1", JaldeRo.LISTEN_PORT);
		// Changing a password before any 0x55 is refused with 370.
		assertEquals(370, status(send(soc, pwd(0x56, 0, "new"))));
		assertEquals(345, status(send(soc, pwd(0x55, 0, "wrong"))));

		byte[] r = send(soc, pwd(0x55, 0, "root"));
		assertEquals(350, status(r));
		// the caller's address 127.0.0.1 read little-endian, encrypted, sent least significant byte first
		byte[] c = jr.rsa.encrypt(BigInteger.valueOf(0x0100007FL)).toByteArray();
		// Length at 40, then bytes from 44 in reverse order of BigInteger's big-endian array.
		assertEquals(c.length, r[40] & 0xFF);
		for (int i = 0; i < c.length; i++)
			assertEquals(c[c.length - 1 - i], r[44 + i]);
		assertNotEquals(BigInteger.valueOf(0x0100007FL), new BigInteger(c));

		// authenticated for index 0 only
		assertEquals(370, status(send(soc, pwd(0x56, 1, "new"))));
		assertEquals(350, status(send(soc, pwd(0x56, 0, "new"))));
		// After the change, the old password is refused and the new one accepted.
		assertEquals(345, status(send(soc, pwd(0x55, 0, "root"))));
		assertEquals(350, status(send(soc, pwd(0x55, 0, "new"))));
	}

	@Test
	public void twoRequestsInOneWriteGetTwoReplies() throws Exception {
		soc = new Socket("127.0.0.1", JaldeRo.LISTEN_PORT);
		ByteArrayOutputStream two = new ByteArrayOutputStream();
		two.write(pwd(0x55, 0, "wrong"));
		two.write(pwd(0x56, 0, "new"));
		// Both frames go out in one write; send reads only the first reply, 345.
		assertEquals(345, status(send(soc, two.toByteArray())));
		// Writing zero bytes sends nothing, so this only reads the reply to the second frame.
		assertEquals(370, status(send(soc, new byte[0])));
	}

	@Test
	public void finishedClientsSocketIsClosed() throws Exception {
		soc = new Socket("127.0.0.1", JaldeRo.LISTEN_PORT);
		send(soc, pwd(0x56, 0, "new"));
		Thread[] t = new Thread[1];
		// Expects the group to hold only this client's handler; enumerate fills the single slot.
		jr.clientThreads.enumerate(t);
		soc.close();
		soc = null;
		// The handler must see the close and end within 10 s, closing its own socket.
		t[0].join(10000);
		assertTrue(((ClientHandler) t[0]).so.isClosed());
	}

	@Test
	public void passwordIsASetting() {
		System.setProperty("jaldero.password.root", "other");
		try {
			assertTrue(new JaldeRo().checkPWD("other", 0));
		} finally {
			// Cleared in finally so the setting does not reach other tests.
			System.clearProperty("jaldero.password.root");
		}
	}

	@Test
	public void addAgentAndProxyNeedAuthentication() throws Exception {
		soc = new Socket("127.0.0.1", JaldeRo.LISTEN_PORT);
		assertEquals(370, status(send(soc, frame(0x53, new byte[] {127, 0, 0, 5, (byte) 0x08, (byte) 0xE5, 0, 0}))));
		assertEquals(370, status(send(soc, frame(0x54, new byte[] {127, 0, 0, 6}))));
		assertNull(jr.getJobByIp("127.0.0.5"));
		assertNull(jr.getIPEntryByIp("127.0.0.6"));
	}

	@Test
	public void addAgentAndProxyKeptAfterRestart() throws Exception {
		soc = new Socket("127.0.0.1", JaldeRo.LISTEN_PORT);
		// Index 1 with "maintainer" authenticates this connection for 0x53 and 0x54.
		assertEquals(350, status(send(soc, pwd(0x55, 1, "maintainer"))));
		assertEquals(350, status(send(soc, frame(0x53, new byte[] {127, 0, 0, 5, (byte) 0x08, (byte) 0xE5, 0, 0}))));
		ConnectJob job = jr.getJobByIp("127.0.0.5");
		assertEquals(58632, job.port);

		assertEquals(350, status(send(soc, frame(0x54, new byte[] {127, 0, 0, 6}))));
		assertNotNull(jr.getIPEntryByIp("127.0.0.6"));
		soc.close();
		soc = null;
		jr.close();

		jr = new JaldeRo(null);
		assertNotNull(jr.getIPEntryByIp("127.0.0.6"));
		jr.addProxy("127.0.0.6");
		String text = new String(Files.readAllBytes(new File("proxy.txt").toPath()));
		// Adding a known proxy again must not write it twice.
		assertEquals(text.indexOf("127.0.0.6"), text.lastIndexOf("127.0.0.6"));
	}

	@Test
	public void receivedSyncAddsAgentsAndSender() throws Exception {
		Socket s = new Socket(InetAddress.getByName("127.0.0.1"), JaldeRo.SYNC_PORT, InetAddress.getByName("127.0.0.9"), 0);
		OutputStream out = s.getOutputStream();
		// Two 6-byte entries of address and little-endian port: E508 = 58632 and 04D2 = 1234.
		out.write(new byte[] {127, 0, 0, 7, (byte) 0x08, (byte) 0xE5, 127, 0, 0, 8, (byte) 0xD2, 0x04});
		s.close();
		// The sync is handled on another thread; polls for up to 5 s.
		for (int i = 0; i < 100 && jr.getIPEntryByIp("127.0.0.9") == null; i++)
			Thread.sleep(50);
		assertNotNull(jr.getIPEntryByIp("127.0.0.9"));
		assertEquals(58632, jr.getJobByIp("127.0.0.7").port);
		assertEquals(1234, jr.getJobByIp("127.0.0.8").port);
		assertEquals(2, jr.allJobs.size());
	}

	@Test
	public void syncSendsToReachableProxyAndMarksOthers() throws Exception {
		// this host's own listener stops so the test's socket can stand for the other proxy
		jr.proxySync.close();
		ServerSocket other = new ServerSocket(JaldeRo.SYNC_PORT, 5, InetAddress.getByName("127.0.0.2"));
		try {
			ConnectJob job = jr.addJob("127.0.0.7", 58632);
			jr.addProxy("127.0.0.2");
			jr.addProxy("127.0.0.3");
			// Marked dead first, to show that a successful send sets it alive again.
			jr.getIPEntryByIp("127.0.0.2").isAlive = false;

			jr.proxySync.createPacketAndSend();

			// The backlog holds the connection made during createPacketAndSend until this accept.
			Socket got = other.accept();
			got.setSoTimeout(10000);
			InputStream in = got.getInputStream();
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			// Reads until the sender closes, so the whole packet is compared.
			for (int n; (n = in.read()) != -1;)
				bs.write(n);
			got.close();
			assertArrayEquals(job.toSyncByte(), bs.toByteArray());
			assertTrue(jr.getIPEntryByIp("127.0.0.2").isAlive);
			assertFalse(jr.getIPEntryByIp("127.0.0.3").isAlive);
			assertEquals("Not Valid", jr.proxyModel.getValueAt(1, 1));
		}
		finally {
			other.close();
		}
	}
}
