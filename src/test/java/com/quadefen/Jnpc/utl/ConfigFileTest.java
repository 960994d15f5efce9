/*
 * Checks that FileConverter turns a file of two-digit uppercase hex byte codes back into the exact
 * text, CRLF line ends included.
 */
package com.quadefen.Jnpc.utl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class ConfigFileTest {

	static String hex(String text) {
		StringBuffer sb = new StringBuffer();
		byte[] b = text.getBytes();
		// Each byte becomes two uppercase hex digits, so "AB" gives "4142".
		for (int i = 0; i < b.length; i++)
			sb.append(String.format("%02X", b[i]));
		return sb.toString();
	}

	static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()));
	}

	@After
	public void cleanup() {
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
}
