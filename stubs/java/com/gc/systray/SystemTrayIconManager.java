// Stands in for the native tray library com.gc.systray; hands on to java.awt.SystemTray and TrayIcon.
package com.gc.systray;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.Point;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class SystemTrayIconManager {
	static ArrayList images = new ArrayList();

	TrayIcon icon;
	ArrayList listeners = new ArrayList();
	JPopupMenu rightView;
	Window leftView;
	// The popup menu needs a window to open from; this one sits, 1x1, where the icon was clicked.
	JDialog popupOwner;

	public static boolean initializeSystemDependent() {
		return SystemTray.isSupported();
	}

	/**
	 * Reads an .ico whose first image is a PNG, or any file ImageIO reads; -1 when it can't.
	 */
	public static int loadImage(String file) {
		try {
			byte[] b = Files.readAllBytes(new File(file).toPath());
			int off = 0;
			if (b.length > 22 && b[0] == 0 && b[1] == 0 && b[2] == 1 && b[3] == 0)
				off = (b[18] & 0xff) | (b[19] & 0xff) << 8 | (b[20] & 0xff) << 16 | (b[21] & 0xff) << 24;
			Image img = ImageIO.read(new ByteArrayInputStream(b, off, b.length - off));
			if (img == null)
				return -1;
			synchronized (images) {
				images.add(img);
				return images.size() - 1;
			}
		} catch (Exception e) {
			return -1;
		}
	}

	public SystemTrayIconManager(int image, String tooltip) {
		icon = new TrayIcon((Image) images.get(image), tooltip);
		icon.setImageAutoSize(true);
		icon.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				clicked(e);
			}
		});
	}

	void clicked(MouseEvent e) {
		Point p = e.getPoint();
		boolean left = e.getButton() == MouseEvent.BUTTON1;
		if (!left && e.getButton() != MouseEvent.BUTTON3)
			return;
		ArrayList all;
		synchronized (listeners) {
			all = new ArrayList(listeners);
		}
		for (int i = 0; i < all.size(); i++) {
			SystemTrayIconListener l = (SystemTrayIconListener) all.get(i);
			if (left && e.getClickCount() > 1)
				l.mouseLeftDoubleClicked(p, this);
			else if (left)
				l.mouseClickedLeftButton(p, this);
			else if (e.getClickCount() > 1)
				l.mouseRightDoubleClicked(p, this);
			else
				l.mouseClickedRightButton(p, this);
		}
		if (left && leftView != null) {
			leftView.setVisible(true);
			leftView.toFront();
		} else if (!left && rightView != null) {
			popupOwner.setLocation(p);
			popupOwner.setVisible(true);
			rightView.show(popupOwner, 0, 0);
		}
	}

	public void addSystemTrayIconListener(SystemTrayIconListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	public void removeSystemTrayIconListener(SystemTrayIconListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	public void setVisible(boolean visible) {
		try {
			if (visible)
				SystemTray.getSystemTray().add(icon);
			else
				SystemTray.getSystemTray().remove(icon);
		} catch (AWTException e) {
			System.err.println("System tray: " + e.getMessage());
		}
	}

	public void setRightClickView(JPopupMenu menu) {
		rightView = menu;
		if (popupOwner == null) {
			popupOwner = new JDialog();
			popupOwner.setUndecorated(true);
			popupOwner.setSize(1, 1);
		}
		menu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				popupOwner.setVisible(false);
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	public void setLeftClickView(Window window) {
		leftView = window;
	}
}
