/*
 * Forwards the remove button's action events to removeBut_actionPerformed on the LogFrame given at
 * construction.
 */
package jaldero;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LogFrame_removeBut_actionAdapter implements ActionListener {
  LogFrame adaptee;

  LogFrame_removeBut_actionAdapter(LogFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.removeBut_actionPerformed(e);
  }
}
