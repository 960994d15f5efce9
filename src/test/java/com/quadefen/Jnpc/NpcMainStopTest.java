/*
 * Starts the server through NpcMain.main in a cleaned working directory and waits up to 30 s for
 * port 58634 to accept. It then runs NpcMainStop.main in the same JVM and expects the port to be
 * closed.
 */
package com.quadefen.Jnpc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

public class NpcMainStopTest {

	static boolean connects(int port, long wait) throws InterruptedException {
		long end = System.currentTimeMillis() + wait;
		// At least one attempt is made, so a wait of 0 is a single check followed by a 200 ms
		// pause.
		do {
			try {
				new Socket("127.0.0.1", port).close();
				return true;
			} catch (IOException e) {
			}
			Thread.sleep(200);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	static void cleanWorkDir() {
		String[] names = { "config", "config.new", "redundant.ini", "plugin", "proxy", "proxy.txt", "agent.txt", "jnpclog.txt" };
		for (int i = 0; i < names.length; i++)
			NpcRunner.delete(new File(names[i]));
	}

	@After
	public void cleanup() {
		cleanWorkDir();
	}

	@Test
	public void stopClassStopsTheServerStartedInItsJvm() throws Exception {
		cleanWorkDir();
		NpcMain.main(new String[0]);
		assertTrue(connects(58634, 30000));

		NpcMainStop.main(new String[0]);
		// the main thread must not start the server again
		Thread.sleep(1000);
		assertFalse(connects(58634, 0));
	}
}
