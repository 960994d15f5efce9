/*
 * A Swing window for editing two lists kept by a JaldeRo agent, each on its own tab: connection
 * jobs in agentTable, backed by agent.jobModel, and proxy IP entries in proxyTable, backed by
 * agent.proxyModel. The Add buttons check the typed address with InetAddress.getByName, then call
 * the agent's add method and fire a table-changed event so the view reloads from the model. A
 * right-click on a row selects it, looks up the job or entry from the row's first column, stores
 * it in selJob or selIPEntry, and opens a popup whose Refresh and Remove items act on that stored
 * object. Refreshes run inside SwingWorker objects so the long agent calls are kept off the button
 * handlers.
 */
package jaldero;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.net.InetAddress;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import tool.SwingWorker;

public class ConfigFrame extends JFrame {
	JaldeRo agent;
	JTabbedPane jTabbedPane1 = new JTabbedPane();
	JPanel jPanel2 = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	JScrollPane jScrollPane1 = new JScrollPane();
	JPanel jPanel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JTable agentTable = new JTable();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JButton addBut = new JButton();
	JLabel portLab = new JLabel();
	JTextField portTxt = new JTextField();
	JLabel ipLab = new JLabel();
	JTextField ipTxt = new JTextField();
	/**
	 * Job that the popup's Refresh and Remove items act on. The agent-table popup sets it, and so
	 * does a successful Add, so a menu action applies to the last job chosen that way, which need
	 * not be the row selected now.
	 */
	ConnectJob selJob;
	JPopupMenu jPopupMenu1 = new JPopupMenu();
	JMenuItem refreshMenuItem = new JMenuItem();
	JButton refreshBut = new JButton();
	JMenuItem removeMenuItem = new JMenuItem();
	JPanel jPanel3 = new JPanel();
	JScrollPane jScrollPane2 = new JScrollPane();
	BorderLayout borderLayout3 = new BorderLayout();
	JPanel jPanel4 = new JPanel();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	JTextField ipTxt2 = new JTextField();
	JLabel jLabel1 = new JLabel();
	JButton addBut2 = new JButton();
	JButton syncBut = new JButton();
	JTable proxyTable = new JTable();
	/**
	 * Entry that the proxy popup's Remove item acts on. Only the proxy-table popup sets it.
	 */
	IPEntry selIPEntry;
	JPopupMenu jPopupMenu2 = new JPopupMenu();
	JMenuItem removeMenuItem2 = new JMenuItem();

	public ConfigFrame(JaldeRo agent) {
		this.agent = agent;
		try {
			initAgentList();
			initProxyList();
			jbInit();
			this.setTitle("Proxy Agent Configuration");
			// pack() has to run first, so that getSize() below returns the packed preferred size
			// used for centering.
			this.pack();
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			int w = (int) this.getSize().getWidth();
			int h = (int) this.getSize().getHeight();
			// Centres the frame. For example, a 1920x1080 screen and a 600x400 frame give x =
			// (1920-600)/2 = 660 and y = (1080-400)/2 = 340.
			int x = (screen.width - w) / 2;
			int y = (screen.height - h) / 2;
			this.setBounds(x, y, w, h);
			this.show();
		} catch (Exception e) {
			// Any failure while building is only printed, so the frame can be left unshown or half
			// laid out.
			e.printStackTrace();
		}
	}

	void addBut2_actionPerformed(ActionEvent e) {
		try {
			String ip = ipTxt2.getText();
			// test input validation
			InetAddress.getByName(ip);
			// Reached only if the address resolved. An unresolvable text throws and goes to the
			// error dialog, leaving the proxy list unchanged.
			agent.addProxy(ip);
			agent.proxyModel.fireTableDataChanged();
		} catch (Exception ee) {
			JOptionPane.showMessageDialog(this, "Input Format Error!", "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	void addBut_actionPerformed(ActionEvent e) {
		try {
			String ip = ipTxt.getText();
			// test input validation
			InetAddress.getByName(ip);
			// A non-numeric port throws NumberFormatException, which ends in the same dialog. The
			// port's range is not checked here.
			int port = Integer.parseInt(portTxt.getText());
			ConnectJob job;
			// A null from addJob means no job was added, so the table is not reloaded and no
			// refresh is started.
			if ((job = agent.addJob(ip, port)) != null) {
				agent.jobModel.fireTableDataChanged();
				selJob = job;
				// doClick fires the popup Refresh handler directly, without the menu being shown,
				// so the new job, just stored in selJob, gets refreshed on a background worker.
				refreshMenuItem.doClick();
			}
		} catch (Exception ee) {
			JOptionPane.showMessageDialog(this, "Input Format Error!", "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	void initAgentList() {
		agentTable.setModel(agent.jobModel);
	}

	void initProxyList() {
		proxyTable.setModel(agent.proxyModel);
	}

	void jbInit() throws Exception {
		this.getContentPane().setLayout(borderLayout1);
		jPanel2.setLayout(borderLayout2);
		jPanel1.setLayout(gridBagLayout1);
		addBut.setText("Add");
		addBut.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addBut_actionPerformed(e);
			}
		});
		portLab.setText("Port:");
		ipLab.setText("IP Address:");
		ipTxt.setText("");
		ipTxt.setColumns(10);
		portTxt.setText("");
		portTxt.setColumns(10);
		refreshMenuItem.setFont(new java.awt.Font("Microsoft Sans Serif", 0,
				15));
		refreshMenuItem.setText("Refresh");
		refreshMenuItem
				.addActionListener(new ConfigFrame_refreshMenuItem_actionAdapter(
						this));
		refreshBut.setText("Refresh All");
		refreshBut.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshBut_actionPerformed(e);
			}
		});
		jPopupMenu1.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 15));
		removeMenuItem.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 15));
		removeMenuItem.setText("Remove");
		removeMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeMenuItem_actionPerformed(e);
			}
		});
		jPanel3.setDebugGraphicsOptions(0);
		jPanel3.setLayout(borderLayout3);
		jPanel4.setLayout(gridBagLayout2);
		jLabel1.setText("IP Address:");
		ipTxt2.setText("");
		ipTxt2.setColumns(10);
		addBut2.setText("Add");
		addBut2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addBut2_actionPerformed(e);
			}
		});
		syncBut.setText("Sync.");
		syncBut.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				syncBut_actionPerformed(e);
			}
		});
		removeMenuItem2.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 15));
		removeMenuItem2.setText("Remove");
		removeMenuItem2
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(ActionEvent e) {
						removeMenuItem2_actionPerformed(e);
					}
				});
		jPopupMenu2.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 15));
		this.getContentPane().add(jTabbedPane1, BorderLayout.NORTH);
		jTabbedPane1.add(jPanel2, "Primary(Managed) Agent List");
		jPanel2.add(jScrollPane1, BorderLayout.CENTER);
		jPanel2.add(jPanel1, BorderLayout.EAST);
		jScrollPane1.getViewport().add(agentTable, null);
		// The side panel is a single GridBag column: IP label in row 0, IP field in row 1, port
		// label in row 2, port field in row 3, Add in row 4 and Refresh All in row 6. Row 5 holds
		// nothing and so adds no height; the space above the buttons comes from their top insets
		// of 20 and 10.
		jPanel1.add(portLab, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		jPanel1.add(ipTxt, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		jPanel1.add(ipLab, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		jPanel1.add(portTxt, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		jPanel1.add(addBut, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(20, 0, 0, 0), 0, 0));
		jPanel1.add(refreshBut, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(10, 0, 0, 0), 0, 0));
		jTabbedPane1.add(jPanel3, "Proxy(Redundant) Agent List");
		jPanel3.add(jScrollPane2, BorderLayout.CENTER);
		jPanel3.add(jPanel4, BorderLayout.EAST);
		// The proxy side panel uses the same one-column pattern, with label, field, Add and Sync.
		// in rows 0, 1, 3 and 4.
		jPanel4.add(ipTxt2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		jPanel4.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		jPopupMenu1.add(refreshMenuItem);
		jPopupMenu1.add(removeMenuItem);
		jPanel4.add(addBut2, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(20, 0, 0, 0), 0, 0));
		jPanel4.add(syncBut, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(10, 0, 0, 0), 0, 0));
		jScrollPane2.getViewport().add(proxyTable, null);
		jPopupMenu2.add(removeMenuItem2);
		agentTable.addMouseListener(new MouseInputAdapter() {
			private void maybeShowPopup(MouseEvent e) {
				// Both press and release route here because platforms differ on which of the two
				// mouse events counts as the popup trigger.
				if (e.isPopupTrigger()) {
					int rowIndex;
					if ((rowIndex = agentTable.getSelectedRow()) == -1)
						return;
					// The first column's value, as a string, is the lookup key. If the agent finds
					// no job for it, selJob becomes null and no popup opens.
					Object ip = agentTable.getModel().getValueAt(rowIndex, 0);
					selJob = agent.getJobByIp(ip.toString());
					if (selJob != null)
						jPopupMenu1.show(e.getComponent(), e.getX(), e.getY());
				}
			}

			public void mousePressed(MouseEvent e) {
				// A right press first moves the selection to the row under the pointer, so that
				// maybeShowPopup reads the row clicked rather than an earlier selection.
				if (e.getButton() == MouseEvent.BUTTON3) {
					int index = agentTable.rowAtPoint(new Point(e.getX(), e
							.getY()));
					agentTable.changeSelection(index, 0, false, false);
					maybeShowPopup(e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3)
					maybeShowPopup(e);
			}
		});
		proxyTable.addMouseListener(new MouseInputAdapter() {
			private void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					int rowIndex;
					if ((rowIndex = proxyTable.getSelectedRow()) == -1)
						return;
					Object ip = proxyTable.getModel().getValueAt(rowIndex, 0);
					// Same flow as the agent table, but it fills selIPEntry and opens the proxy
					// popup, which only has Remove.
					selIPEntry = agent.getIPEntryByIp(ip.toString());
					if (selIPEntry != null)
						jPopupMenu2
								.show(e.getComponent(), e.getX(), e.getY());
				}
			}

			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					int index = proxyTable.rowAtPoint(new Point(e.getX(), e
							.getY()));
					// Selecting the row under the pointer before the popup check keeps the entry
					// in step with the click.
					proxyTable.changeSelection(index, 0, false, false);
					maybeShowPopup(e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3)
					maybeShowPopup(e);
			}
		});
	}

	void refreshBut_actionPerformed(ActionEvent e) {
		// The button stays disabled while refreshAll runs, so a second click cannot start an
		// overlapping full refresh.
		refreshBut.setEnabled(false);
		(new SwingWorker() {
			public Object construct() {
				try {
					agent.refreshAll();
				}
				finally {
					// Sitting in finally, the re-enable happens even if refreshAll throws.
					// invokeLater hands it to the Swing event thread, which owns the button.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							refreshBut.setEnabled(true);
						}
					});
				}
				// Nothing here reads the worker's result.
				return this;
			}
		}).start();
	}

	void refreshMenuItem_actionPerformed(ActionEvent e) {
		(new SwingWorker() {
			public Object construct() {
				// Reads selJob when the worker runs, so it refreshes whichever job was stored last
				// by the popup or by Add.
				agent.refresh(selJob);
				return this;
			}
		}).start();
	}

	void removeMenuItem2_actionPerformed(ActionEvent e) {
		// Removes the entry stored when the popup opened, then reloads the proxy table from its
		// model.
		agent.removeIPEntry(this.selIPEntry);
		agent.proxyModel.fireTableDataChanged();
	}

	void removeMenuItem_actionPerformed(ActionEvent e) {
		agent.removeJob(this.selJob);
		agent.jobModel.fireTableDataChanged();
	}

	void syncBut_actionPerformed(ActionEvent e) {
		// Called directly in the click handler, so the window stays unresponsive until the packet
		// has been built and sent.
		agent.proxySync.createPacketAndSend();
	}
}
