/*
 * Forwards the popup Refresh item's action events to ConfigFrame.refreshMenuItem_actionPerformed.
 */
package jaldero;

import java.awt.event.ActionEvent;

class ConfigFrame_refreshMenuItem_actionAdapter implements
		java.awt.event.ActionListener {
	ConfigFrame adaptee;

	ConfigFrame_refreshMenuItem_actionAdapter(ConfigFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.refreshMenuItem_actionPerformed(e);
	}
}
