/*
 * Keeps job lists in step between proxies over TCP. The constructor binds the sync port and starts
 * the thread only if that bind succeeds. run then serves one connection at a time: it reads until
 * the peer closes, adds each whole 6-byte record as a job and records the sender as a proxy.
 * createPacketAndSend goes the other way, packing every job into one packet and sending it to each
 * known proxy but the local ip, and marks each proxy alive by whether the send went through. close
 * ends the loop by closing the server socket.
 */
package jaldero;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

import tool.Tool;

/**
 * Sync packet: the sender's agent list, one 6-byte record per job (ConnectJob.toSyncByte: IPv4
 * address, then the port in two bytes), sent over one TCP connection to JaldeRo.SYNC_PORT and
 * ended by closing it.
 */
public class ProxySyncThread extends Thread {
	JaldeRo agent;
	ServerSocket server;

	public ProxySyncThread(JaldeRo agent) {
		this.agent = agent;
		try {
			// On failure server stays null and the thread never starts; close checks for that.
			server = new ServerSocket(JaldeRo.SYNC_PORT);
			start();
		}
		catch (IOException e) {
			System.out.println("Proxy sync port " + JaldeRo.SYNC_PORT + " not available");
			e.printStackTrace();
		}
	}

	public void close() {
		interrupt();
		try {
			if (server != null) {
				server.close();
				// the port is free only once the blocked accept has returned
				join(1000);
			}
		}
		catch (Exception e) {}
	}

	public void createPacketAndSend() {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		synchronized (agent.allJobs) {
			Iterator i = agent.allJobs.iterator();
			while (i.hasNext()) {
				ConnectJob job = (ConnectJob) i.next();
				bs.write(job.toSyncByte(), 0, 6);
			}
		}
		byte[] packet = bs.toByteArray();

		ArrayList proxys;
		synchronized (agent.allProxys) {
			// Copied under the lock so the slow connects below run without holding allProxys.
			proxys = new ArrayList(agent.allProxys);
		}
		Iterator i = proxys.iterator();
		while (i.hasNext()) {
			IPEntry entry = (IPEntry) i.next();
			if (entry.ip.equals(JaldeRo.ip)) {
				continue;
			}
			Socket soc = new Socket();
			try {
				soc.connect(new InetSocketAddress(entry.ip, JaldeRo.SYNC_PORT), 5000);
				OutputStream out = soc.getOutputStream();
				out.write(packet);
				out.flush();
				entry.isAlive = true;
			}
			catch (IOException e) {
				System.out.println("Proxy sync to " + entry.ip + " failed: " + e);
				entry.isAlive = false;
			}
			try {
				soc.close();
			}
			catch (IOException e) {}
		}
		agent.proxyModel.fireTableDataChanged();
	}

	public void run() {
		while (!isInterrupted()) {
			try {
				Socket soc = server.accept();
				String from = soc.getInetAddress().getHostAddress();
				soc.setSoTimeout(10000);
				InputStream in = soc.getInputStream();
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) != -1) {
					bs.write(buf, 0, n);
				}
				soc.close();

				byte[] packet = bs.toByteArray();
				ArrayList newJobs = new ArrayList();
				// Only whole records count: a 14-byte packet yields records at 0 and 6, and its
				// last 2 bytes are dropped.
				for (int off = 0; off + 6 <= packet.length; off += 6) {
					ConnectJob job = agent.addJob(Tool.getIPString(packet, off), Tool.getInt(packet, off + 4, 2));
					if (job != null) {
						newJobs.add(job);
					}
				}
				agent.addProxy(from);
				agent.proxyModel.fireTableDataChanged();
				agent.refresh(newJobs);
			}
			catch (IOException e) {
				// close makes accept throw; a closed server ends the loop, while any other failure
				// is logged and the next connection is served.
				if (server.isClosed()) {
					break;
				}
				e.printStackTrace();
			}
		}
		System.out.println("Proxy sync thread stop");
	}
}
