package com.quadefen.Jnpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.quadefen.Jnpc.utl.ConfigHandler;

import java.awt.GraphicsEnvironment;

import javax.swing.ImageIcon;
import javax.swing.table.TableModel;

import org.junit.Assume;
import org.junit.Test;

/**
 * Service Status: the icon of each row follows the running flag and the stored setting. Needs a
 * display (xvfb-run).
 */
public class DialogStatusTest {
	@Test
	public void showsEnabledDisabledAndFailedIcons() throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		// A fresh config is installed as the shared one, so the dialog sees only what is set here.
		ConfigHandler cfg = new ConfigHandler(null);
		NpcMain.m_cfgHandler = cfg;
		// SNMP set and running: enabled. EMAIL set but not running: failed. The rest: disabled.
		cfg.setProperty("SNMP_ENABLED", "Enable");
		ConfigHandler.setEnabled(ConfigHandler.SNMP, true);
		cfg.setProperty("EMAIL_ENABLED", "Enable");

		DialogStatus d = new DialogStatus((NpcMain) null);
		d.scanModStatus();
		TableModel m = d.jTableStatus.getModel();
		// One row per service plus the log row. Services fill rows 1 on, in SERVICE_NAME order.
		assertEquals(NpcMain.SERVICE_NAME.length + 1, m.getRowCount());
		assertEquals("Jnpc Log", m.getValueAt(DialogStatus.LOG, 0));
		assertSame(d.ICON_DISABLED, m.getValueAt(DialogStatus.LOG, 1));
		for (int i = 0; i < NpcMain.SERVICE_NAME.length; i++) {
			assertEquals(NpcMain.SERVICE_DESC[i], m.getValueAt(i + 1, 0));
			String name = NpcMain.SERVICE_NAME[i];
			// Enabled needs both the stored Enable and the running flag. Enable alone shows the
			// error icon.
			ImageIcon want = name.equals("SNMP") ? d.ICON_ENABLED : name.equals("EMAIL") ? d.ICON_ERROR : d.ICON_DISABLED;
			assertSame(name, want, m.getValueAt(i + 1, 1));
		}
		d.dispose();
	}
}
