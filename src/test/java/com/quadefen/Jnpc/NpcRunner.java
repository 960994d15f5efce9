/*
 * Runs the server in-process and talks to it. start and stop bracket one server life. start
 * removes files left by earlier runs, writes a config from text when given one, creates NpcMain
 * and waits for port 58634. stop asks the server to stop, waits for its config handler to go away
 * and cleans up again. Client ends each message with a 0xFA 0xE0 trailer and reads answers frame
 * by frame. It keeps frames of other commands for later, so unsolicited status or event frames are
 * not lost.
 */
package com.quadefen.Jnpc;

import static org.junit.Assert.fail;

import autoraidclass.Device;
import autoraidclass.event.Event;
import autoraidclass.event.EventTime;

import com.quadefen.Jnpc.utl.FileConverter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs NpcMain in the working directory and speaks the config protocol (TCP 58634) to it.
 */
public class NpcRunner {
	public static NpcMain npc;

	static String[] WRITTEN = { "config", "config1", "plugin", "proxy", "proxy.txt", "jnpclog.txt", "faxfile" };

	public static void start(String cfgText) throws Exception {
		clean();
		if (cfgText != null) {
			FileConverter conv = new FileConverter();
			// The key=value text is turned into the form FileConverter writes to the config file.
			conv.ReadInputStream(new ByteArrayInputStream(cfgText.getBytes()));
			conv.Write2BinaryFile("config");
		}
		npc = new NpcMain();
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", 58634).close();
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		fail("config port 58634 not served");
	}

	public static void stop() throws Exception {
		npc.setNpcStatusCmd(0);
		// Waits up to 10 s for cfgHandler to become null, then 300 ms more before deleting files.
		for (int i = 0; i < 100 && NpcMain.cfgHandler() != null; i++)
			Thread.sleep(100);
		Thread.sleep(300);
		clean();
	}

	public static void clean() {
		for (int i = 0; i < WRITTEN.length; i++)
			delete(new File(WRITTEN[i]));
	}

	public static void delete(File f) {
		// listFiles is null for a plain or missing file, so directories are emptied depth first
		// and then removed.
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		f.delete();
	}

	// Hands one controller event to the server as DeviceHandler does
	public static void event(int uid, int severity, String text) {
		Device device = new Device("127.0.0.1", 58632, uid, 0, (byte) 0, false);
		Event evt = new Event();
		evt.evtTime = new EventTime();
		evt.evtTime.severity = severity;
		evt.evtTime.year = 2026;
		evt.evtTime.month = 1;
		evt.evtTime.day = 2;
		evt.evtTime.hour = 3;
		evt.evtTime.minute = 4;
		evt.evtTime.second = 5;
		evt.evtString = text;
		ArrayList events = new ArrayList();
		events.add(evt);
		npc.update(device, events);
	}

	public static void waitFor(String key, String value) throws Exception {
		for (int i = 0; i < 100 && !value.equals(NpcMain.cfgHandler().getProperty(key)); i++)
			Thread.sleep(100);
	}

	public static int num(byte[] f, int off, int len) {
		// Little-endian, so bytes 0x66 0x00 give 102.
		int v = 0;
		for (int i = 0; i < len; i++)
			v |= (f[off + i] & 0xFF) << (8 * i);
		return v;
	}

	/** Length-prefixed strings from offset 10 on, as the plug-in answers carry them. */
	public static List strings(byte[] f) {
		List list = new ArrayList();
		// Each entry is a 2-byte length followed by its bytes: 08 00 and then alarm.sh at 10
		// yields alarm.sh and moves bp to 20.
		for (int bp = 10; bp < f.length; bp += 2 + num(f, bp, 2))
			list.add(new String(f, bp + 2, num(f, bp, 2)));
		return list;
	}

	public static class Client {
		Socket socket;
		InputStream in;
		OutputStream out;
		/**
		 * Frames read while waiting for another command, kept in arrival order.
		 */
		List kept = new ArrayList();

		public Client() throws IOException {
			socket = new Socket("127.0.0.1", 58634);
			socket.setSoTimeout(10000);
			in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		public static byte[] msg(int cmd, int size) {
			byte[] m = new byte[size];
			// Byte 1 is 1 and the command sits little-endian at 2..3; the rest starts as zero.
			m[1] = 1;
			put(m, 2, cmd, 2);
			return m;
		}

		public static void put(byte[] m, int off, int v, int len) {
			for (int i = 0; i < len; i++)
				m[off + i] = (byte) (v >> (8 * i));
		}

		public static void put(byte[] m, int off, String s) {
			System.arraycopy(s.getBytes(), 0, m, off, s.length());
		}

		public void send(byte[] m) throws IOException {
			out.write(m);
			out.write(new byte[] { (byte) 0xFA, (byte) 0xE0 });
			out.flush();
		}

		public byte[] frame() throws IOException {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			int prev = -1, b;
			while ((b = in.read()) != -1) {
				if (prev == 0xFA && b == 0xE0) {
					byte[] all = buf.toByteArray();
					// buf ends with the 0xFA of the trailer, so the frame drops its last byte; a
					// 0xFA followed by any other byte stays in the data.
					byte[] f = new byte[all.length - 1];
					System.arraycopy(all, 0, f, 0, f.length);
					return f;
				}
				buf.write(b);
				prev = b;
			}
			// A close before the trailer is an error, not an empty frame.
			throw new IOException("closed");
		}

		/** The next frame of the command; frames of other commands are kept for later. */
		public byte[] next(int cmd) throws IOException {
			for (int i = 0; i < kept.size(); i++)
				if (num((byte[]) kept.get(i), 2, 2) == cmd)
					return (byte[]) kept.remove(i);
			while (true) {
				byte[] f = frame();
				if (num(f, 2, 2) == cmd)
					return f;
				kept.add(f);
			}
		}

		public byte[] call(byte[] m) throws IOException {
			send(m);
			// The answer is the next frame carrying the same command as the request.
			return next(num(m, 2, 2));
		}

		public static byte[] loginMsg(String name, String password) {
			// Name length at 4, password length at 8, the name from 12 and the password right
			// after it.
			byte[] m = msg(1, 12 + name.length() + password.length());
			put(m, 4, name.length(), 2);
			put(m, 8, password.length(), 2);
			put(m, 12, name);
			put(m, 12 + name.length(), password);
			return m;
		}

		public int login(String name, String password) throws IOException {
			return num(call(loginMsg(name, password)), 4, 2);
		}

		public int setVar(String key, String value) throws IOException {
			return setVar(3, key, value);
		}

		public int setVar(int mod, String key, String value) throws IOException {
			// Module at 4..7, key length at 8, value length at 12, the key from 16 and the value
			// right after it.
			byte[] m = msg(8, 16 + key.length() + value.length());
			put(m, 4, mod, 4);
			put(m, 8, key.length(), 2);
			put(m, 12, value.length(), 2);
			put(m, 16, key);
			put(m, 16 + key.length(), value);
			return num(call(m), 4, 2);
		}

		/** get (7) and delete (0xd) variable: module at 4, name length at 8, name at 12 */
		public byte[] keyCmd(int cmd, String key) throws IOException {
			byte[] m = msg(cmd, 12 + key.length());
			put(m, 8, key.length(), 2);
			put(m, 12, key);
			return call(m);
		}

		public String getVar(String key) throws IOException {
			byte[] f = keyCmd(7, key);
			return new String(f, 12, num(f, 8, 2));
		}

		/** Commands whose strings follow their 2-byte lengths at 4, 6, ... */
		public byte[] strs(int cmd, String[] s) throws IOException {
			// For light and lamp1: lengths at 4 and 6, strings at 8 and 13, and 18 bytes in all.
			int bp = 4 + 2 * s.length, size = bp;
			for (int i = 0; i < s.length; i++)
				size += s[i].length();
			byte[] m = msg(cmd, size);
			for (int i = 0; i < s.length; i++) {
				put(m, 4 + 2 * i, s[i].length(), 2);
				put(m, bp, s[i]);
				bp += s[i].length();
			}
			return call(m);
		}

		public byte[] modStatus(int cmd, int mod, int status) throws IOException {
			// Module at 4..7 and status at 8..9 in a 10-byte frame.
			byte[] m = msg(cmd, 10);
			put(m, 4, mod, 4);
			put(m, 8, status, 2);
			return call(m);
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
