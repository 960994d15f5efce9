/*
 * Shows a non-modal status window whose table lists the log first and then each entry of
 * NpcMain.SERVICE_DESC, with an icon in the second column. A daemon thread started by the
 * constructor calls scanModStatus on the Swing event thread every five seconds. That method asks
 * NpcMain.cfgHandler whether the log and each service name is failed or enabled, and puts in the
 * matching icon. The rows and icons must exist before the thread starts, which is why
 * initialDialog runs first.
 */
package com.quadefen.Jnpc;

import com.borland.jbcl.layout.PaneConstraints;
import com.borland.jbcl.layout.PaneLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public
class  DialogStatus extends JDialog implements Runnable
{
	NpcMain m_main = null;
	Thread m_thread;

	public DialogStatus(NpcMain main) {
		// Passes no owner frame and false for modality; m_main is set only after the chained
		// constructor has already started the polling thread.
		this((Frame)null, "Service Status", false);
		m_main = main;
	}

    JPanel panelMod = new JPanel();
    JScrollPane jScrollPane1 = new JScrollPane();
    JTable jTableStatus = new JTable();
    PaneLayout paneLayout1 = new PaneLayout();
    TitledBorder titledBorder1;
    TitledBorder titledBorder2;
    TitledBorder titledBorder3;
    DialogStatus(Frame frame, String title, boolean modal)
    {
        super(frame, title, modal);
        try {
            jbInit();
            setSize(480, 180);
            jTableStatus.setModel(new StatusTableModel());
            // This must run before the thread starts. It adds the rows and creates the three icons
            // that scanModStatus writes; without it, setValueAt would target rows that do not
            // exist.
            initialDialog();

            m_thread = new Thread(this);
            m_thread.setDaemon(true);
            m_thread.start();

            repaint();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    void initialDialog()
    {
        Vector v;
        ImageIcon icon;
			  
			v = new Vector();
		    v.add("Jnpc Log");
		    icon = new ImageIcon(DialogStatus.class.getResource("img/red.gif"));
		    v.add(icon);
		    ((StatusTableModel)jTableStatus.getModel()).addRow(v);
		
        // Service i goes to row i+1 because row 0 is the log row added above; scanModStatus relies
        // on the same offset.
        for (int i= 0; i < NpcMain.SERVICE_NAME.length; ++i) {
            v = new Vector();
            v.add(NpcMain.SERVICE_DESC[i]);
            icon = new ImageIcon(DialogStatus.class.getResource("img/red.gif"));
            v.add(icon);
            ((StatusTableModel)jTableStatus.getModel()).addRow(v);
        }
        TableColumn column = null;
        column = jTableStatus.getColumnModel().getColumn(0);
        column.setPreferredWidth(200);

        column = jTableStatus.getColumnModel().getColumn(1);
        column.setPreferredWidth(1);

        ICON_ENABLED = new ImageIcon(DialogStatus.class.getResource("img/green.gif"));
		    ICON_DISABLED = new ImageIcon(DialogStatus.class.getResource("img/red.gif"));
		    ICON_ERROR = new ImageIcon(DialogStatus.class.getResource("img/evtWarn1.gif"));
    }

    void jTableStatus_componentResized(ComponentEvent e)
    {
        System.out.println(jTableStatus.getSize().width+" "+jTableStatus.getSize().height);
    }
    private void jbInit() throws Exception
    {
        titledBorder1 = new TitledBorder("");
        titledBorder2 = new TitledBorder("");
        titledBorder3 = new TitledBorder("");
        panelMod.setBorder(titledBorder2);
        panelMod.setPreferredSize(new Dimension(478, 212));
        panelMod.setLayout(paneLayout1);
        jScrollPane1.setMaximumSize(new Dimension(32767, 32767));
        jScrollPane1.setPreferredSize(new Dimension(460, 180));
        jTableStatus.setPreferredSize(new Dimension(450, 150));
        setResizable(false);
        getContentPane().add(panelMod, BorderLayout.CENTER);
        panelMod.add(jScrollPane1,  new PaneConstraints("jScrollPane1", "jScrollPane1", "Root", 1.0f));
        jScrollPane1.getViewport().add(jTableStatus, null);
    }

    static class StatusTableModel extends DefaultTableModel
    {
        String[] COLUMN_HEADER;
        StatusTableModel()
        {
            COLUMN_HEADER = new String[] {"Service Name" , "Current Status"};
        }

        @Override
        public Class getColumnClass(int c)
        {
            // Declaring ImageIcon for column 1 makes JTable draw the icon with its default
            // renderer instead of showing the icon's text.
            return c == 0 ? String.class : ImageIcon.class;
        }
        @Override
        public int getColumnCount()
        {
            return COLUMN_HEADER.length;
        }
        @Override
        public String getColumnName(int col)
        {
            return COLUMN_HEADER[col];
        }
        @Override
        public boolean isCellEditable(int row, int column)
        {
            return false;
        }
    }

    public void run()
    {
        try {
            while (! Thread.currentThread().isInterrupted()) {
              // invokeAndWait runs the scan on the event thread, where Swing model changes belong,
              // and blocks until it finishes, so scans never overlap.
              SwingUtilities.invokeAndWait(new Runnable() {
                  public void run() {
                      scanModStatus();
                  }
              });
			        // sleep is static and pauses the polling thread. An interrupt during it
			        // throws, and the outer catch absorbs it, which ends the loop; any exception
			        // from the scan ends the loop the same way.
			        m_thread.sleep(5000);
            }
        } catch (Exception e) {
        }
    }

		static final int	LOG = 0;
    void scanModStatus()
    {
        ImageIcon icon;
			
			// Failure is tested before enabled, so a service reported as both shows the warning
			// icon.
			if (NpcMain.cfgHandler().IsFailed("LOG"))
	    	icon = ICON_ERROR;
	    else if (NpcMain.cfgHandler().IsEnabled("LOG"))
				icon = ICON_ENABLED;
	    else
				icon = ICON_DISABLED;

			jTableStatus.getModel().setValueAt(icon, LOG, 1);
			
        for (int i= 0; i < NpcMain.SERVICE_NAME.length; ++i) {

            if (NpcMain.cfgHandler().IsFailed(NpcMain.SERVICE_NAME[i]))
                icon = ICON_ERROR;
            else if (NpcMain.cfgHandler().IsEnabled(NpcMain.SERVICE_NAME[i]))
                icon = ICON_ENABLED;
            else
                icon = ICON_DISABLED;

            jTableStatus.getModel().setValueAt(icon, i+1, 1);
        }
    }

    ImageIcon ICON_ENABLED;
    ImageIcon ICON_DISABLED;
    ImageIcon ICON_ERROR;
}
