/*
 * Runs the tray sample end to end with icon.ico removed. Where no system tray exists, it first
 * expects the DLL error and starts a tray. It then expects the image error, copies the icon in,
 * runs the sample again on a daemon thread, right-clicks its icon and checks the popup's four item
 * texts in order. tearDown stops the tray and removes icon.ico, so each run starts without the
 * icon.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quadefen.Jnpc.TrayHelp;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * The RealTest tray sample: its errors without a tray or icon.ico, then its icon, a click and
 * its menu. Needs a display (xvfb-run); starts trayer for the tray.
 */
public class RealTestTest {
	@Test
	public void sampleShowsIconAndItsMenuOnAClick() throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		TrayHelp.captureOut();
		new File("icon.ico").delete();
		if (!SystemTray.isSupported()) {
			RealTest.main(new String[0]);
			TrayHelp.waitForOut("DLL error");
			TrayHelp.startTray();
		}
		RealTest.main(new String[0]);
		TrayHelp.waitForOut("image icon.ico error");

		TrayHelp.copyIcon();
		Thread sample = new Thread() {
			public void run() {
				RealTest.main(new String[0]);
			}
		};
		sample.setDaemon(true);
		sample.start();
		TrayIcon icon = TrayHelp.icon("Test tooltip");
		TrayHelp.click(icon, MouseEvent.BUTTON3, 1);
		TrayHelp.waitForOut("right click at (10.0, 20.0)");
		// The open popup is the first element of the menu selection path.
		JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		assertTrue(menu.isShowing());
		String[] items = { "Show Main Window", "Properties", "Sub-menu", "Exit" };
		for (int i = 0; i < items.length; i++)
			assertEquals(items[i], ((JMenuItem) menu.getComponent(i)).getText());
	}

	@After
	public void tearDown() throws Exception {
		TrayHelp.stopTray();
		new File("icon.ico").delete();
	}
}
