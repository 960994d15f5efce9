/*
 * Tries to log in to one device at ip:port on a background thread, alternating the SSL flag
 * between failed attempts. A Monitor thread running beside it closes the Agent when it has not
 * connected in time. The result in pass and useSSL feeds the table row and the six-byte sync
 * record.
 */
package jaldero;

import autoraidclass.Agent;

import java.util.Vector;

import tool.Tool;

public class ConnectJob implements Runnable {
	public String ip;

	public int port;

	public boolean useSSL = false;

	public boolean pass = false;

	/**
	 * Attempts left, two by default. Each failure flips useSSL, so both modes get one try. Monitor
	 * sets this to 0 to stop further attempts.
	 */
	int tryTime = 2;

	Agent agent;

	public ConnectJob(String ip, int port, boolean start) {
		this.ip = ip;
		this.port = port;
		if (start) {
			(new Thread(this)).start();
			(new Monitor(this)).start();
		}
	}

	public void reset() {
		tryTime = 2;
		// Flips the mode that last applied, so the first retry uses the opposite of it.
		useSSL = !useSSL;
		pass = false;
		(new Thread(this)).start();
		(new Monitor(this)).start();
	}

	public void run() {
		while ((!pass) && (tryTime > 0))
			try {
				agent = new Agent(ip, port, (byte) 4, useSSL);
				agent.login();
				agent.getAllComm();
				// Success requires IO_DOWN to be false after login and getAllComm.
				if (!agent.IO_DOWN) {
					pass = true;
					System.out.println("connect device: " + ip + ", ssl:"
							+ useSSL);
				} else {
					useSSL = !useSSL;
					tryTime--;
				}
			} catch (Exception e) {
				useSSL = !useSSL;
				tryTime--;
			}
	}

	public String toString() {
		if (this.pass)
			return "Work Agent:" + this.ip + ",ssl:" + useSSL;
		else
			return "Failed Agent:" + this.ip;
	}

	/**
	 * Bytes 0..3 hold the IP, and bytes 4 and 5 are left for the port written by Tool.setValue.
	 */
	public byte[] toSyncByte() {
		byte[] rc = new byte[6];
		System.arraycopy(Tool.getIpByte(this.ip), 0, rc, 0, 4);
		Tool.setValue(rc, this.port, 4, 2);
		return rc;
	}

	public Vector toTableVector() {
		Vector v = new Vector();
		v.add(ip);
		v.add(new Integer(port));
		if (pass) {
			v.add(new Boolean(useSSL));
			v.add(new Integer(agent.devices.size()));
			v.add("Valid");
		} else {
			v.add("N/A");
			v.add("N/A");
			v.add("Not Valid");
		}
		return v;
	}

	static class Monitor extends Thread {
		int s, count;

		private final ConnectJob job;

		Monitor(ConnectJob connectJob) {
			job = connectJob;
			s = 5000;
			count = 2;
		}

		public void run() {
			System.out.println("monitor start:" + job.ip);
			try {
				while ((!job.pass) && (count > 0)) {
					// At most two 5000 ms waits, about ten seconds. Closing the Agent after each
					// wait lets a stuck attempt in run fail.
					sleep(s);
					count--;
					if (!job.pass) {
						if (job.agent != null) {
							System.out.println("close agent");
							job.agent.close();
						} else
							System.out.println("agent " + job.ip + " is null");
					}
				}
			} catch (InterruptedException e) {
			}
			System.out.println("Monitor finish on:" + job.ip);
			job.tryTime = 0;
			if (job.agent != null)
				job.agent.close();
		}
	}
}
