package com.quadefen.Jnpc.utl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MottagareSvrTest {

	InetAddress group;
	MulticastSocket svrSock, cli;

	// Multicast stays on the loopback interface.
	MulticastSocket open() throws Exception {
		NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
		MulticastSocket s = new MulticastSocket(58631);
		s.setNetworkInterface(lo);
		s.joinGroup(new InetSocketAddress(group, 0), lo);
		return s;
	}

	@Before
	public void start() throws Exception {
		group = InetAddress.getByName("224.0.0.1");
		svrSock = open();
		cli = open();
		MottagareSvr svr = new MottagareSvr(svrSock, group, 58631);
		svr.setVersion("1.0.5.4");
		svr.start();
	}

	@After
	public void stop() {
		svrSock.close();
		cli.close();
	}

	void send(byte[] b) throws Exception {
		cli.send(new DatagramPacket(b, b.length, group, 58631));
	}

	// Datagrams other than the requests seen within the timeout.
	int answers(byte[] last, int timeout) throws Exception {
		int n = 0;
		cli.setSoTimeout(timeout);
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(new byte[64], 64);
				cli.receive(p);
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
	public void discoveryRequestIsAnsweredWithAddressPortAndVersion() throws Exception {
		send(new byte[] { (byte) 0xFA, (byte) 0xFE });
		byte[] got = new byte[64];
		assertEquals(1, answers(got, 2000));

		ByteArrayOutputStream want = new ByteArrayOutputStream();
		want.write(new byte[] { (byte) 0xFA, (byte) 0xFE });
		want.write(InetAddress.getLocalHost().getAddress());
		want.write(new byte[] { 0x07, (byte) 0xE5, 0, 0, 7 });
		want.write("1.0.5.4".getBytes());
		assertArrayEquals(want.toByteArray(), Arrays.copyOf(got, want.size()));
	}

	@Test
	public void onlyAnExactTwoByteRequestIsAnswered() throws Exception {
		send(new byte[] { (byte) 0xFA, (byte) 0xFE, 0 });
		send(new byte[] { (byte) 0xFA, (byte) 0xFF });
		send(new byte[] { (byte) 0xFE, (byte) 0xFA });
		assertEquals(0, answers(new byte[64], 1000));
	}
}
