package com.quadefen.Jnpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import autoraidclass.Device;
import autoraidclass.event.Event;
import autoraidclass.event.EventTime;

import com.quadefen.Jnpc.utl.FileConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Fax, Pager and SMS through the IFTNPC stand-in, which logs each modem call to ./modem.log
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModemServicesTest {

	static NpcMain npc;
	static Socket sock;
	static InputStream in;
	static OutputStream out;

	@BeforeClass
	public static void startServer() throws Exception {
		String cfg = "AGENT_CFG_UPDATE_PORT=58634\r\nAGENT_ADMIN_PASSWORD=root\r\n"
			+ "FAX_ENABLED=Enable\r\nFAX_MAXCONUT=2\r\nFAX_DEVICE=1\r\nFAX_RECIPIENT1=5550001,1\r\n"
			+ "PAGER_ENABLED=Enable\r\nPAGER_RECIPIENT1=5550002,1\r\n"
			+ "SMS_ENABLED=Enable\r\nSMS_PINCODE=\r\nSMS_SEND_PERIOD=10\r\nSMS_RECIPIENT1=5550003,1\r\n";
		FileConverter conv = new FileConverter();
		conv.ReadInputStream(new ByteArrayInputStream(cfg.getBytes()));
		conv.Write2BinaryFile("./config");
		new File("modem.log").delete();
		npc = new NpcMain();
		waitLog("InitFax ttyS0", 1);
		waitLog("InitPager ttyS0", 1);
		waitLog("InitSms 1 -1  -> 0", 1);
		for (int i = 0; i < 100 && NpcMain.m_serviceMap.size() < 3; i++)
			Thread.sleep(100);
		for (int i = 0; sock == null; i++) {
			try {
				sock = new Socket("127.0.0.1", 58634);
			} catch (Exception e) {
				if (i > 100)
					throw e;
				Thread.sleep(100);
			}
		}
		in = sock.getInputStream();
		out = sock.getOutputStream();
		byte[] login = new byte[20];
		login[4] = 4;
		login[8] = 4;
		System.arraycopy("rootroot".getBytes(), 0, login, 12, 4 + 4);
		assertEquals(0, code(request(1, login)));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (sock != null)
			sock.close();
		npc.setNpcStatusCmd(NpcMain.DO_STOP_STATUS);
		Thread.sleep(500);
		String[] files = { "config", "config1", "faxfile", "modem.log", "jnpclog.txt", "proxy.txt" };
		for (int i = 0; i < files.length; i++)
			new File(files[i]).delete();
		delete(new File("plugin"));
		delete(new File("proxy"));
	}

	static void delete(File f) {
		File[] sub = f.listFiles();
		for (int i = 0; sub != null && i < sub.length; i++)
			delete(sub[i]);
		f.delete();
	}

	static String log() throws Exception {
		File f = new File("modem.log");
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	static int count(String text) throws Exception {
		return log().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	static void waitLog(String text, int times) throws Exception {
		for (int i = 0; i < 100 && count(text) < times; i++)
			Thread.sleep(100);
		assertTrue("modem.log lacks " + times + "x " + text + ":\n" + log(), count(text) >= times);
	}

	// sends one frame of the config protocol and answers the reply to it, skipping pushed notices
	static byte[] request(int cmd, byte[] data) throws Exception {
		data[1] = 1;
		data[2] = (byte) cmd;
		out.write(data);
		out.write(new byte[] { (byte) 0xFA, (byte) 0xE0 });
		out.flush();
		while (true) {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			int prev = 0, b;
			while ((b = in.read()) != 0xE0 || prev != 0xFA) {
				if (b == -1)
					throw new Exception("closed");
				frame.write(b);
				prev = b;
			}
			byte[] reply = frame.toByteArray();
			if ((reply[2] & 0xFF) == cmd)
				return reply;
		}
	}

	static int code(byte[] reply) {
		return (reply[4] & 0xFF) | (reply[5] & 0xFF) << 8;
	}

	static int setVar(String key, String value) throws Exception {
		byte[] data = new byte[16 + key.length() + value.length()];
		data[4] = 9;
		data[8] = (byte) key.length();
		data[12] = (byte) value.length();
		System.arraycopy((key + value).getBytes(), 0, data, 16, key.length() + value.length());
		return code(request(8, data));
	}

	static ArrayList events(String text) {
		Event e = new Event();
		e.evtTime = new EventTime();
		e.evtTime.severity = 2;
		e.evtTime.year = 2026;
		e.evtTime.month = 12;
		e.evtTime.day = 1;
		e.evtString = text;
		ArrayList list = new ArrayList();
		list.add(e);
		return list;
	}

	@Test
	public void a_eventReachesModemThroughFaxPagerAndSms() throws Exception {
		Device dev = new Device("127.0.0.1", 58632, 77, 0, (byte) 0, false);
		npc.update(dev, events("Disk failed A"));
		waitLog("SendPager 2026/12/01 00:00:00, IP 127.0.0.1,Name:, ID 77, [Warning] Disk failed A\\n -> true", 1);
		waitLog("SendSms 5550003 2026/12/01 00:00:00, IP 127.0.0.1,Name:, ID 77, [Warning] Disk failed A -> true", 1);
		Thread.sleep(500);
		assertFalse(log(), log().contains("SendFax"));

		// the second event fills FAX_MAXCONUT, and the fax carries both
		npc.update(dev, events("Fan failed B"));
		waitLog("SendFax 5550001 2026/12/01 00:00:00, IP 127.0.0.1,Name:, ID 77, [Warning] Disk failed A\\n"
			+ "2026/12/01 00:00:00, IP 127.0.0.1,Name:, ID 77, [Warning] Fan failed B\\n -> true", 1);

		// the test event of the config protocol reaches the Pager too
		int pages = count("SendPager ");
		assertEquals(0, code(request(0x12, new byte[8])));
		waitLog("SendPager ", pages + 1);
	}

	@Test
	public void b_smsPinChangeReachesModemButThreeDigitsAnswer9003() throws Exception {
		assertEquals(9003, setVar("SMS_PINCODE", "123"));
		assertFalse(log().contains("ChangePinSms"));

		assertEquals(0, setVar("SMS_PINCODE", "1234"));
		assertTrue(log(), log().contains("ChangePinSms  1234 -> true"));
		assertEquals("1234", NpcMain.cfgHandler().getProperty("SMS_PINCODE"));
	}
}
