/*
 * Serves one TCP client of the JaldeRo server on its own thread. run() reads framed requests,
 * checks each header CRC, dispatches on the opcode to a handle method, and writes back exactly one
 * reply per request. Handlers read fields at fixed offsets from inMsg, query or change shared
 * server state (device handlers, event logs, passwords, jobs and proxies), and leave the encoded
 * reply in outMsgBytes. Each handler returns a result code; run() sends the prepared reply only
 * when that code is 350 and a reply exists, otherwise it sends a reply built from the code alone.
 * Per-connection state is the authentication flags, set by 55h and required by 53h, 54h and 56h,
 * and the event counts kept for error reporting.
 */
package jaldero;

import autoraidclass.Device;
import autoraidclass.SAFTE.Battery;
import autoraidclass.SAFTE.SAFTEDevice;
import autoraidclass.SAFTE.SAFTEUnit;
import autoraidclass.SAFTE.TemperatureSensor;
import autoraidclass.SAFTE.VoltageSensor;
import autoraidclass.concurrent.CopyOnWriteArrayList;
import autoraidclass.data.Disk;
import autoraidclass.data.EIObject;
import autoraidclass.data.LogicalDrive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Socket;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

import tool.Tool;

public class ClientHandler extends Thread {
	Socket so;
	InputMessage inMsg;
	BufferedInputStream in;
	BufferedOutputStream out;
	JaldeRo server;
	/**
	 * Reply for the current frame; it is not cleared between frames, so every handler path that
	 * returns 350 must assign it first or the previous reply would be sent again.
	 */
	byte[] outMsgBytes;
	CreateOutputMsg cmd = new CreateOutputMsg();
	int readbytes;
	/**
	 * Receive buffer reused for every frame; its 4124 bytes cap the frame, so a body larger than
	 * 4080 bytes (4124 minus the 40-byte header and 4-byte CRC) is clipped.
	 */
	byte[] buf = new byte[4124];
	
	/**
	 * One flag per entry of server.password, set when 55h matches that password; no code here sets
	 * a flag back to false, so it lasts for the life of the connection.
	 */
	boolean[] hasAuthenticate;
	/**
	 * Maps a device uid (Integer) to the event-log size last reported to this client, so each
	 * report counts only events added since.
	 */
	HashMap lastEvtCnt = new HashMap();
	public ClientHandler(Socket so, JaldeRo server, ThreadGroup parent ) {
        // Names the thread after the client's IP address and places it in the caller's thread
        // group.
        super(parent, so.getInetAddress().getHostAddress());
        this.so = so;
        this.server = server;
        this.hasAuthenticate = new boolean[server.password.length];
        for(int i=0;i<hasAuthenticate.length;i++)
        {
        	hasAuthenticate[i] = false;
        }
	}
	
	public void close(){
		try {
			this.so.close();
		} catch (IOException e) {
			// A failure to close is only logged; nothing is retried.
			System.out.println("client handler close");
			
			
		}
		
				
		
	}
	/**
	 * true once this client has passed 55h for any password
	 */
	boolean isAuthenticated(){
		// Linear scan; with an empty password array no client can ever authenticate.
		for(int i=0;i<hasAuthenticate.length;i++)
		{
			if(hasAuthenticate[i]) return true;
		}
		return false;
	}
	
	/**
	 * 53h
	 */
	public int handleAddPrimary(){
		int rc = 350;
		// Unauthenticated callers get 370 and no reply bytes, so run() builds the error reply from
		// the code.
		if(!isAuthenticated())
		{
			rc = 370;
			return rc;
		}
		// The request body starts at offset 40, after the header: a 4-byte IPv4 address followed
		// by a 2-byte port at 44.
		String ip = Tool.getIPString(inMsg.msg, 40);
		int port = Tool.getInt(inMsg.msg, 40+4, 2);
		
		this.server.addJob(ip, port);
		
		this.outMsgBytes = cmd.createMsg(inMsg, rc);
		
		return rc;
	}
	
	/**
	 * 54h
	 */
	public int handleAddProxy(){
		int rc = 350;
		if(!isAuthenticated())
		{
			rc = 370;
			return rc;
		}
		// Only the 4-byte address at offset 40 is read; unlike 53h there is no port.
		String ip = Tool.getIPString(inMsg.msg, 40);
		this.server.addProxy(ip);
		
		this.outMsgBytes = cmd.createMsg(inMsg, rc);
		
		return rc;
	}
	
	/**
	 * 50h
	 */
	public int handleGetAllDevice(){
		int rc = 350;
		// Type 0 lists the live device handlers; any other value lists the event logs after
		// calling initLogList.
		int type = Tool.getInt(inMsg.msg, 40, 1);
		if(type == 0)
		{
			// Locked so the device-thread list is not changed while the reply is encoded from it.
			synchronized(this.server.deviceThreads){
				
				this.outMsgBytes = cmd.createGetAllDevice(inMsg, this.server.deviceThreads);
			}
		}else
		{
			server.initLogList(null);
			this.outMsgBytes = cmd.createGetAllDevice(inMsg, this.server.allLogs);
		}
		
		
		
		return rc;
	}
	
	
	/**
	 * 55h
	 */
	public int handleGetAuthenticateKey(){
		int rc = 350;
		// The password slot is one byte at offset 44 and the text starts at 52; the bound check
		// leaves room for the trailing 4-byte CRC, e.g. a 60-byte frame allows at most 4 password
		// bytes (52 + 4 = 60 - 4).
		int pwIndex = Tool.getInt(inMsg.msg, 44, 1);
		int len = inMsg.getValue(inMsg.FD_PWDLEN);
		if(52 + len > inMsg.msg.length - 4)
		{
			rc = 351;
			return rc;
		}
		byte[] pwd = new byte[len];
		if(len != 0 )
		{
			System.arraycopy(inMsg.msg, 46 + 6, pwd, 0, len);
		}
		
		System.out.println("rec pwd, length:" + len);
		// Password bytes are decoded with the platform default charset; a mismatch returns 345 and
		// leaves every flag unchanged.
		if(server.checkPWD(new String(pwd), pwIndex))
		{
			this.hasAuthenticate[pwIndex] = true;
		}else
		{
			rc = 345;
			return rc;
		}
		
		// The client's raw address bytes are read as one unsigned number, which is then encrypted
		// with the server's RSA object.
		byte[] ip = this.so.getInetAddress().getAddress();
		
		//정수 4가 IP.!!!
		BigInteger value = new BigInteger(String.valueOf(Tool.getLong(ip, 0, 4)));
		value = this.server.rsa.encrypt(value);
		// toByteArray gives big-endian two's-complement bytes, possibly with a leading zero sign
		// byte; the loop reverses them into little-endian order, so such a zero byte ends up last.
		byte[] ori = value.toByteArray();
		byte[] rev = new byte[ori.length];
		for(int i=0; i<rev.length;i++)
			rev[i] = ori[rev.length - i -1];
		
		this.outMsgBytes = cmd.createGetAuthenticateKey(inMsg, rev);
		return rc;
	}
	
	public int handleGetDeviceErrInfo(){
		int rc = 350;
		// Maps each reported Device to a map from error code to count, while dataLen adds up the
		// payload size handed to the encoder.
		HashMap errDevice = new HashMap();
		int dataLen = 4 + 4;//对设备数量。
		int uid = 0;
		
		this.server.initLogList(null);
		// Holds the lock on the uid set for the whole scan, including the status queries on every
		// device.
		synchronized(this.server.uids) {
			Iterator it = this.server.uids.iterator();
			while(it.hasNext()) {

				try {
					// A uid that cannot be unboxed to int is logged and skipped.
					uid = (int)it.next();
				} catch (Exception ex) {
					ex.printStackTrace();
					continue;
				}

				DeviceHandler devH = this.server.getDeviceThreadByUID(uid);
				if (devH == null) {
					continue;
				}
				if(uid == 0) {
					continue;
				}
				
				if (!devH.isJobExist()) {
					continue;
				}

				// Each reported device costs 32 fixed bytes plus its model and controller names in
				// default-charset bytes, and each error entry adds 4; e.g. model "AB", controller
				// "C" and two bad disks give 8 + 35 + 4 = 47.
				dataLen += 32 + devH.device.getModelName().getBytes().length + devH.device.getControllerName().getBytes().length;

				HashMap errData = new HashMap();
				
				System.out.println("---check disk "+devH.ip + " reqId " + Tool.getInt(this.inMsg.msg, 8 + 4, 4));
				int errCnt = 0;
				ArrayList disks = devH.device.dataManager.getEIObjects(11);
				for (int i = 0; disks != null && i < disks.size(); i++) {
					Disk disk = (Disk) disks.get(i);
					if (!disk.isGood()) {
						errCnt++; 
					}
				}

				if (errCnt > 0) {
					errData.put(new Integer(202), new Integer(errCnt));
					dataLen += 4;
				}

				System.out.println("---check ld "+devH.ip );
				errCnt = 0;
				ArrayList lds = devH.device.dataManager.getEIObjects(12);
				for (int i = 0; lds != null && i < lds.size(); i++) {
					LogicalDrive ld = (LogicalDrive) lds.get(i);
					// Only the low three status bits are compared; values 4 to 7 count as a failed
					// logical drive.
					if ((ld.getStatus() & 0x07) >= 4) {
						errCnt++;
					}
				}

				if (errCnt > 0) {
					errData.put(new Integer(203), new Integer(errCnt));
					dataLen += 4;
				}

				System.out.println("---check redundant "+devH.ip);
				boolean isRedundantFail = false;
				// Runs only when a redundant configuration is set and its low three bits are not
				// all ones; a status other than 0x11 or 0x12 then records 208 and sets
				// isRedundantFail, which suppresses the temperature, voltage and battery checks
				// below.
				if (devH.device.getRedundantCfg() != 0
						&& (devH.device.getRedundantCfg() & 0x7) != 0x7) {

					int rStatus = devH.device.getPeripheralDeviceStatus().getRedundantStatus();

					if (rStatus != 0x11 && rStatus != 0x12) {
						errData.put(new Integer(208), new Integer(1));
						dataLen += 4;
						isRedundantFail = true;
					}
				}

				errCnt = 0;				
				System.out.println("devH.device.SAFTEDevices "+devH.device.SAFTEDevices);
				// Every SAFTE section sits inside this null check, so a device without SAFTE data
				// reports none of 204 to 207 or 210.
				if (devH.device.SAFTEDevices != null) {
					try {
						Iterator units = devH.device.SAFTEDevices.keySet().iterator();
						while(units.hasNext()) {
							SAFTEUnit unit = (SAFTEUnit) units.next();
							// Each unit's list is copied before it is walked; an exception aborts
							// only the current section and drops its count.
							CopyOnWriteArrayList list = new CopyOnWriteArrayList();
							list.addAll((CopyOnWriteArrayList)devH.device.SAFTEDevices.get(unit));
							Iterator devs = list.iterator();
							while (devs.hasNext()) {
								SAFTEDevice tmp = (SAFTEDevice) devs.next();
								// typeCode 1 devices are refreshed with getDeviceStatus before
								// isFail is read; failures are counted under 205.
								if (tmp.typeCode == 1) {
									devH.device.getDeviceStatus(tmp);
									if(tmp.isFail()){
										errCnt++;
									}
								}
							}
						}
						if(errCnt>0){
							errData.put(new Integer(205), new Integer(errCnt));
							dataLen += 4;
						}
						
					} catch (ConcurrentModificationException exCm) {
						System.out.println("ConcurrentModificationException errCnt "+errCnt);
						exCm.printStackTrace();
					}catch(Exception ex)
					{
						System.out.println("Exception errCnt "+errCnt);
						ex.printStackTrace();
					}
					
					System.out.println("---check fan "+devH.ip);
					errCnt = 0;
					try {
						
					Iterator units = devH.device.SAFTEDevices.keySet().iterator();
					while(units.hasNext()) {
						SAFTEUnit unit = (SAFTEUnit) units.next();
						CopyOnWriteArrayList list = new CopyOnWriteArrayList();
						list.addAll((CopyOnWriteArrayList)devH.device.SAFTEDevices.get(unit));
						Iterator devs = list.iterator();
						while (devs.hasNext()) {
							SAFTEDevice tmp = (SAFTEDevice) devs.next();
							// Same walk for typeCode 2 devices, counted under 204.
							if (tmp.typeCode == 2) {
								devH.device.getDeviceStatus(tmp);
								if(tmp.isFail()){
									errCnt++;
								}
							}
						}
					}
					if(errCnt>0){
						errData.put(new Integer(204), new Integer(errCnt));
						dataLen += 4;
					}
				}catch (ConcurrentModificationException exCm) {
					System.out.println("ConcurrentModificationException errCnt "+errCnt);
					exCm.printStackTrace();
				}catch(Exception ex)
				{
					System.out.println("Exception errCnt "+errCnt);
					ex.printStackTrace();
				}	
					
				System.out.println("---check temp "+devH.ip);
				errCnt = 0;		
				try {
					Iterator units = devH.device.SAFTEDevices.keySet().iterator();
					while(units.hasNext()) {
						SAFTEUnit unit = (SAFTEUnit) units.next();
						CopyOnWriteArrayList list = new CopyOnWriteArrayList();
						list.addAll((CopyOnWriteArrayList)devH.device.SAFTEDevices.get(unit));
						Iterator devs = list.iterator();
						while (devs.hasNext()) {
							SAFTEDevice tmp = (SAFTEDevice) devs.next();
							if (tmp.typeCode == 3) {
								// Temperature sensors (typeCode 3) count only on units of typeCode
								// 2 and only when the redundancy check passed; readings outside
								// the safe range go under 206.
								if((!isRedundantFail)&&unit.typeCode==2){

									devH.device.getDeviceStatus(tmp);
									if(!((TemperatureSensor)tmp).isWithinSafeRange()){
										errCnt++;
									}
								}
							}
						}
					}
					if(errCnt>0){
						errData.put(new Integer(206), new Integer(errCnt));
						dataLen += 4;
					}
				}catch (ConcurrentModificationException exCm) {
					System.out.println("ConcurrentModificationException errCnt "+errCnt);
					exCm.printStackTrace();
				}catch(Exception ex)
				{
					System.out.println("Exception errCnt "+errCnt);
					ex.printStackTrace();
				}	
				
				System.out.println("---check volt "+devH.ip);
				errCnt = 0;
				try {
					
				Iterator units = devH.device.SAFTEDevices.keySet().iterator();
				while(units.hasNext()) {
					SAFTEUnit unit = (SAFTEUnit) units.next();
					CopyOnWriteArrayList list = new CopyOnWriteArrayList();
					list.addAll((CopyOnWriteArrayList)devH.device.SAFTEDevices.get(unit));
					Iterator devs = list.iterator();
					while (devs.hasNext()) {
						SAFTEDevice tmp = (SAFTEDevice) devs.next();
						// Voltage sensors (typeCode 5) follow the same unit and redundancy rules
						// and are counted under 207.
						if (tmp.typeCode == 5) {
							if((!isRedundantFail)&&unit.typeCode==2){

								devH.device.getDeviceStatus(tmp);
								if(!((VoltageSensor)tmp).isWithinSafeRange()){
									errCnt++;
								}
							}
						}
					}
				}	
				if(errCnt>0){
					errData.put(new Integer(207), new Integer(errCnt));
					dataLen += 4;
				}
				}catch (ConcurrentModificationException exCm) {
					System.out.println("ConcurrentModificationException  errCnt" + errCnt);
					exCm.printStackTrace();
				}catch(Exception ex)
				{
					System.out.println("Exception errCnt" +errCnt);
					ex.printStackTrace();
				}	


				System.out.println("---check bbu "+devH.ip);
				errCnt = 0;
				try {
					
					Iterator units = devH.device.SAFTEDevices.keySet().iterator();
					while(units.hasNext()) {
						SAFTEUnit unit = (SAFTEUnit) units.next();
						CopyOnWriteArrayList list = new CopyOnWriteArrayList();
						list.addAll((CopyOnWriteArrayList)devH.device.SAFTEDevices.get(unit));
						Iterator devs = list.iterator();
						while (devs.hasNext()) {
							SAFTEDevice tmp = (SAFTEDevice) devs.next();
							// Batteries (typeCode 11) follow the same rules and are counted under
							// 210.
							if (tmp.typeCode == 11) {
								if((!isRedundantFail)&&unit.typeCode==2){

									devH.device.getDeviceStatus(tmp);
									if(((Battery)tmp).isFail()){
										errCnt++;
									}
								}
							}
						}
					}	
					if(errCnt>0){
						errData.put(new Integer(210), new Integer(errCnt));
						dataLen += 4;
					}
				}catch (ConcurrentModificationException exCm) {
					System.out.println("ConcurrentModificationException bbu"+errCnt);
					exCm.printStackTrace();
				}catch(Exception ex)
				{
					System.out.println("Exception bbu"+errCnt);
					ex.printStackTrace();
				}		
			}


			System.out.println("check event");
			//check event
			int curEvtCnt = this.server.getLogSize(devH.uid);
			Integer last = (Integer)this.lastEvtCnt.get(new Integer(devH.uid));
			int lastCnt = last == null ? 0 : last.intValue();
			if(lastCnt < curEvtCnt)
			{
				//进入告警判断。
				errData.put(new Integer(209), new Integer(curEvtCnt - lastCnt));
				dataLen += 4;
				this.lastEvtCnt.put(new Integer(devH.uid), new Integer(curEvtCnt));
			}

			// A device with no errors is still added, with an empty map.
			errDevice.put(devH.device, errData);
			errData = null;
		}
		}
		this.outMsgBytes = cmd.createGetDeviceErrInfo(inMsg, errDevice, dataLen);
		
		return rc;
	}
	
	
	/**
	 * 58h
	 */
	public int handleGetDeviceErrInfo_1(){
		int rc = 350;
		HashMap errDevice = new HashMap();
		int dataLen = 4 + 4;//对设备数量。
		int uid = 0;
		
		this.server.initLogList(null);
		// Iterates a snapshot copy of the uid set, so no lock is held and uids added meanwhile are
		// ignored.
		Iterator it = new ArrayList(this.server.uids).iterator();
		while(it.hasNext()) {

			try {
				uid = (int)it.next();
			} catch (Exception ex) {
				ex.printStackTrace();
				continue;
			}

			DeviceHandler devH = this.server.getDeviceThreadByUID(uid);
			if (devH == null) {
				continue;
			}
			if(devH.errData == null){
				continue;
			}
			if(uid == 0) {
				continue;
			}
			
			if (!devH.isJobExist()) {
				continue;
			}

			dataLen += 32 + devH.device.getModelName().getBytes().length + devH.device.getControllerName().getBytes().length;

			// The error entries come already computed from the device handler; they are only
			// counted here, 4 bytes each.
			Iterator iter = devH.errData.keySet().iterator();
			while(iter.hasNext()) {
				iter.next();
				dataLen += 4;
			}

			errDevice.put(devH.device, devH.errData);
				
			}

		this.outMsgBytes = cmd.createGetDeviceErrInfo(inMsg, errDevice, dataLen);
		
		return rc;
	}
	
	
	/**
	 * 57h
	 */
	public int handleGetDevicePage(){
		int rc = 350;
		// The request carries a 4-byte uid at 40, then one byte each for page and subpage; an
		// unknown uid returns 349.
		int uid = Tool.getInt(this.inMsg.msg, 40, 4);
		int page = Tool.getInt(this.inMsg.msg, 40 + 4, 1);
		int subpage = Tool.getInt(this.inMsg.msg, 40 + 5, 1);
		DeviceHandler devH = this.server.getDeviceThreadByUID(uid);
		if(devH == null)
		{
			rc = 349;
			return rc;
		}
		
		devH.getPageSize(page, subpage);
		EIObject pagedata = null;
		try{
			// The page is fetched by reflection on a no-argument Device method, e.g. page 1 and
			// subpage 2 call getPage12; a missing method or any invocation error gives 357, and a
			// null page gives 354.
			String  pagemethod = "getPage" + page + subpage;
			Method m = Device.class.getMethod(pagemethod, null);
			pagedata = (EIObject) m.invoke(devH.device, null);
			System.out.println("handleGetDevicePage " + page+subpage+ ", " +pagedata);
			if(pagedata == null)
			{
				rc = 354;
				return rc;
			}
		}catch(Exception e)
		{
			rc = 357;
			return rc;
		}
		this.outMsgBytes = cmd.createGetDevicePage(inMsg, devH, pagedata.source);
		return rc;
	}
	
	/**
	 * 09h
	 */
	public int handleGetEvtLog(){
		int rc = 350;
		int uid = Tool.getInt(this.inMsg.msg, 40, 4);
		this.server.initLogList(null);
		if(!this.server.hasLogUID(uid))
		{
			// An unknown log uid returns 349.
			rc = 349;
			return rc;
		}
		
		int sIndex = Tool.getInt(inMsg.msg, 44, 4);
		// Start indexes 0 and 1 both begin at the same entry; the count comes from the header's
		// output-size field.
		sIndex = sIndex==0?1:sIndex;
		int size = inMsg.getValue(inMsg.FD_OUTPUTSIZE);
		
		this.outMsgBytes = cmd.createGetEventLog(this.inMsg, this.server.getLogByte(uid, sIndex, size), sIndex, uid);
		return rc;
	}
	
	
	/**
	 * 51h
	 */
	public int handleGetEvtLogSize(){
		int rc = 350;
		int uid = Tool.getInt(inMsg.msg, 40, 4);
		// Unlike 09h, this looks up the uid without calling initLogList first.
		if(!this.server.hasLogUID(uid))
		{
			rc = 349;
			return rc;
		}
		
		this.outMsgBytes = cmd.createGetEvtLogSize(inMsg, uid, this.server.getLogSize(uid));
		
		return rc;
	}
	
	/**
	 * 56h
	 */
	public int handleSetPassword(){
		int rc = 350;
		// The caller must already hold the flag for the slot it changes; an out-of-range slot also
		// returns 370.
		int pwIndex = Tool.getInt(inMsg.msg, 40+4, 1);
		int len = inMsg.getValue(inMsg.FD_PWDLEN);
		
		//로그인을 체크하는 부분
		if(pwIndex<this.hasAuthenticate.length && this.hasAuthenticate[pwIndex])
		{
			
		}else
		{
			rc = 370;
			return rc;
		}
		
		if(52 + len > inMsg.msg.length - 4)
		{
			rc = 351;
			return rc;
		}
		
		byte[] pwd = new byte[len];
		if(len != 0 )
		{
			System.arraycopy(inMsg.msg, 46 + 6, pwd, 0, len);
		}
		
		System.out.println("rec pwd, length:" + len);
		
		// Replaces the shared server password for this slot, which every client's later 55h check
		// then uses; a zero length stores an empty string.
		this.server.password[pwIndex] = (new String(pwd));
		this.outMsgBytes = cmd.createMsg(inMsg, rc);
		return rc;
	}

	/**
	 * Reads one whole frame into buf: the 40-byte header, then the input size it names (at 20)
	 * and the 4-byte CRC. Returns the frame's length, or -1 at the end of the stream.
	 */
	int readFrame() throws IOException {
		int size = 40;
		int n = 0;
		// Reads until size bytes have arrived; once the 40-byte header is in, size becomes 44 plus
		// the body length at offset 20, e.g. a body of 8 gives 52.
		while(n < size)
		{
			int c = in.read(buf, n, size - n);
			// An end of stream in the middle of a frame drops the partial frame and ends the
			// connection.
			if(c == -1)
				return -1;
			n += c;
			if(n == 40)
				size = Math.min(44 + Tool.getInt(buf, 20, 4), buf.length);
		}
		return n;
	}

    public void run() {
		
		
		try {
			in = new BufferedInputStream(so.getInputStream());
			out = new BufferedOutputStream(so.getOutputStream());
			
			while((this.readbytes = readFrame())!=-1){
				
				inMsg = new InputMessage( this.buf, readbytes);
				
				// Any code other than 350 from the CRC check skips dispatch and is sent back as
				// the reply's code.
				int rc = inMsg.checkHeaderCRC();
				Tool.printHexBytes(inMsg.msg, "ClientHandler rec:");
				if(rc == 350)
				{
					switch(inMsg.getValue(inMsg.FD_OPCODE))
					{
					case 0x50:
						rc = handleGetAllDevice();
						break;
					case 0x53:
						rc = handleAddPrimary();
						break;
					case 0x54:
						rc = handleAddProxy();
						break;
					case 0x09:
						rc = handleGetEvtLog();
						break;
					case 0x51:
						rc = handleGetEvtLogSize();
						break;
					case 0x55:
						rc = handleGetAuthenticateKey();
						break;
					case 0x56:
						rc = handleSetPassword();
						break;	
					case 0x57:
						rc = handleGetDevicePage();
						break;	
					case 0x58:
						rc = handleGetDeviceErrInfo_1();
						break;	
					default:
						//返回命令不认识
                        rc = 348;
                        break;
					}
				}
				
				
				if(rc == 350 && this.outMsgBytes!=null)
				{
					;
				}else{
					// Error paths get a reply built from the result code alone.
					this.outMsgBytes = cmd.createMsg(inMsg, rc);
				}
				
				Tool.printHexBytes(this.outMsgBytes, "ClientHandler send:");
				this.out.write(this.outMsgBytes);
				this.out.flush();
			}
		} catch (IOException e) {
			// Any I/O error ends the loop; the socket is then closed in finally.
			e.printStackTrace();
		} finally {
			close();
		}
		
		System.out.println("client stop");
    }
}
