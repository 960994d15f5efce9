// Stands in for the native tray library's listener (com.gc.systray); see SystemTrayIconManager.
package com.gc.systray;

import java.awt.Point;

public interface SystemTrayIconListener {
	void mouseClickedLeftButton(Point pos, SystemTrayIconManager source);

	void mouseClickedRightButton(Point pos, SystemTrayIconManager source);

	void mouseLeftDoubleClicked(Point pos, SystemTrayIconManager source);

	void mouseRightDoubleClicked(Point pos, SystemTrayIconManager source);
}
