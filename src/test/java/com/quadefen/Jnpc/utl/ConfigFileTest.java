package com.quadefen.Jnpc.utl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class ConfigFileTest {

	static String hex(String text) {
		StringBuffer sb = new StringBuffer();
		byte[] b = text.getBytes();
		for (int i = 0; i < b.length; i++)
			sb.append(String.format("%02X", b[i]));
		return sb.toString();
	}

	static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()));
	}

	@After
	public void cleanup() {
		new File("config").delete();
		new File("config1").delete();
		new File("hex.cfg").delete();
		new File("plain.ini").delete();
	}

	@Test
	public void fileConverterTurnsHexConfigIntoText() throws Exception {
		String text = "SNMP_ENABLED=Enable\r\nEMAIL_RECIPIENT1=ops@example.com,2\r\n";
		FileOutputStream out = new FileOutputStream("hex.cfg");
		out.write(hex(text).getBytes());
		out.close();
		FileConverter.main(new String[] { "hex.cfg", "plain.ini" });
		assertEquals(text, read("plain.ini"));
	}

	@Test
	public void loadConfigWritesDefaultsAsHexAndReadsBackAChange() throws Exception {
		new File("config").delete();
		ConfigHandler cfg = new ConfigHandler(null);
		assertTrue(cfg.LoadConfig());
		String stored = read("config");
		assertTrue(stored.matches("[0-9A-F]+"));
		assertTrue(stored.contains(hex("SNMP_COMMUNITY=public")));
		assertEquals("public", cfg.getProperty("SNMP_COMMUNITY"));

		cfg.setProperty("SNMP_COMMUNITY", "private");
		cfg.setProperty("EMAIL_ENABLED", "Enable");
		cfg.write2BinFile("./config");
		ConfigHandler again = new ConfigHandler(null);
		assertTrue(again.LoadConfig());
		assertEquals("private", again.getProperty("SNMP_COMMUNITY"));
		assertTrue(again.IsEnabled(ConfigHandler.EMAIL));
		assertTrue(!new File("config1").exists());
	}
}
