/*
 * Shows a Swing window with one tab per log in the server's list, where each tab holds a read-only
 * table of events loaded from the fixed-size record file LOGPATH/ip/uid.log. initLogPane fills
 * parallel arrays indexed by tab position (panes, scrolls, tables, models, layouts and evts), so
 * one tab index selects all of them. evts holds the Event objects in table-row order. Removing
 * rows deletes those events, rebuilds the model and rewrites the whole file, with each record
 * rebuilt by getSaveEventByte. The constructor prepares the event parser, then the tabs, then the
 * layout, and only then packs and centres the window.
 */
package jaldero;

import autoraidclass.event.Event;
import autoraidclass.event.EventHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import tool.Tool;

public class LogFrame extends JFrame {
	static final int COLUMN_WIDTH_INDEX=50;
	static final int COLUMN_WIDTH_SEVERITY=50;
	/**
	 * These are fixed pixel widths; the description column only gets this width as a minimum.
	 */
	static final int COLUMN_WIDTH_TIME=140;
	static final int COLUMN_WIDTH_TYPE=50;
	static final int COLUMN_WIDTH_DESCRIPTION=600;
	
	JaldeRo server;
	BorderLayout borderLayout1 = new BorderLayout();
	JLabel jLabel1 = new JLabel();
	JTabbedPane jTabbedPane1 = new JTabbedPane();
	LogTableModel[] logModels;
	BorderLayout[] borderLayouts;
	JPanel[] logPanes;
	JScrollPane[] logScrolls;
	JTable[] logTables;
	/**
	 * Row n of a tab's table is evts[tab].get(n), which lets removeRows map selected row numbers
	 * straight to events.
	 */
	ArrayList[] evts;
	EventHandler evtParsing;
	JPanel jPanel1 = new JPanel();
	JButton removeBut = new JButton();
	/**
	 * Shared by every call to getSaveEventByte, which resets it before each record.
	 */
	CRC32 crc=new CRC32();

	public LogFrame(JaldeRo server) {
		this.server=server;
		try {
			evtParsing=new EventHandler(null);
			// The parser must be set up before initLogPane, which passes it to Event.getEvent for
			// every record.
			evtParsing.init(null);
			initLogPane();
			jbInit();
			this.setTitle("Proxy Agent Log Table");
			this.pack();
			Dimension screen=Toolkit.getDefaultToolkit().getScreenSize();
			int w,h,x,y;
			w=(int)(this.getSize().getWidth());
			h=(int)(this.getSize().getHeight());
			// Centres the packed window; for example, an 800-pixel-wide window on a 1920-pixel
			// screen gets x = 560.
			x=(screen.width-w)/2;
			y=(screen.height-h)/2;
			this.setBounds(x,y,w,h);
			this.show();

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Builds one EVTSAVESIZE-byte record: the event index goes as 4 bytes at EVTSIZE, the event's
     * source bytes go from offset 0, and last comes a CRC32 over bytes 0 to CHECKOFFSET, stored as
     * 4 bytes at CHECKOFFSET. The CRC is taken only after both writes, so it covers their final
     * contents.
     */
    private byte[] getSaveEventByte(Event evt)
    {
    	byte[] rc=new byte[DeviceHandler.EVTSAVESIZE];
    	Tool.setValue(rc,evt.index,DeviceHandler.EVTSIZE,4);
    	System.arraycopy(evt.getSourceByte(), 0, rc, 0, evt.getSourceByte().length);
        crc.reset();
        crc.update(rc,0,DeviceHandler.CHECKOFFSET);
        Tool.setValue(rc,crc.getValue(),DeviceHandler.CHECKOFFSET,4);
    	return rc;
    }

	void initLogPane()
	{
		// Fills server.allLogs, whose size sets the length of every per-tab array below.
		server.initLogList(null);
		logPanes=new JPanel[server.allLogs.size()];
		logScrolls=new JScrollPane[server.allLogs.size()];
		logTables=new JTable[server.allLogs.size()];
		logModels=new LogTableModel[server.allLogs.size()];
		borderLayouts=new BorderLayout[server.allLogs.size()];
		evts=new ArrayList[server.allLogs.size()];
		String[] col={"Index","Severity","Type","Time","Description"};
		for(int i=0;i<server.allLogs.size();i++)
		{
			LogName ln=(LogName)(server.allLogs.get(i)); 
			int uid=ln.uid;
			logPanes[i]=new JPanel();
			logScrolls[i]=new JScrollPane();
			logTables[i]=new JTable();
			logModels[i]=new LogTableModel(i,ln);
			borderLayouts[i]=new BorderLayout();
			logPanes[i].setLayout(borderLayouts[i]);
			logTables[i].setModel(logModels[i]);
			jTabbedPane1.add(logPanes[i],"UID:"+uid);
			logPanes[i].add(logScrolls[i],BorderLayout.CENTER);
			logScrolls[i].getViewport().add(logTables[i],null);
			evts[i]=new ArrayList();
			String logFileName=JaldeRo.LOGPATH+File.separator+ln.ip+File.separator+ln.uid+".log";
			try {
				BufferedInputStream in=new BufferedInputStream(new FileInputStream(logFileName));
				byte[] data=new byte[DeviceHandler.EVTSAVESIZE];
				long index=1;
				TableColumn tc;
				// Reads fixed 160-byte records; a short final read ends the list.
				while(in.read(data, 0, data.length)==data.length)
				{
					// Each record carries its own index as 4 bytes at EVTSIZE, and this index is
					// passed on to Event.getEvent.
					index=Tool.getLong(data, DeviceHandler.EVTSIZE, 4);
					Event evt=Event.getEvent(data, evtParsing, index);
					evts[i].add(evt);
				}
				in.close();
				// Columns exist only after this call, so the column-model setup below must follow
				// it.
				logModels[i].setDataVector(evts[i],col);
				// index column
				tc=logTables[i].getColumnModel().getColumn(0);
				// A zero width hides the index column while leaving it in the model.
				tc.setMaxWidth(0);
				tc.setMinWidth(0);
				// severity column
				tc=logTables[i].getColumnModel().getColumn(1);
				tc.setMaxWidth(COLUMN_WIDTH_SEVERITY);
				tc.setMinWidth(COLUMN_WIDTH_SEVERITY);
				tc.setCellRenderer(new LogTableCellRender());
				// type column
				tc=logTables[i].getColumnModel().getColumn(2);
				tc.setMaxWidth(COLUMN_WIDTH_TYPE);
				tc.setMinWidth(COLUMN_WIDTH_TYPE);
				tc.setCellRenderer(new LogTableCellRender());
				// time column
				tc=logTables[i].getColumnModel().getColumn(3);
				tc.setMaxWidth(COLUMN_WIDTH_TIME);
				tc.setMinWidth(COLUMN_WIDTH_TIME);
				tc.setCellRenderer(new LogTableCellRender());
				// description column
				tc=logTables[i].getColumnModel().getColumn(4);
				tc.setCellRenderer(new LogTableCellRender());
				tc.setMinWidth(COLUMN_WIDTH_DESCRIPTION);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	void jbInit() throws Exception {
		jLabel1.setFont(new Font("Dialog", 1, 15));
		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel1.setHorizontalTextPosition(SwingConstants.CENTER);
		jLabel1.setText("Controller Device Log List");
		getContentPane().setLayout(borderLayout1);
		removeBut.setText("Remove Selected Row(s)");
		removeBut.addActionListener(new LogFrame_removeBut_actionAdapter(this));
		getContentPane().add(jLabel1,BorderLayout.NORTH);
		getContentPane().add(jTabbedPane1, BorderLayout.CENTER);
		getContentPane().add(jPanel1,BorderLayout.SOUTH);
		jPanel1.add(removeBut, null);
	}

	/**
	 * Acts on the selected tab only, and does nothing when no tab or no row is selected; OK in the
	 * dialog equals YES_OPTION, so OK confirms the removal.
	 */
	void removeBut_actionPerformed(ActionEvent e) {
		int index=jTabbedPane1.getSelectedIndex();
		if(index<0)
			return;
		int rows[]=logTables[index].getSelectedRows();
		if(rows.length>0)
		{
			int rsp=JOptionPane.showConfirmDialog(this,"Are you sure?","Remove Selected Row(s) Warnning",JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
			if(rsp==JOptionPane.YES_OPTION)
				logModels[index].removeRows(rows);
		}
	}

	/**
	 * Keeps the tab index to find its evts list, and keeps uid and ip to rebuild the log file
	 * path.
	 */
	class LogTableModel extends DefaultTableModel {
		int index;
		int uid;
		String ip;
		public LogTableModel(int index,LogName ln)
		{
			super();
			this.index=index;
			this.uid=ln.uid;
			this.ip=ln.ip;
		}

		public boolean isCellEditable(int row, int col) {
			return false;
		}

		/**
		 * The events are collected before removeAll, so indexes shifting during removal cannot
		 * pick the wrong rows. After the table refreshes, the file is overwritten with the
		 * remaining records, and a write failure is only printed, leaving the table and the file
		 * out of step.
		 */
		public void removeRows(int[] row) {
			ArrayList removes=new ArrayList();
			for(int i=0;i<row.length;i++)
				removes.add(evts[index].get(row[i]));
			evts[index].removeAll(removes);
			Vector data=new Vector();
			for(Iterator i=evts[index].iterator();i.hasNext();)
			{
				Event evt=(Event)i.next();
				data.add(evt.toTableVector2());
			}
			// Replacing only the rows keeps the existing column identifiers.
			dataVector=data;
			fireTableDataChanged();
			String logFileName=JaldeRo.LOGPATH+File.separator+ip+File.separator+uid+".log";
			try {
				BufferedOutputStream out=new BufferedOutputStream(new FileOutputStream(logFileName));
				for(Iterator i=evts[index].iterator();i.hasNext();)
				{
					Event evt=(Event)i.next();
					out.write(getSaveEventByte(evt));
				}
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Converts the column names and each event's toTableVector2 row into Vectors for the
		 * inherited setDataVector.
		 */
		public void setDataVector(ArrayList allEvts,Object[] col)
		{
			Vector v=new Vector();
			for(int i=0;i<col.length;i++)
			{
				v.add(col[i]);
			}
			Vector data=new Vector();
			for(Iterator i=allEvts.iterator();i.hasNext();)
			{
				Event evt=(Event)i.next();
				data.add(evt.toTableVector2());
			}
			this.setDataVector(data,v);
		}
	}

	/**
	 * Each column gets its own instance, and Swing reuses that one component for every cell in the
	 * column, so any branch that sets an icon or tooltip must also reset it in its default case.
	 */
	class LogTableCellRender extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable table,
	               Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			switch(column)
			{
			case 1: // severity
				this.setHorizontalAlignment(SwingConstants.CENTER);
				// The severity must be numeric text, or parseInt throws NumberFormatException; the
				// text is cleared below so only the icon shows.
				switch(Integer.parseInt(value.toString()))
				{
				case 1:
					this.setIcon(new ImageIcon(LogFrame.class.
		                    	    getResource("gif/info.gif")));
					this.setToolTipText("Information");
					break;
				case 2:
					this.setIcon(new ImageIcon(LogFrame.class.
		                    			getResource("gif/warning.gif")));
					this.setToolTipText("Warning");
					break;
				case 3:
					this.setIcon(new ImageIcon(LogFrame.class.
		                    			getResource("gif/error.gif")));
					this.setToolTipText("Error");
					break;
				default:
					this.setIcon(null);
					this.setToolTipText(null);
				}
				this.setText("");
				break;
			case 2: // type
				this.setHorizontalAlignment(SwingConstants.CENTER);
				switch(Integer.parseInt(value.toString()))
				{
				case 63:
					this.setIcon(new ImageIcon(LogFrame.class.
		                    	    getResource("gif/systeminfo.gif")));
					this.setToolTipText("System Event");
					break;
				case 33:
					this.setIcon(new ImageIcon(LogFrame.class.
		                    	    getResource("gif/ld.gif")));
					this.setToolTipText("Logical Drive Event");
					break;
				case 18:
					this.setIcon(new ImageIcon(LogFrame.class.
		                    	    getResource("gif/hostchannel.gif")));
					this.setToolTipText("Channel Event");
					break;
				case 17:
					this.setIcon(new ImageIcon(LogFrame.class.
		                    	    getResource("gif/phyicaldrive.gif")));
					this.setToolTipText("Drive Event");
					break;
				case 1:
					this.setIcon(new ImageIcon(LogFrame.class.
		                    	    getResource("gif/monitor_over.gif")));
					this.setToolTipText("Controller Event");
					break;
				// Unlisted type codes fall back to the system icon, labelled "General Event".
				default:
					this.setIcon(new ImageIcon(LogFrame.class.
		                    	    getResource("gif/systeminfo.gif")));
					this.setToolTipText("General Event");
				}
				this.setText("");
				break;
			case 3: // time
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The cell value must be a Long of epoch milliseconds, or the cast throws.
				this.setText(sdf.format(new Date((Long)value)));
				break;
			case 4: // description
				String des=value.toString();
				// Empty descriptions are replaced so the cell and its tooltip are never blank.
				if(des.length()==0)
					des="No Device Information for Translation...";
				this.setToolTipText(des);
				this.setText(des);
				break;
			}
			return this;
		}

	}

}
