/*
 * Runs one thread per controller connection: it connects, keeps an on-disk event log in step with
 * the controller's event history, and polls the controller's health until stopped. The constructor
 * only stores settings and starts the thread. run builds the Device, registers, catches up the log
 * through initEvtLog, then loops every pingTime to refresh data and rebuild errData. update
 * appends events pushed by the device to the same log, and notifyCall clears job.pass and can set
 * stop. Log records are fixed EVTSAVESIZE-byte blocks ending in a CRC32, and getSaveEventByte and
 * isValidEvent both reset and reuse the one crc object.
 */
package jaldero;

import autoraidclass.AgentException;
import autoraidclass.Device;
import autoraidclass.EIException;
import autoraidclass.NotifyHandler;
import autoraidclass.SAFTE.Battery;
import autoraidclass.SAFTE.SAFTEDevice;
import autoraidclass.SAFTE.SAFTEUnit;
import autoraidclass.SAFTE.TemperatureSensor;
import autoraidclass.SAFTE.VoltageSensor;
import autoraidclass.concurrent.ConcurrentHashMap;
import autoraidclass.concurrent.CopyOnWriteArrayList;
import autoraidclass.data.Disk;
import autoraidclass.data.LogicalDrive;
import autoraidclass.data.LogicalDrive347;
import autoraidclass.event.Event;

import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.CRC32;

import tool.Tool;

public class DeviceHandler extends Thread implements Observer, NotifyHandler
{
	/**
	 * Each row is {page, subpage, size}. run passes the whole table to initControllerPagesData,
	 * and getPageSize reads the third column, so page 0x05 with subpage 0x01 gives 0x18, which is
	 * 24.
	 */
	public static final int [][] CFGPAGES = { { 0x01, 0x08, 0x6C }, { 0x05, 0x01, 0x18 } };
	
	static long CHECKCODE = 0x0A0BFAAEL;
	
	/**
	 * A saved record holds the event bytes in 0..151, the index in the 4 bytes at 152 and the CRC
	 * in the 4 bytes at 156, for 160 bytes in all. The event's source bytes must fit in EVTSIZE or
	 * the index overwrites them.
	 */
	static final int EVTSIZE = 152;
	static final int CHECKOFFSET = EVTSIZE + 4;
	static final int EVTSAVESIZE = EVTSIZE + 8;
	
	/**
	 * Milliseconds slept between polls in run, so ten seconds.
	 */
	int pingTime = 10000;
	
	public Device device;
	public String modelName;
	public String controllerName;
	
	/**
	 * Supplies the uid and deviceID that run uses to build the connected Device.
	 */
	Device noConnectDevice;
	int uid;
	String logFileName;
	String ip;
	int port;
	boolean ssl;
	ConnectJob job;
	ThreadGroup parent;
	NpcMain mainObj;
	JaldeRo server;
	
	CRC32 crc = new CRC32();
	
	/**
	 * Set by notifyCall or by a failed connect in run. run checks it on entry and before every
	 * poll.
	 */
	boolean stop = false;

	/**
	 * Log size seen at the last poll, used to detect growth for code 209.
	 */
	int lastEvtCnt = 0;
	/**
	 * Maps error codes (202 to 210) to counts, and is rebuilt on every poll by
	 * initAllDeviceErrInfo.
	 */
	ConcurrentHashMap errData = new ConcurrentHashMap();
	
	public DeviceHandler(
		NpcMain main,
		String ip, int port, boolean ssl, 
		Device noConnectDevice, 
		ThreadGroup parent, 
		ConnectJob job, JaldeRo server) throws AgentException, EIException, IOException
	{
		// Names the thread ip:uid inside the caller's thread group.
		super(parent, ip + ":" + noConnectDevice.uid);
		mainObj = main;
		
		this.ip = ip;
		this.port = port;
		this.ssl = ssl;

		this.noConnectDevice = noConnectDevice;
		this.parent = parent;
		this.server = server;
		
		uid = noConnectDevice.uid;
		this.job = job;
		
		// Gives one log per device, at LOGPATH/ip/uid.log.
		logFileName = JaldeRo.LOGPATH + File.separator + ip + File.separator + uid + ".log";
		
		// Starting last ensures every field above is set before run reads them.
		this.start();
	}
	
	/**
	 * Rewrites the log so it keeps only the records whose CRC checks. The read loop stops at the
	 * first read shorter than EVTSAVESIZE, so a trailing partial record is dropped: a 330-byte
	 * file keeps at most its first two 160-byte records.
	 */
	private void checkLogFile()
	{
		if(new File(logFileName).length() > 0)
		{
			BufferedInputStream in = null;
			FileOutputStream out = null;
			try
			{
				in = new BufferedInputStream(new FileInputStream(logFileName));				
				byte [] buf = new byte[EVTSAVESIZE];
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				int c;
				
				while((c = in.read(buf)) == EVTSAVESIZE)
				{
					if(isValidEvent(buf))
						bs.write(buf);
				}
					
				in.close();
				bs.flush();
				
				// Reopening for output truncates the file. The input was closed first, so the kept
				// bytes are already in memory.
				out = new FileOutputStream(logFileName);
				
				out.write(bs.toByteArray());
				
				out.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				try
				{
					if(in != null)
						in.close();
					if(out != null)
						out.close();
				}
				catch(IOException ex){}
			}
		}
	}
	
	public void close()
	{
		try
		{
			// Any failure is swallowed, including when run has not built device yet.
			device.close();
		}
		catch(Exception e)
		{
			System.out.println("Device Handler close");
		}
	}
	
	/**
	 * Returns -1 when no CFGPAGES row matches both page and subpage.
	 */
	public int getPageSize(int page, int subpage)
	{
		int rc = -1;
		
		for(int i = 0; i < CFGPAGES.length; i++)
		{
			if(CFGPAGES[i][0] == page && CFGPAGES[i][1] == subpage)
			{
				rc = CFGPAGES[i][2];
				break;
			}
		}
		
		return rc;
	}
	
	/**
	 * Builds the 160-byte record. The CRC covers bytes 0..155, so it protects both the event bytes
	 * and the stored index, which is what isValidEvent rechecks.
	 */
	private byte [] getSaveEventByte(Event evt)
	{
		byte [] rc = new byte[EVTSAVESIZE];
		
		System.arraycopy(evt.getSourceByte(), 0, rc, 0, evt.getSourceByte().length);
		Tool.setValue(rc, evt.index, EVTSIZE, 4);
		
		crc.reset();
		crc.update(rc, 0, CHECKOFFSET);
		
		Tool.setValue(rc, crc.getValue(), CHECKOFFSET, 4);
		
		return rc;
	}

	/**
	 * Clears each health code, then recomputes each from the freshly read device data. A code is
	 * present only while its count is above zero. Code 209 is not cleared here.
	 */
	void initAllDeviceErrInfo(){
		
		//disk unavailable
		errData.remove(new Integer(202));
		//logical drive unavailable
		errData.remove(new Integer(203));
		//redundancy
		errData.remove(new Integer(208));
		//fan
		errData.remove(new Integer(205));
		//power supply
		errData.remove(new Integer(204));
		//temperature
		errData.remove(new Integer(206));
		//battery
		errData.remove(new Integer(210));
		//voltage
		errData.remove(new Integer(207));
		
		int errCnt=0;
		boolean isRedundantFail=false;
		
		// A null list counts as no disks.
		ArrayList disks = ((ArrayList)device.dataManager.getEIObjects(11));
		for(int i=0;disks!=null && i<disks.size();i++){
			Disk disk = (Disk)disks.get(i);
			// Statuses 0x80 to 0x8E must be skipped before the 0x40 test, because they would count
			// otherwise. For example, 0x85 is skipped while 0x41 and 0x90 both count.
			if(disk.getDriveStatus() >= 0x80 && disk.getDriveStatus() <= 0x8E){
				continue;
			}else if(disk.getDriveStatus() >= 0x40){
				errCnt++;
			}
		}
		
		if(errCnt > 0){
			errData.put(new Integer(202), new Integer(errCnt));
		}else{
			errData.remove(new Integer(202));
		}
		
		
		errCnt=0;
		//logical volume
		if(device.support347FW == false)
		{
			ArrayList lds = ((ArrayList)device.dataManager.getEIObjects(12));
			
			for(int i=0;lds!=null && i<lds.size();i++){
				LogicalDrive ld = (LogicalDrive)lds.get(i);
				if((ld.getStatus() & 0x07) >= 0x03 ){
					errCnt++;
				}
			}
			if(errCnt > 0){
				errData.put(new Integer(203), new Integer(errCnt));
			}else{
				errData.remove(new Integer(203));
			}
		}
		else
		{
			ArrayList lds = ((ArrayList)device.dataManager.getEIObjects(15));
			
			for(int i=0;lds!=null && i<lds.size();i++){
				LogicalDrive347 ld = (LogicalDrive347)lds.get(i);
				if((ld.getStatus() & 0xFF) >= 0x03 ){
					errCnt++;
				}
			}
			if(errCnt > 0){
				errData.put(new Integer(203), new Integer(errCnt));
			}else{
				errData.remove(new Integer(203));
			}
		}
		
		
		errCnt=0;
		//has one controller fail
		if((device.getRedundantCfg() & 0x07) == 0x00 || (device.getRedundantCfg() & 0x07) == 0x07){
			isRedundantFail = false;
		}else{
			int rStatus = device.getPeripheralDeviceStatus().getRedundantStatus();			
			if(rStatus != 17 && rStatus != 18){
				isRedundantFail = true;
			}
		}
		
		if((device.getRedundantCfg() & 0x07) == 0x00 || (device.getRedundantCfg() & 0x07) == 0x07){
			errData.remove(new Integer(208));
		}else{
			int rStatus = device.getPeripheralDeviceStatus().getRedundantStatus();
			
			if(rStatus != 17 && rStatus != 18){
				errData.put(new Integer(208) , new Integer(1));
			}
		}
		
		errCnt=0;
		// Runs five passes, one per sensor type, each over a snapshot of every unit's device list.
		// Each pass catches its own exceptions, so one failing pass leaves its code absent, since
		// it was cleared above, while later passes still run.
		if(device.SAFTEDevices!=null){
			try{
				Iterator units = device.SAFTEDevices.keySet().iterator();
				while(units.hasNext()){
					SAFTEUnit unit = (SAFTEUnit)units.next();
					CopyOnWriteArrayList list = new CopyOnWriteArrayList();
					list.addAll((CopyOnWriteArrayList)device.SAFTEDevices.get(unit));
					
					Iterator devs = list.iterator();
					while(devs.hasNext()){
						SAFTEDevice tmp = (SAFTEDevice)devs.next();
						
						//fan
						if(tmp.typeCode == 1){
							// Refreshes tmp from the controller so that isFail reflects current
							// state.
							device.getDeviceStatus(tmp);
							
							if(tmp.isFail()){
								errCnt++;
							}
						}						
					}
				}
				if(errCnt>0){
					errData.put(new Integer(205)  , new Integer(errCnt));
				}else{
					errData.remove(new Integer(205));
				}
				
			}catch(ConcurrentModificationException exCm){
				System.out.println("ConcurrentModificationException errCnt " + errCnt);
				exCm.printStackTrace();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			
			errCnt=0;
			try{
				Iterator units = device.SAFTEDevices.keySet().iterator();
				while(units.hasNext()){
					SAFTEUnit unit = (SAFTEUnit)units.next();
					CopyOnWriteArrayList list = new CopyOnWriteArrayList();
					list.addAll((CopyOnWriteArrayList)device.SAFTEDevices.get(unit));
					
					Iterator devs = list.iterator();
					while(devs.hasNext()){
						SAFTEDevice tmp = (SAFTEDevice)devs.next();
						
						//ps
						if(tmp.typeCode == 2){
							device.getDeviceStatus(tmp);
							
							if(tmp.isFail()){
								errCnt++;
							}
						}
					}
				}
				if(errCnt > 0){
					errData.put(new Integer(204), new Integer(errCnt));
				}else{
					errData.remove(new Integer(204));
				}
			}catch(ConcurrentModificationException exCm){
				System.out.println("ConcurrentModificationException errCnt " + errCnt);
				exCm.printStackTrace();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			
			errCnt=0;
			try{
				Iterator units = device.SAFTEDevices.keySet().iterator();
				while(units.hasNext()){
					SAFTEUnit unit = (SAFTEUnit)units.next();
					CopyOnWriteArrayList list = new CopyOnWriteArrayList();
					list.addAll((CopyOnWriteArrayList)device.SAFTEDevices.get(unit));
					
					Iterator devs = list.iterator();
					while(devs.hasNext()){
						SAFTEDevice tmp = (SAFTEDevice)devs.next();
						
						//temperature, controller enclosure only
						if(tmp.typeCode == 3 && isRedundantFail == false && unit.typeCode == 2){
							device.getDeviceStatus(tmp);
							
							if(((TemperatureSensor)tmp).isWithinSafeRange() == false){
								errCnt++;
							}
						}
					}
				}
				if(errCnt > 0){
					errData.put(new Integer(206), new Integer(errCnt));
				}else{
					errData.remove(new Integer(206));
				}
			}catch(ConcurrentModificationException exCm){
				System.out.println("ConcurrentModificationException errCnt " + errCnt);
				exCm.printStackTrace();
			}
			catch(Exception ex){
				System.out.println("Exception errCnt " + errCnt);
				ex.printStackTrace();
			}
			
			errCnt=0;
			try{
				Iterator units = device.SAFTEDevices.keySet().iterator();
				while(units.hasNext()){
					SAFTEUnit unit = (SAFTEUnit)units.next();
					CopyOnWriteArrayList list = new CopyOnWriteArrayList();
					list.addAll((CopyOnWriteArrayList)device.SAFTEDevices.get(unit));
					
					Iterator devs = list.iterator();
					while(devs.hasNext()){
						SAFTEDevice tmp = (SAFTEDevice)devs.next();

						//voltage, controller enclosure only
						if( tmp.typeCode == 5 && unit.typeCode == 2 ){
							device.getDeviceStatus(tmp);
							
							if( ((VoltageSensor)tmp).isWithinSafeRange() == false ) {
								errCnt++;
							}
						}
					}
				}
				if(errCnt > 0){
					errData.put(new Integer(207), new Integer(errCnt));
				}else{
					errData.remove(new Integer(207));
				}
			}catch(ConcurrentModificationException exCm){
				System.out.println("ConcurrentModificationException  errCnt" + errCnt);
				exCm.printStackTrace();
			}
			catch(Exception ex){
				System.out.println("Exception errCnt" + errCnt);
				ex.printStackTrace();
			}
			
			errCnt=0;
			try{
				Iterator units = device.SAFTEDevices.keySet().iterator();
				while(units.hasNext()){
					SAFTEUnit unit = (SAFTEUnit)units.next();
					CopyOnWriteArrayList list = new CopyOnWriteArrayList();
					list.addAll((CopyOnWriteArrayList)device.SAFTEDevices.get(unit));
					
					Iterator devs = list.iterator();
					
					while(devs.hasNext()){
						SAFTEDevice tmp = (SAFTEDevice)devs.next();

						//bbu, controller enclosure only
						if(tmp.typeCode == 11 && isRedundantFail == false && unit.typeCode == 2){
							device.getDeviceStatus(tmp);
							// Batteries with status bit 0x40 set are passed over before isFail is
							// checked.
							if((((Battery)tmp).status & 0x40) == 0x40)
								continue;
							
							if(((Battery)tmp).isFail()){
								errCnt++;
							}
						}						
					}
				}
				if(errCnt > 0){
					errData.put(new Integer(210), new Integer(errCnt));
				}else{
					errData.remove(new Integer(210));
				}
			}catch(ConcurrentModificationException exCm){
				System.out.println("ConcurrentModificationException bbu" + errCnt);
				exCm.printStackTrace();
			}
			catch(Exception ex){
				System.out.println("Exception bbu" + errCnt);
				ex.printStackTrace();
			}
		}
		
		errCnt=0;
		//has new event
		int curEvtCnt = server.getLogSize(uid);
		if(lastEvtCnt < curEvtCnt){
			errData.put(new Integer(209) , new Integer(curEvtCnt));
			lastEvtCnt = curEvtCnt;
		}
		
	}
	
	/**
	 * Makes the log directory if needed, drops damaged records, then works out which controller
	 * events the log lacks. With an empty log it takes the whole history. Otherwise it walks back
	 * from the newest controller event while each one is newer than the last saved record,
	 * comparing time first and then the controller event index. Missing events are appended in
	 * oldest-first order.
	 */
	public void initEvtLog() throws AgentException, EIException, IOException
	{
		byte [] buffer = new byte[EVTSAVESIZE];
		RandomAccessFile logFile = null;
		
		if(!new File(logFileName).exists())
			new File(new File(logFileName).getParent()).mkdirs();
		
		checkLogFile();
	
		ArrayList lostEvt = new ArrayList();		
	
		logFile = new RandomAccessFile(logFileName, "rw");
		if(logFile.length() == 0)
		{
			List evts = device.getAllEvents();			
			lostEvt.addAll(evts);
		}
		else
		{
			long evtCount;
			long logIndex;
			long evtIndex;
			
			evtCount = logFile.length() / EVTSAVESIZE;
			evtIndex = device.getAgent().curEvtIndex;
			
			// Gives the offset of the last record: a 3200-byte file holds 20 records, so pos is
			// 3040.
			long pos = EVTSAVESIZE * (evtCount - 1);
			
			// Reading starts one below curEvtIndex.
			evtIndex --;
				
			logFile.seek(pos);
		
			logFile.read(buffer);
			
			logIndex = Tool.getLong(buffer, EVTSIZE, 4);
			
			Event lastEvtInlog = Event.getEvent(buffer, device.getAgent(), logIndex);
			
			Event lastEvt= device.getAnEvent(evtIndex);
			
			// collect controller events newer than the last one saved in the log
			while(lastEvt != null 
					&& (lastEvt.getTimeInMillSecs() > lastEvtInlog.getTimeInMillSecs()
						|| (lastEvt.getTimeInMillSecs() == lastEvtInlog.getTimeInMillSecs() 
								&& lastEvt.getControllerEvtIndex() > lastEvtInlog.getControllerEvtIndex())))
			{
				// Inserting at the front reverses the newest-first walk into chronological order.
				lostEvt.add(0, lastEvt);
				
				evtIndex --;

				// Stops after index 0 has been read.
				if(evtIndex < 0)
					break;
				
				lastEvt = device.getAnEvent(evtIndex);
			}
		}

		logFile.seek(logFile.length());
		
		boolean needadd = false;
		
		// Only when the low three bits of the redundancy config are neither 0 nor 7 do events
		// other than type 0x21 get a slot suffix.
		if((device.getRedundantCfg() & 0x07) != 0x07 && (device.getRedundantCfg() & 0x07) != 0x00)
			needadd = true;
						
		Iterator i = lostEvt.iterator();
		
		while(i.hasNext())
		{			
			Event evt = (Event)i.next();				
			
			if(needadd && evt.evtType != 0x21)				
			{
				String appd="";
				// A positive source is labelled Secondary. Slot 0 maps Primary to A and Secondary
				// to B, and any other slot maps Primary to B and Secondary to A.
				if(evt.Event_getSource() > 0)
				{
					appd = " (Secondary in slot ";
					
					if(device.getControllerSlot() == 0)
						appd += "B)";
					else
						appd += "A)";
						
				}
				else
				{
					appd = " (Primary in slot ";
					
					if(device.getControllerSlot() == 0)
						appd += "A)";
					else
						appd += "B)";
				}
				
				evt.appendEvtString(appd);	
			}
			
			System.out.println("save new event:" + evt);
				
			logFile.write(getSaveEventByte(evt));
		}
		
		logFile.close();
	}
	
	/**
	 * Holds the allJobs lock while scanning, and returns true if any job matches this agent's ip
	 * and port. run leaves its loop once this is false.
	 */
	public boolean isJobExist()
	{
		boolean rc = false;
		
		synchronized(server.allJobs){
			for(Iterator i = server.allJobs.iterator(); i.hasNext();)
			{
				ConnectJob job = (ConnectJob)i.next();
				
				if(job.ip.equals(device.getAgent().ip) && job.port == device.getAgent().port){
					rc = true;
					break;
				}
			}
			
			return rc;
		}
	}
	
	/**
	 * Recomputes the CRC over bytes 0..155 and compares it with the value stored at CHECKOFFSET.
	 */
	private boolean isValidEvent(byte [] buf)
	{
		long storedCrc = Tool.getLong(buf, CHECKOFFSET, 4);
		
		boolean rc = true;
		
		crc.reset();
		crc.update(buf, 0, CHECKOFFSET);
		
		long chk = crc.getValue();
				
		if(chk != storedCrc)
			rc = false;
		
		return rc;
	}
	
	/**
	 * Ignored.
	 */
	public void notifyCall(int code,int type, int deviceUID, int value3, int value4, int value5, int value6){
	}
	
	/**
	 * Code 114 with type 6 for this uid fails the job and stops the poll loop. Code 113 fails the
	 * job for any device without stopping the loop. Both refresh the job table.
	 */
	public void notifyCall(int code,int type, int deviceUID){		
		if(code==114){			
			if(type==6 && uid==deviceUID){
				job.pass = false;				
				server.jobModel.fireTableDataChanged();
				stop=true;
				System.err.println("Controller down.......");
			}
		}else if(code==113){			
			job.pass = false;			
			
			server.jobModel.fireTableDataChanged();
		}
	}
	
	public void run()
	{
		if(stop){
			System.out.println("device handle stop on:" + device.getAgent().ip + ":" + device.uid);
			return;
		}
		
		try
		{			
			device = new Device(ip, port, noConnectDevice.uid, 
						noConnectDevice.deviceID, 
						(byte) 4, 
						ssl);				
			device.initControllerPagesData(CFGPAGES);	
			device.initPeripheralDevice();
			modelName = device.getPage18().getModelName();
			controllerName =device.getPage18().getControllerName();
			device.setNotifyHandler((NotifyHandler)this);
		}
		catch(Exception e)
		{
			// A failed connect or setup marks the job failed and ends the thread without reaching
			// the cleanup below.
			job.pass = false;
			stop=true;
			try{
				device.close();
			}catch(Exception ex){}
			return;
		}
		
		try
		{					
			device.register();
			
			// The log catch-up runs before the listener is added, so events from update are
			// appended after the caught-up records.
			initEvtLog();
			
			device.addEvtListener(this);

			//Connected Notify to Controller
			if(mainObj.getDynCfgObj()!=null)
			{
				// Sends 1 on connect here and 2 on disconnect below.
				mainObj.getDynCfgObj().connectedNotify(device.getAgent().ip,device.uid,1);
			}
			
			while(!this.currentThread().isInterrupted() && stop==false){
				sleep(pingTime);

				// An exception here leaves the loop through the outer catch.
				device.isAlive();
				
				if (!isJobExist()){
					break;
				}
				System.out.println("alive device "+device.getAgent().ip+": "+Integer.toHexString(device.uid).toUpperCase());	
				
				// A refresh failure is ignored and the loop goes on, so errData keeps whatever it
				// had been given before the failure.
				try{
					device.initControllerPagesData();
					device.initAllChannels();
					device.initPeripheralDevice();
					device.initAllSAFTEDevices();
					device.initAllDisks();
					device.initAllLogicalDrives();					
					
					initAllDeviceErrInfo();					
				}catch(Exception ex){
				}
				modelName = device.getPage18().getModelName();
				controllerName =device.getPage18().getControllerName();
			}
		}catch(Exception e){
			System.err.println("agent get data fail! "+device.getAgent().ip);
			server.jobModel.fireTableDataChanged();
		}
		
		
		try{
			device.close();
		}catch(Exception e){}		
		// Cleanup always runs after the loop. It removes the uid from server.uids and marks the
		// job not passed.
		server.uids.remove(new Integer(device.uid));
		job.pass = false;
		
		// Disconnected Notify to Controller
		if(mainObj.getDynCfgObj()!=null)
		{
			mainObj.getDynCfgObj().connectedNotify(device.getAgent().ip,device.uid,2);
		}		
		
		// Once mainObj is null, later update calls skip forwarding events.
		mainObj=null;
	}

	/**
	 * Observer callback, where arg must be a List of Event. It first re-reads page 51 and the
	 * peripheral status so that the redundancy config and slot are current. If that fails, needadd
	 * stays false and no suffixes are added. The events are then appended to the log and forwarded
	 * to mainObj.
	 */
	public void update(Observable o, Object arg) {
	
		boolean needadd = false;
		
		try{
			device.refreshEIObjectData(device.getPage51());			
			device.refreshEIObjectData(device.getPeripheralDeviceStatus());			
			
			if((device.getRedundantCfg() & 0x07) != 0x07 && (device.getRedundantCfg() & 0x07) != 0x00)
				needadd = true;			
		}catch(Exception e){}
		
		List newEvts = (List)arg;
		RandomAccessFile logFile = null;
		
		try
		{
			logFile = new RandomAccessFile(logFileName, "rw");
			
			logFile.seek(logFile.length());
			
			Iterator i = newEvts.iterator();
			while(i.hasNext())
			{			
				Event evt = (Event)i.next();
				
				if(needadd && evt.evtType != 0x21)				
				{
					String appd="";
					if(evt.Event_getSource() > 0)
					{
						appd = " (Secondary in slot ";
						
						if(device.getControllerSlot() == 0)
							appd += "B)";
						else
							appd += "A)";
							
					}
					else
					{
						appd = " (Primary in slot ";
						
						if(device.getControllerSlot() == 0)
							appd += "A)";
						else
							appd += "B)";
					}
					
					evt.appendEvtString(appd);	
					
				}
				System.out.println("[" + device.getAgent().ip + "] save new event: " + evt);
					
				logFile.write(getSaveEventByte(evt));
			}
			
			logFile.close();
			System.out.println(mainObj);
			if (mainObj != null){
				mainObj.update(device,arg);
				System.out.println("mainObj update() finished!");
			}	
		}catch(IOException e)
		{
			e.printStackTrace();
			try{
				if(logFile != null)
					logFile.close();
			}catch(IOException ex){}
		}

	}
}
