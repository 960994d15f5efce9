package jaldero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import autoraidclass.event.Event;
import autoraidclass.event.EventHandler;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import tool.Tool;

/**
 * The Proxy Agent Configuration and Log Table windows of job 10. Needs a display (xvfb-run).
 */
public class ProxyWindowsTest {
	File logDir = new File("proxy/log/127.0.0.1");
	Window frame;

	@Before
	public void needsDisplay() {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
	}

	/** Clicks the button on the event thread; returns the title of the dialog it opened, closed here, or null. */
	static String click(final JButton button) throws Exception {
		final String[] shown = new String[1];
		// The timer fires on the event thread every 100 ms; a modal dialog opened by doClick pumps
		// events, so the timer still runs while invokeAndWait blocks.
		Timer closer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Window[] all = Window.getWindows();
				for (int i = 0; i < all.length; i++)
					if (all[i] instanceof JDialog && all[i].isShowing()) {
						shown[0] = ((JDialog) all[i]).getTitle();
						// Disposing ends the modal show, so doClick and invokeAndWait can return.
						all[i].dispose();
					}
			}
		});
		closer.start();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
		closer.stop();
		// null when no dialog was showing while the click ran.
		return shown[0];
	}

	@Test
	public void addPutsAJobInTheTableAndABadIpIsRefused() throws Exception {
		JaldeRo agent = new JaldeRo(null);
		ConfigFrame f = new ConfigFrame(agent);
		frame = f;
		f.ipTxt.setText("127.0.0.1");
		f.portTxt.setText("58632");
		assertNull(click(f.addBut));
		assertEquals(1, f.agentTable.getRowCount());
		assertEquals("127.0.0.1", f.agentTable.getValueAt(0, 0));
		// The port column holds an Integer, not the typed text.
		assertEquals(new Integer(58632), f.agentTable.getValueAt(0, 1));
		// The same agent again: addJob gives null, nothing is added and no error shows.
		assertNull(click(f.addBut));
		assertEquals(1, agent.allJobs.size());

		// A bad address that InetAddress refuses without asking a name server.
		f.ipTxt.setText("[1.2.3.4.5]");
		// The refusal shows a dialog titled "Error" and adds no job or row.
		assertEquals("Error", click(f.addBut));
		assertEquals(1, agent.allJobs.size());
		assertEquals(1, f.agentTable.getRowCount());
	}

	/** A stored record as DeviceHandler keeps it: the event's bytes, its index at 152, a CRC32 of 0-155 at 156. */
	static byte[] record(Event evt, long index) {
		byte[] rc = new byte[160];
		byte[] src = evt.getSourceByte();
		System.arraycopy(src, 0, rc, 0, src.length);
		// Index at 152, 4 bytes.
		Tool.setValue(rc, index, 152, 4);
		CRC32 crc = new CRC32();
		// The CRC covers bytes 0-155, index included.
		crc.update(rc, 0, 156);
		Tool.setValue(rc, crc.getValue(), 156, 4);
		return rc;
	}

	@Test
	public void logTableListsRecordsAndRemovingARowRewritesTheLog() throws Exception {
		logDir.mkdirs();
		// The uid comes from the file name, shown as the tab title "UID:7".
		File log = new File(logDir, "7.log");
		EventHandler parser = new EventHandler(null);
		parser.init(null);
		byte[][] recs = new byte[3][];
		FileOutputStream out = new FileOutputStream(log);
		for (int i = 0; i < 3; i++) {
			byte[] src = new byte[152];
			src[0] = (byte) (i + 1);
			// Indexes 1, 2 and 3; byte 0 also differs per record.
			recs[i] = record(Event.getEvent(src, parser, i + 1), i + 1);
			out.write(recs[i]);
		}
		out.close();

		final LogFrame f = new LogFrame(new JaldeRo());
		frame = f;
		assertEquals(1, f.jTabbedPane1.getTabCount());
		assertEquals("UID:7", f.jTabbedPane1.getTitleAt(0));
		assertEquals(3, f.logModels[0].getRowCount());
		for (int i = 0; i < 3; i++)
			assertEquals("" + (i + 1), f.logModels[0].getValueAt(i, 0).toString());

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Table models are changed on the event thread.
				f.logModels[0].removeRows(new int[] { 1 });
			}
		});
		assertEquals(2, f.logModels[0].getRowCount());
		assertEquals("3", f.logModels[0].getValueAt(1, 0).toString());
		ByteArrayOutputStream left = new ByteArrayOutputStream();
		left.write(recs[0]);
		left.write(recs[2]);
		// The file is rewritten with the remaining records unchanged, each keeping its original
		// index and CRC.
		assertArrayEquals(left.toByteArray(), Files.readAllBytes(log.toPath()));
	}

	@After
	public void tearDown() {
		if (frame != null)
			frame.dispose();
		// listFiles gives null when the directory does not exist.
		File[] logs = logDir.listFiles();
		for (int i = 0; logs != null && i < logs.length; i++)
			logs[i].delete();
		logDir.delete();
		// Deleting a directory works only when it is empty, so proxy/log and proxy stay if other
		// files remain.
		new File("proxy/log").delete();
		new File("proxy").delete();
	}
}
