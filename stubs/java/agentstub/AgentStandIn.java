// Stand-in for the array agent and its controllers (the peer of the autoraidclass replacement), for tries and tests.
/*
 * Start: java -cp target/jnpc.jar agentstub.AgentStandIn [port, 58632] [controllers file, stubs/controllers.txt]
 *
 * Protocol: TCP, ISO-8859-1 text lines. Each request line gets one answer line, "OK <data>" or "ERR <reason>".
 * A connection whose first byte is 0x16 (a TLS hello) is closed at once: this agent has no SSL.
 *   LOGIN          -> OK
 *   LIST           -> OK <event count of all controllers> <uid>:<deviceID> ...
 *   OPEN <uid>     -> OK <event count> <1: firmware 3.47, else 0>   binds the connection to that controller
 *   KEYS <prefix>  -> OK <key> ...   the controller's keys that start with prefix and have no '/' after it
 *   GET <key>      -> OK <raw bytes in hex>
 *   EVENTS         -> OK <event in hex> ...   an event's index is its position
 *   EVENT <index>  -> OK <event in hex>, or OK alone when there is none
 *   PING           -> OK
 *   REGISTER       -> OK <event count>; from then on the agent sends "EVT <index> <event in hex>" for each new event
 * Keys and raw bytes: page18 (108 bytes: model name at 0, controller name at 32), page51 (24: redundant cfg, slot),
 * periph (8: redundant status), diskN and ldN (status, N), chN (mode, N), unitN (type code, N), unitN/M (type code:
 * 1 fan, 2 power supply, 3 temperature, 5 voltage, 11 battery; status, 0 fine; M). Events: 152 bytes as read by
 * autoraidclass.event.Event (severity, type, year LE, month, day, hour, minute, second, source, index LE, text).
 * Standard input: "event <uid> <severity 1-3> <type> <text>" adds an event to that controller and pushes it;
 * "drop <uid>" closes the connections opened to that controller, as when its link is lost.
 * Auto discovery: a UDP datagram to port 58640 starting 0xFA 0xAE with the requester's IPv4 address at bytes 4-7 is
 * answered to that address, port 58641: 0xFA 0xAE, the requester's address, this agent's TCP port (LE), 4 zero bytes.
 */
package agentstub;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class AgentStandIn extends Thread {
	static class Ctrl {
		int uid, deviceID;
		boolean fw347;
		LinkedHashMap objs = new LinkedHashMap();
		List events = new ArrayList();
		List clients = new ArrayList();
	}

	static List ctrls = new ArrayList();
	static List conns = new ArrayList();
	static int port;

	Socket so;
	Writer out;
	Ctrl ctrl;

	AgentStandIn(Socket so) {
		this.so = so;
	}

	public static void main(String[] args) throws Exception {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 58632;
		load(args.length > 1 ? args[1] : "stubs/controllers.txt");
		ServerSocket ss = new ServerSocket(port);
		Thread t = new Thread() {
			public void run() {
				discovery();
			}
		};
		t.setDaemon(true);
		t.start();
		t = new Thread() {
			public void run() {
				console();
			}
		};
		t.setDaemon(true);
		t.start();
		System.out.println("array agent stand-in on port " + port + ", " + ctrls.size() + " controller(s)");
		while (true)
			new AgentStandIn(ss.accept()).start();
	}

	static void load(String file) throws IOException {
		BufferedReader r = new BufferedReader(new FileReader(file));
		String line, unit = null;
		Ctrl c = null;
		// enclosure device type codes 1, 2, 3 and 5 by position (battery: 11)
		String[] names = { "fan", "psu", "temp", "", "volt" };
		while ((line = r.readLine()) != null) {
			String[] t = line.trim().split("\\s+", 4);
			if (t[0].length() == 0 || t[0].startsWith("#"))
				continue;
			t = t[0].equals("event") ? t : line.trim().split("\\s+");
			int v = t.length > 1 ? Integer.decode(t[1]) : 0;
			if (t[0].equals("controller")) {
				c = new Ctrl();
				ctrls.add(c);
				c.uid = v;
				c.deviceID = Integer.decode(t[2]);
				byte[] p = new byte[108];
				System.arraycopy(t[3].getBytes(), 0, p, 0, Math.min(32, t[3].length()));
				System.arraycopy(t[4].getBytes(), 0, p, 32, Math.min(32, t[4].length()));
				c.objs.put("page18", p);
				p = new byte[24];
				p[0] = (byte) (int) Integer.decode(t[5]);
				p[1] = (byte) (int) Integer.decode(t[7]);
				c.objs.put("page51", p);
				p = new byte[8];
				p[0] = (byte) (int) Integer.decode(t[6]);
				c.objs.put("periph", p);
				c.fw347 = t.length > 8 && t[8].equals("347");
			} else if (t[0].equals("event")) {
				addEvent(c, v, Integer.decode(t[2]), t[3]);
			} else if (t[0].equals("disk") || t[0].equals("ld") || t[0].equals("ch") || t[0].equals("unit")) {
				int n = keys(c, t[0]).size();
				c.objs.put(t[0] + n, new byte[] { (byte) v, (byte) n, 0, 0 });
				if (t[0].equals("unit"))
					unit = "unit" + n + "/";
			} else {
				int type = t[0].equals("battery") ? 11 : Arrays.asList(names).indexOf(t[0]) + 1;
				int n = keys(c, unit).size();
				c.objs.put(unit + n, new byte[] { (byte) type, (byte) v, (byte) n, 0 });
			}
		}
		r.close();
	}

	static List keys(Ctrl c, String prefix) {
		List rc = new ArrayList();
		for (Iterator i = c.objs.keySet().iterator(); i.hasNext();) {
			String k = (String) i.next();
			if (k.startsWith(prefix) && k.indexOf('/', prefix.length()) < 0)
				rc.add(k);
		}
		return rc;
	}

	static Ctrl find(int uid) {
		for (Iterator i = ctrls.iterator(); i.hasNext();) {
			Ctrl c = (Ctrl) i.next();
			if (c.uid == uid)
				return c;
		}
		return null;
	}

	static synchronized void addEvent(Ctrl c, int severity, int type, String text) {
		byte[] b = new byte[152];
		Calendar now = Calendar.getInstance();
		int index = c.events.size();
		byte[] s = text.getBytes();
		int n = Math.min(s.length, 136);
		int[] f = { severity, type, now.get(Calendar.YEAR), now.get(Calendar.YEAR) >> 8, now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND),
				0, index, index >> 8, index >> 16, index >> 24, n, n >> 8 };
		for (int i = 0; i < f.length; i++)
			b[i] = (byte) f[i];
		System.arraycopy(s, 0, b, 16, n);
		String h = hex(b);
		c.events.add(h);
		for (Iterator i = c.clients.iterator(); i.hasNext();) {
			AgentStandIn a = (AgentStandIn) i.next();
			try {
				a.send("EVT " + index + " " + h);
			} catch (IOException e) {
				i.remove();
			}
		}
	}

	static String hex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++)
			sb.append(String.format("%02X", b[i] & 0xFF));
		return sb.toString();
	}

	static void console() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				String[] t = line.trim().split("\\s+", 5);
				Ctrl c = t.length > 1 ? find(Integer.decode(t[1])) : null;
				if (c != null && t[0].equals("drop")) {
					synchronized (AgentStandIn.class) {
						for (Iterator i = conns.iterator(); i.hasNext();) {
							AgentStandIn a = (AgentStandIn) i.next();
							if (a.ctrl == c)
								a.so.close();
						}
					}
					System.out.println("connections to " + t[1] + " closed");
					continue;
				}
				if (c == null || t.length < 5 || !t[0].equals("event")) {
					System.out.println("usage: event <uid> <severity 1-3> <type> <text> | drop <uid>");
					continue;
				}
				addEvent(c, Integer.decode(t[2]), Integer.decode(t[3]), t[4]);
				System.out.println("event " + (c.events.size() - 1) + " added to " + t[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void discovery() {
		try {
			DatagramSocket ds = new DatagramSocket(58640);
			byte[] b = new byte[512];
			while (true) {
				DatagramPacket p = new DatagramPacket(b, b.length);
				ds.receive(p);
				if (p.getLength() < 8 || b[0] != (byte) 0xFA || b[1] != (byte) 0xAE)
					continue;
				byte[] ans = new byte[12];
				ans[0] = b[0];
				ans[1] = b[1];
				System.arraycopy(b, 4, ans, 2, 4);
				ans[6] = (byte) port;
				ans[7] = (byte) (port >> 8);
				ds.send(new DatagramPacket(ans, ans.length, InetAddress.getByAddress(Arrays.copyOfRange(b, 4, 8)), 58641));
			}
		} catch (IOException e) {
			System.out.println("no auto discovery answers: " + e);
		}
	}

	synchronized void send(String line) throws IOException {
		out.write(line + "\n");
		out.flush();
	}

	public void run() {
		synchronized (AgentStandIn.class) {
			conns.add(this);
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(so.getInputStream(), "ISO-8859-1"));
			out = new OutputStreamWriter(so.getOutputStream(), "ISO-8859-1");
			in.mark(1);
			if (in.read() == 0x16) {
				so.close();
				return;
			}
			in.reset();
			String line;
			while ((line = in.readLine()) != null) {
				String[] t = line.trim().split(" ");
				synchronized (AgentStandIn.class) {
					send(answer(t));
				}
			}
		} catch (Exception e) {
		}
		synchronized (AgentStandIn.class) {
			conns.remove(this);
			if (ctrl != null)
				ctrl.clients.remove(this);
		}
		try {
			so.close();
		} catch (IOException e) {
		}
	}

	String answer(String[] t) {
		String cmd = t[0];
		if (cmd.equals("LOGIN") || cmd.equals("PING"))
			return "OK";
		if (cmd.equals("LIST")) {
			int n = 0;
			String s = "";
			for (Iterator i = ctrls.iterator(); i.hasNext();) {
				Ctrl c = (Ctrl) i.next();
				n += c.events.size();
				s += " " + c.uid + ":" + c.deviceID;
			}
			return "OK " + n + s;
		}
		if (cmd.equals("OPEN")) {
			ctrl = t.length > 1 ? find(Integer.parseInt(t[1])) : null;
			return ctrl == null ? "ERR no such controller" : "OK " + ctrl.events.size() + (ctrl.fw347 ? " 1" : " 0");
		}
		if (ctrl == null)
			return "ERR no controller opened";
		if (cmd.equals("REGISTER")) {
			ctrl.clients.add(this);
			return "OK " + ctrl.events.size();
		}
		if (cmd.equals("EVENTS")) {
			String s = "OK";
			for (Iterator i = ctrl.events.iterator(); i.hasNext();)
				s += " " + i.next();
			return s;
		}
		if (t.length < 2)
			return "ERR unknown request";
		if (cmd.equals("KEYS")) {
			String s = "OK";
			for (Iterator i = keys(ctrl, t[1]).iterator(); i.hasNext();)
				s += " " + i.next();
			return s;
		}
		if (cmd.equals("GET")) {
			byte[] b = (byte[]) ctrl.objs.get(t[1]);
			return b == null ? "ERR no such object" : "OK " + hex(b);
		}
		if (cmd.equals("EVENT")) {
			long i = Long.parseLong(t[1]);
			return i >= 0 && i < ctrl.events.size() ? "OK " + ctrl.events.get((int) i) : "OK";
		}
		return "ERR unknown request";
	}
}
