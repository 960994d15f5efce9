/*
 * Starts the server on a real display and checks the tray icon's right-click menu. The menu must
 * hold exactly three items, each opening a window with the item's own title. If no tray existed
 * before start, the test first expects a log line and a live config handler, then starts a tray
 * and has the server add its icon. tearDown stops the server through its status command and waits
 * for the config handler to clear. It then removes the tray and deletes the files and folders the
 * run created.
 */
package com.quadefen.Jnpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * Job 10: the server's tray icon and the windows its menu opens. Needs a display (xvfb-run);
 * starts trayer for the tray.
 */
public class TrayMenuTest {
	@Test
	public void trayMenuOpensTheThreeWindows() throws Exception {
		// On a headless JVM the test is skipped, not failed.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		TrayHelp.captureOut();
		TrayHelp.copyIcon();
		// This is recorded before the server starts, because the branch below checks how the
		// server behaves when it finds no tray.
		boolean trayFirst = SystemTray.isSupported();
		NpcMain.main(new String[0]);
		if (!trayFirst) {
			// No tray yet: one log line, and the server goes on.
			TrayHelp.waitForOut("the server goes on without a tray icon");
			assertTrue(NpcMain.cfgHandler() != null);
			TrayHelp.startTray();
			NpcMain.npcMain.startSystemTray();
		}
		TrayIcon icon = TrayHelp.icon("Jnpc Server");
		TrayHelp.click(icon, MouseEvent.BUTTON3, 1);
		// After the right click, the popup is the first element of the selected menu path. The
		// cast fails if anything else is open.
		final JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		assertTrue(menu.isShowing());
		String[] titles = { "Service Status", "Proxy Agent Configuration", "Proxy Agent Log Table" };
		assertEquals(titles.length, menu.getComponentCount());
		for (int i = 0; i < titles.length; i++) {
			final JMenuItem item = (JMenuItem) menu.getComponent(i);
			assertEquals(titles[i], item.getText());
			// doClick runs on the event thread. window() then polls up to 30 s for the opened
			// window, which is disposed so the next item starts clean.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					item.doClick();
				}
			});
			Window w = TrayHelp.window(titles[i]);
			w.dispose();
		}
	}

	@After
	public void tearDown() throws Exception {
		if (NpcMain.npcMain != null) {
			// DO_STOP_STATUS: the server's loop stops it and does not start it again.
			NpcMain.npcMain.setNpcStatusCmd(NpcMain.DO_STOP_STATUS);
			// A null config handler is taken as the stop being complete. The wait lasts at most 10
			// s.
			for (int i = 0; i < 100 && NpcMain.cfgHandler() != null; i++)
				Thread.sleep(100);
		}
		TrayHelp.stopTray();
		String[] files = { "config", "config1", "proxy.txt", "agent.txt", "jnpclog.txt", "icon.ico" };
		for (int i = 0; i < files.length; i++)
			new File(files[i]).delete();
		// File.delete removes only empty directories, so proxy/log is deleted before proxy.
		new File("plugin").delete();
		new File("proxy/log").delete();
		new File("proxy").delete();
	}
}
