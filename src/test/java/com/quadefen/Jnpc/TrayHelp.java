/*
 * Mirrors standard output into a buffer that tests poll for expected text. It starts a tray
 * process only when the display has no system tray. It finds a tray icon by tooltip prefix or a
 * showing window by title, polling up to 300 times at 100 ms, which is about 30 s. Clicks are
 * delivered by calling the icon's mouse listeners directly on the event thread. stopTray removes
 * every icon before it ends the tray process, so startTray and stopTray bracket a test.
 */
package com.quadefen.Jnpc;

import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Test help for the tray tests: a tray (trayer) on the test display, clicks on a tray icon, windows
 * by title, and the standard output kept for checks.
 */
public class TrayHelp {
	static Process trayer;
	/**
	 * Holds every byte written to System.out after captureOut. Every access synchronizes on it
	 * because the printing threads and the polling test thread reach it from different threads.
	 */
	static ByteArrayOutputStream out = new ByteArrayOutputStream();

	public static void captureOut() {
		final PrintStream old = System.out;
		// Each byte goes to the old stream first and then to the buffer, so the output still shows
		// in the test log. The second constructor argument turns autoflush on.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				old.write(b);
				synchronized (out) {
					out.write(b);
				}
			}
		}, true));
	}

	public static String out() {
		synchronized (out) {
			return out.toString();
		}
	}

	public static void waitForOut(String text) throws Exception {
		// Polls for up to 30 s. The final assert names the text that never appeared.
		for (int i = 0; i < 300 && !out().contains(text); i++)
			Thread.sleep(100);
		assertTrue("no output: " + text, out().contains(text));
	}

	/** Starts trayer unless the display has a tray already. */
	public static void startTray() throws Exception {
		if (SystemTray.isSupported())
			return;
		// The tray process's output is discarded so its pipe cannot fill and block it.
		trayer = new ProcessBuilder("trayer").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 100 && !SystemTray.isSupported(); i++)
			Thread.sleep(100);
		assertTrue("trayer brought no tray", SystemTray.isSupported());
	}

	public static void stopTray() throws Exception {
		if (SystemTray.isSupported()) {
			// Icons are removed while the tray still exists. The half-second pause then gives the
			// removal time before the process is destroyed and waited for.
			TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
			for (int i = 0; i < icons.length; i++)
				SystemTray.getSystemTray().remove(icons[i]);
			Thread.sleep(500);
		}
		if (trayer != null) {
			trayer.destroy();
			trayer.waitFor();
			trayer = null;
		}
	}

	public static void copyIcon() throws Exception {
		Files.copy(new File("../../run/icon.ico").toPath(), new File("icon.ico").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	public static TrayIcon icon(String tooltip) throws Exception {
		for (int i = 0; i < 300; i++) {
			// isSupported is checked on each pass because the tray may only appear after the tray
			// process starts. startsWith matches a prefix, so a tooltip with extra text after the
			// given one still matches.
			if (SystemTray.isSupported()) {
				TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
				for (int j = 0; j < icons.length; j++)
					if (icons[j].getToolTip().startsWith(tooltip))
						return icons[j];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no tray icon " + tooltip);
	}

	/** Hands a click to the icon's listeners on the event thread, as the tray does. */
	public static void click(final TrayIcon icon, final int button, final int count) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The source JLabel and the point (10, 20) are arbitrary. The count and button are
				// passed through so callers can deliver a right click or a double click.
				MouseEvent e = new MouseEvent(new JLabel(), MouseEvent.MOUSE_CLICKED,
						System.currentTimeMillis(), 0, 10, 20, count, false, button);
				MouseListener[] l = icon.getMouseListeners();
				for (int i = 0; i < l.length; i++)
					l[i].mouseClicked(e);
			}
		});
	}

	public static Window window(String title) throws Exception {
		for (int i = 0; i < 300; i++) {
			Window[] all = Window.getWindows();
			for (int j = 0; j < all.length; j++) {
				// Only Frame and Dialog carry a title, and other windows get null, which never
				// equals the title. The window must also be showing, so disposed windows are
				// skipped.
				String t = all[j] instanceof Frame ? ((Frame) all[j]).getTitle()
						: all[j] instanceof Dialog ? ((Dialog) all[j]).getTitle() : null;
				if (title.equals(t) && all[j].isShowing())
					return all[j];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}
}
