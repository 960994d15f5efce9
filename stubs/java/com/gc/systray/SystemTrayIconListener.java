// Replacement for the native tray library (com.gc.systray); members only until its own issue.
package com.gc.systray;

import java.awt.Point;

public interface SystemTrayIconListener {
	void mouseClickedLeftButton(Point pos, SystemTrayIconManager source);

	void mouseClickedRightButton(Point pos, SystemTrayIconManager source);

	void mouseLeftDoubleClicked(Point pos, SystemTrayIconManager source);

	void mouseRightDoubleClicked(Point pos, SystemTrayIconManager source);
}
