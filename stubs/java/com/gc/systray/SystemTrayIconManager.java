// Replacement for the native tray library (com.gc.systray); members only until its own issue.
package com.gc.systray;

import java.awt.Window;

import javax.swing.JPopupMenu;

public class SystemTrayIconManager {
	public static boolean initializeSystemDependent() {
		return false;
	}

	public static int loadImage(String file) {
		return -1;
	}

	public SystemTrayIconManager(int image, String tooltip) {
	}

	public void addSystemTrayIconListener(SystemTrayIconListener l) {
	}

	public void removeSystemTrayIconListener(SystemTrayIconListener l) {
	}

	public void setVisible(boolean visible) {
	}

	public void setRightClickView(JPopupMenu menu) {
	}

	public void setLeftClickView(Window w) {
	}
}
