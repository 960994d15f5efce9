package com.quadefen.Jnpc.utl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quadefen.Jnpc.NpcMain;
import com.quadefen.Jnpc.NpcRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** NPC-server discovery answered by the server as NpcMain starts it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MottagareSvrTest {

	static InetAddress group;
	static MulticastSocket cli;

	@BeforeClass
	public static void start() throws Exception {
		NpcRunner.start(null);
		// the plug-in folder is made after the discovery socket is open
		for (int i = 0; i < 100 && !new File("plugin").exists(); i++)
			Thread.sleep(100);
		// Multicast stays on the loopback interface.
		group = InetAddress.getByName("224.0.0.1");
		NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
		// The client listens on the discovery port itself, so the requests it sends to the group
		// loop back to it along with any reply.
		cli = new MulticastSocket(58631);
		cli.setNetworkInterface(lo);
		cli.joinGroup(new InetSocketAddress(group, 0), lo);
	}

	@AfterClass
	public static void stop() throws Exception {
		cli.close();
		NpcRunner.stop();
	}

	void send(byte[] b) throws Exception {
		cli.send(new DatagramPacket(b, b.length, group, 58631));
	}

	// Datagrams other than the requests seen within the timeout.
	int answers(byte[] last, int timeout) throws Exception {
		int n = 0;
		// Only the timeout ends the loop, so the method always waits the full period and counts
		// everything that arrives in it. Each counted datagram overwrites last from offset 0,
		// which leaves the latest answer there.
		cli.setSoTimeout(timeout);
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(new byte[64], 64);
				cli.receive(p);
				// Requests sent in these tests are 2 or 3 bytes long, so a length above 3 marks an
				// answer.
				if (p.getLength() > 3) {
					System.arraycopy(p.getData(), 0, last, 0, p.getLength());
					n++;
				}
			}
		} catch (SocketTimeoutException e) {
		}
		return n;
	}

	@Test
	public void a_discoveryRequestIsAnsweredWithAddressPortAndVersion() throws Exception {
		send(new byte[] { (byte) 0xFA, (byte) 0xFE });
		byte[] got = new byte[64];
		assertEquals(1, answers(got, 2000));

		// The expected answer is the two-byte marker, the host's address bytes, four fixed bytes,
		// then the version string after a one-byte length. Only that prefix of the 64-byte buffer
		// is compared.
		ByteArrayOutputStream want = new ByteArrayOutputStream();
		want.write(new byte[] { (byte) 0xFA, (byte) 0xFE });
		want.write(InetAddress.getLocalHost().getAddress());
		want.write(new byte[] { 0x07, (byte) 0xE5, 0, 0 });
		want.write(NpcMain.JNPC_VERSION.length());
		want.write(NpcMain.JNPC_VERSION.getBytes());
		assertArrayEquals(want.toByteArray(), Arrays.copyOf(got, want.size()));
	}

	@Test
	public void b_otherRequestsAndAStoppedServerGetNoAnswer() throws Exception {
		// Each request differs from the accepted one in length or in byte order, and none may be
		// answered within 1 s.
		send(new byte[] { (byte) 0xFA, (byte) 0xFE, 0 });
		send(new byte[] { (byte) 0xFA, (byte) 0xFF });
		send(new byte[] { (byte) 0xFE, (byte) 0xFA });
		assertEquals(0, answers(new byte[64], 1000));

		// A stopped server must also stop answering discovery.
		NpcRunner.stop();
		send(new byte[] { (byte) 0xFA, (byte) 0xFE });
		assertEquals(0, answers(new byte[64], 1000));
	}
}
