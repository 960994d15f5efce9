package com.quadefen.Jnpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;

import Redundancy.Redundancy_2;

import com.quadefen.Jnpc.utl.ConfigHandler;

public class RedundancyTest {

	/**
	 * Binding the local end to from makes the unit see that address as the caller.
	 */
	static Socket connectFrom(String from, String to) throws Exception {
		Socket s = new Socket();
		s.bind(new InetSocketAddress(from, 0));
		s.setSoTimeout(10000);
		s.connect(new InetSocketAddress(to, 58635));
		return s;
	}

	// As the working unit: takes a backup's config request and connects to the data port it names.
	static Socket dataLinkOfRequest(ServerSocket unit) throws Exception {
		// The request is 8 bytes, with the data port in bytes 4 to 7, little-endian.
		byte[] req = new byte[8];
		new DataInputStream(unit.accept().getInputStream()).readFully(req);
		return new Socket("127.0.0.1", NpcRunner.num(req, 4, 4));
	}

	@After
	public void cleanup() {
		NpcMainStopTest.cleanWorkDir();
	}

	@Test
	public void firstListedHostGoesOnlineAndSendsItsConfigToTheSecond() throws Exception {
		NpcMainStopTest.cleanWorkDir();
		String self = InetAddress.getLocalHost().getHostAddress();
		FileOutputStream ini = new FileOutputStream("redundant.ini");
		// The unit's own link to a loopback peer comes from 127.0.0.1, which must be listed.
		String second = self.equals("127.0.0.1") ? "127.0.0.2" : "127.0.0.1";
		ini.write(("ENABLE=1\nREDUNDANCY1=" + self + "\nREDUNDANCY2=" + second + "\n").getBytes());
		ini.close();
		// A unit that has run before has a config; the first unit takes the other's at start.
		new ConfigHandler(null).LoadConfig();

		NpcMain.main(new String[0]);
		assertTrue(NpcMainStopTest.connects(58634, 60000));
		// Here the unit's own link to the second host comes back to itself and takes the release
		// order too; its next priority check (3.1 s) puts it online again.
		for (int i = 0; i < 50 && NpcMain.npcMain.m_redundant.getRedundantStatus() != Redundancy_2.STATUS_ONLINE; i++)
			Thread.sleep(100);
		assertEquals(Redundancy_2.STATUS_ONLINE, NpcMain.npcMain.m_redundant.getRedundantStatus());

		// A host that is not listed is refused.
		assertEquals(-1, connectFrom("127.0.0.3", self).getInputStream().read());

		// The second listed host asks for the config, as a backup unit does.
		new File("config.new").delete();
		JnpcRedundancy backup = new JnpcRedundancy(null, 300);
		new JnpcRedundancy.ClientPackHandler(backup, connectFrom(second, self)).sendCfgFileRequest();
		for (int i = 0; i < 100 && !backup.m_bCfgFileActCompleted; i++)
			Thread.sleep(100);
		assertTrue(backup.m_bCfgFileActCompleted);
		// The received copy must equal the unit's config byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("config").toPath()), Files.readAllBytes(new File("config.new").toPath()));
		// Stops the server so later tests find its ports free.
		NpcMainStop.main(new String[0]);
	}

	@Test
	public void releaseRequestEndsWhenTheConfigTransferBreaksOff() throws Exception {
		// Port 0 picks a free loopback port; this socket acts as the working unit.
		ServerSocket unit = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final JnpcRedundancy first = new JnpcRedundancy(null, 300);
		first.m_clientHandler = new JnpcRedundancy.ClientPackHandler(first, new Socket("127.0.0.1", unit.getLocalPort()));
		// A daemon thread cannot keep the JVM alive if the release hangs past the join.
		Thread release = new Thread() {
			public void run() {
				first.prepareSendReleaseRequest(null);
			}
		};
		release.setDaemon(true);
		release.start();
		// the working unit goes away before it sends its config
		dataLinkOfRequest(unit).close();
		release.join(5000);
		// join only waits; the thread must really have ended.
		assertFalse(release.isAlive());
	}

	@Test
	public void aUnitWhoseLinkDropsAndComesBackSeesNoKeepAliveTimeout() throws Exception {
		// Arrays, so the anonymous subclass can store into them.
		final Socket[] link = new Socket[1];
		final int[] timeouts = new int[1];
		String self = InetAddress.getLocalHost().getHostAddress();
		ArrayList units = new ArrayList();
		// The link to the first unit comes back to this host's own server on the port.
		units.add(self.equals("127.0.0.1") ? "127.0.0.2" : "127.0.0.1");
		units.add(self);
		// The callbacks do nothing and return 0, except clientTimeout, which counts its calls.
		Redundancy_2 redundancy = new Redundancy_2(58636, 1, 520, units, new JnpcRedundancy(null, 300) {
			public int newConnectionAccepted(Socket socket) {
				return 0;
			}
			public int serverConnected(String ip, Socket socket) {
				link[0] = socket;
				return 0;
			}
			public int serverOnlined() {
				return 0;
			}
			public int clientTimeout() {
				return ++timeouts[0];
			}
		});
		// Lets the link to the first unit come up before it is dropped.
		Thread.sleep(1000);
		link[0].close();
		// the new link's first keep-alive comes 5.1 s after it is made, inside the 10 s timeout
		Thread.sleep(6500);
		redundancy.interrupt();
		assertEquals(0, timeouts[0]);
	}

	@Test
	public void configReceiverClosesItsDataLinkAndPortAfterTheTransfer() throws Exception {
		ServerSocket unit = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		JnpcRedundancy backup = new JnpcRedundancy(null, 300);
		new JnpcRedundancy.ClientPackHandler(backup, new Socket("127.0.0.1", unit.getLocalPort())).sendCfgFileRequest();
		Socket data = dataLinkOfRequest(unit);
		data.setSoTimeout(5000);
		// A length of 1 in four bytes, then the one data byte.
		data.getOutputStream().write(new byte[] { 1, 0, 0, 0, 'x' });
		// End of stream: the receiver must close the data link once the transfer is done.
		assertEquals(-1, data.getInputStream().read());
		try {
			// A second connect must be refused, which shows the listening port was closed as well.
			new Socket("127.0.0.1", data.getPort());
			fail("the data port still listens");
		} catch (ConnectException e) {
		}
	}

	@Test
	public void configSenderEndsItsDataLink() throws Exception {
		FileOutputStream config = new FileOutputStream("config");
		// Two bytes of config, so the sender's frame below is 6 bytes: a 4-byte length, as the
		// receiver test sends it, plus these 2.
		config.write("AB".getBytes());
		config.close();
		ServerSocket backup = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new JnpcRedundancy(null, 300).new ServerSendHandler(new Socket()).sendCfgFile("127.0.0.1", backup.getLocalPort());
		Socket data = backup.accept();
		data.setSoTimeout(5000);
		DataInputStream in = new DataInputStream(data.getInputStream());
		in.readFully(new byte[6]);
		// After the file, the sender must close the link, so the read sees end of stream.
		assertEquals(-1, in.read());
	}
}
