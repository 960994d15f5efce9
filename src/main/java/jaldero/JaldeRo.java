/*
 * Runs a relay service that keeps a list of agent endpoints (ConnectJob) and proxy addresses and
 * starts a DeviceHandler thread for each device uid reported by a reachable agent. It accepts
 * client connections on LISTEN_PORT and hands each one to a ClientHandler, and it reads stored
 * per-device event logs through getLogByte. Endpoints are loaded from agent.txt and proxy.txt, and
 * those files are appended to or rewritten as entries are added or removed. checkJobs waits until
 * each job's tries have run out and keeps only the jobs still marked as passing; the device-thread
 * builders then create handlers for those jobs, and two Swing table models rebuild their rows from
 * allJobs and allProxys. A RefreshThread retries failing jobs every 30 seconds, and close() stops
 * the helper threads, the listening socket and every handler.
 */
package jaldero;

import autoraidclass.Agent;
import autoraidclass.Device;

import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * The thread itself is the accept loop in run(), started from the NpcMain constructor.
 */
public class JaldeRo extends Thread {
	
	/**
	 * Handlers are given these groups when they are built, and close() and the device lookups find
	 * live handlers only by enumerating them.
	 */
	public ThreadGroup clientThreads = new ThreadGroup("Clients");
	public ThreadGroup deviceThreads = new ThreadGroup("Devices");
		
	ServerSocket server;
	
	static final String LOGPATH = "proxy/log"; 
	public RSA rsa;
	
	static final int SYNC_PORT =  58630;
	static final int LISTEN_PORT = 58699;
	/**
	 * Iterating a synchronized list still needs an explicit synchronized block on the list, which
	 * the iterating methods here take; allLogs is a plain, unsynchronized list.
	 */
	public List allJobs = Collections.synchronizedList(new ArrayList());
	public List allProxys= Collections.synchronizedList(new ArrayList());
	public ArrayList allLogs = new ArrayList();
	final String listFile = "agent.txt";
	final String proxyFile = "proxy.txt";
	NpcMain mainObj;
	RefreshThread refreshT;
	ProxySyncThread proxySync;
	
	static String ip;
    
    /**
     * Holds the uid of each device a DeviceHandler was constructed for, so a second device with
     * the same uid, even under another agent, is refused and its job marked as not passing; the
     * shown code only ever adds to it.
     */
    Set uids = Collections.synchronizedSet(new HashSet());
    JobTableModel jobModel;
    ProxyTableModel proxyModel;
	
    /**
     * Index 0 comes from jaldero.password.root and index 1 from jaldero.password.maintainer, each
     * falling back to a built-in default when the property is unset.
     */
    String[] password = {System.getProperty("jaldero.password.root", "root"),
    		System.getProperty("jaldero.password.maintainer", "maintainer")};
    
	public JaldeRo() {
		rsa = new RSA();
	}
	
	/**
	 * Builds the job model, loads proxy.txt and builds the proxy model before starting the
	 * listener and the refresh thread; agent.txt is not read here, so initAgent has to be called
	 * separately. A failed local-host lookup leaves ip null.
	 */
	public JaldeRo(NpcMain main) {
		rsa = new RSA();
		try {
			ip = InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception e) {
		}
		mainObj = main;
		initJobModel();
		initProxy();
		initProxyModel();
		start();
		proxySync = new ProxySyncThread(this);
		refreshT = new RefreshThread(this);
		refreshT.start();
	}
	
	/**
	 * Works like createDeviceThreads but skips devices that already have a live handler for the
	 * same agent ip and uid, and does the uid check and insert under the deviceThreads lock, so
	 * concurrent calls cannot both accept one uid.
	 */
	public void addDeviceThreads(ArrayList jobs){
		Iterator i = jobs.iterator();
		while(i.hasNext()){
			ConnectJob job = (ConnectJob)i.next();
			Agent agent = job.agent;
			Iterator j = agent.devices.iterator();
			while (j.hasNext()) {
				Device device = (Device)j.next();
				if(getDeviceThread(device) == null){
					try {
						synchronized (deviceThreads) {
							DeviceHandler deviceHandle = null;
							
							if(!uids.contains(new Integer(device.uid))){
								deviceHandle = new DeviceHandler(mainObj, agent.ip,	agent.port, agent.useSSL, device, deviceThreads, job, this);
								uids.add(new Integer(device.uid));
							}
							else{
								// A duplicate uid or a failed handler constructor marks the job as
								// not passing, which puts it back into RefreshThread's retry set.
								job.pass = false;
							}
						}
					}
					catch (Exception e) {
						job.pass = false;
					}
				}
			}
		}
	}
	
	/**
	 * Returns the new job, or null when a job with the same ip and port already exists; the check
	 * and the insert share one lock so two callers cannot both add it.
	 */
	public ConnectJob addJob(String ip, int port) {
		boolean rc = true;
		ConnectJob rj = null;
		synchronized (allJobs) {
			Iterator i = allJobs.iterator();
			while(i.hasNext()) {
				ConnectJob job = (ConnectJob)i.next();
				if(job.ip.equals(ip) && job.port == port) {
					rc = false;
					break;
				}
			}
				
			if(rc){
				rj = new ConnectJob(ip,port,false);
				allJobs.add(rj);
			}
		}
		
		return rj;
	}
	
	/**
	 * Appends one entry at the end of the file, with port -1 meaning ip only; port 80 writes a
	 * newline, then the ip followed by ":80", then a line separator, leaving a blank line that the
	 * readers skip.
	 */
	public void addNewList(String ip, int port, String fileName) {
		try {
			RandomAccessFile f = new RandomAccessFile(fileName, "rw");
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			PrintWriter out = new PrintWriter(bs);
			if(port == -1) {
				out.println("\n" + ip);
			}
			else {
				out.println("\n" + ip + ":" + port);
			}			
			out.flush();
			long pos = f.length();
			f.seek(pos);
			f.write(bs.toByteArray());
			f.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An ip that is already known is only marked alive and the file is left alone; only new ips
	 * are appended to proxy.txt.
	 */
	public void addProxy(String ip) {
		boolean rc = true;
		
		synchronized (allProxys) {
			Iterator i = allProxys.iterator();
			while(i.hasNext()){
				IPEntry entry = (IPEntry)i.next();
				if(entry.ip.equals(ip)){
					entry.isAlive = true;
					rc = false;
					break;
				}
			}
				
			if(rc){
				allProxys.add(new IPEntry(ip));
				addNewList(ip, -1, proxyFile);
			}
		}
	}
	
	/**
	 * Blocks the caller, sleeping 100 ms for each remaining job on every pass, until each job's
	 * tryTime is zero or below. This method only reads tryTime, so it returns only after other
	 * code counts the tries down. The result holds the jobs whose pass flag was set at the moment
	 * they were dropped.
	 */
	public ArrayList checkJobs(List jobs) {
		ArrayList oriJobs = new ArrayList(jobs);
		ArrayList workJobs = new ArrayList();
		
		// poll until every job has used up its tries
		while(oriJobs.size() > 0){
			Iterator i = oriJobs.iterator();
			while(i.hasNext()){
				ConnectJob job = (ConnectJob)i.next();
				if(job.tryTime <= 0){
					i.remove();
					if(job.pass){
						workJobs.add(job);
					}
				}
				try {
					Thread.sleep(100);
				}
				catch (Exception e) {
					// interrupted by close(): kept for the caller's loop, which then ends
					currentThread().interrupt();
					return workJobs;
				}
			}
		}
		return workJobs;
	}
	
	/**
	 * Index 0 checks the root password and index 1 the maintainer password; an index past the end
	 * returns false instead of throwing.
	 */
	public boolean checkPWD(String pwd,int index){
		if(index >= password.length) return false;
		return password[index].equals(pwd);
	}
	
	/**
	 * The helper threads are stopped first so that no refresh adds new handlers during shutdown.
	 * Closing the server socket makes the blocked accept() in run throw, which ends that loop.
	 * enumerate may leave trailing nulls in the arrays, and the instanceof checks skip them.
	 */
	public void close() {
		proxySync.close();
		refreshT.interrupt();
		
		try {
			server.close();
		}
		catch (IOException e) {}
		
		Thread[] devs = new Thread[deviceThreads.activeCount()];
		deviceThreads.enumerate(devs);
		for (int i = 0; i < devs.length; i++) {
			if (devs[i] instanceof DeviceHandler) {
				DeviceHandler dev = (DeviceHandler) devs[i];
				dev.close();
			}
		}
		
		Thread[] clients = new Thread[clientThreads.activeCount()];
		clientThreads.enumerate(clients);
		for (int i = 0; i < clients.length; i++) {
			if (clients[i] instanceof ClientHandler) {
				ClientHandler client = (ClientHandler) clients[i];
				client.close();
			}
		}
	}
	
	/**
	 * Used by initAgent. Unlike addDeviceThreads, it does not look for an existing handler or lock
	 * deviceThreads, and relies on the uids set alone to refuse duplicates.
	 */
	public void createDeviceThreads(ArrayList jobs) {
		Iterator i = jobs.iterator();
		while (i.hasNext()) {
			ConnectJob job = (ConnectJob) i.next();
			Agent agent = job.agent;
			Iterator j = agent.devices.iterator();
			while (j.hasNext()) {
				Device device = (Device) j.next();
				try {
					DeviceHandler deviceHandle = null;
					if (!uids.contains(new Integer(device.uid))) {
						deviceHandle = new DeviceHandler(mainObj, agent.ip,
								agent.port, agent.useSSL, device, deviceThreads, job, this);
						uids.add(new Integer(device.uid));						
					}
					else{
						job.pass = false;
					}
				}
				catch (Exception e) {
					System.out.println("Device handle init error:" + agent.ip + ":" + device.uid);
					job.pass = false;
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns the first handler whose device has the same agent ip and uid, or null. The thread
	 * array is a snapshot sized by activeCount, so handlers started after the call are not seen.
	 */
	public DeviceHandler getDeviceThread(Device dev) {
		DeviceHandler rc = null;
		
		Thread[] devs = new Thread[deviceThreads.activeCount()];
		deviceThreads.enumerate(devs);
		for (int i = 0; i < devs.length; i++) {
			if (devs[i] instanceof DeviceHandler) {
				DeviceHandler devHandler = (DeviceHandler) devs[i];
				if (devHandler.device != null &&
					dev.getAgent().ip.equals(devHandler.device.getAgent().ip) &&
					dev.uid == devHandler.device.uid) {
					rc = devHandler;
					return rc;
				}
			}
		}
		return rc;
	}
	
	/**
	 * Matches on uid alone, ignoring the agent ip, and returns the first match in enumeration
	 * order.
	 */
	public DeviceHandler getDeviceThreadByUID(int uid) {
		DeviceHandler rc = null;

		Thread[] devs = new Thread[deviceThreads.activeCount()];
		deviceThreads.enumerate(devs);
		for (int i = 0; i < devs.length; i++) {
			if (devs[i] instanceof DeviceHandler) {
				DeviceHandler devHandler = (DeviceHandler) devs[i];
				if (devHandler.device.uid == uid) {
					rc = devHandler;
					return rc;
				}
			}
		}
		return rc;
	}
	
	public IPEntry getIPEntryByIp(String ip) {
		IPEntry rc = null;
		
		synchronized (allProxys) {
			Iterator i = allProxys.iterator();
			while (i.hasNext()) {
				IPEntry entry = (IPEntry) i.next();
				if (entry.ip.equals(ip)) {
					rc = entry;
					break;
				}
			}
			return rc;
		}
	}
	
	public ConnectJob getJobByIp(String ip){
		ConnectJob rc = null;
		
		synchronized (allJobs) {
			Iterator i = allJobs.iterator();
			while (i.hasNext()) {
				ConnectJob job = (ConnectJob) i.next();
				if (job.ip.equals(ip)) {
					rc = job;
					break;
				}
			}
			return rc;
		}
	}
	
	public byte[] getLogByte(int uid, int startIndex ,int reqSize) {
		// Caps the request at 4052 bytes; 8 bytes are taken off before dividing, so a full request
		// can return at most 4044 / EVTSIZE records.
		reqSize = reqSize > 4052 ? 4052 : reqSize;
		int maxIndex = getLogSize(uid);
		// Indexes are 1-based and inclusive: a start of 8 with room for 5 records gives an
		// endIndex of 12.
		int endIndex = startIndex + (reqSize - 8) / DeviceHandler.EVTSIZE - 1;
		int count;
		// Clamps the range to the log: with maxIndex 10, a start of 8 and an endIndex of 12 fall
		// in the third branch, giving 3 records; a start of 0 or above 10 gives none.
		if(startIndex < 1 || startIndex > maxIndex) {
			count = 0;
		}
		else if(endIndex < startIndex){
			count = 0;
		}
		else if(endIndex > maxIndex){
			count = maxIndex - startIndex + 1;
		}
		else{
			count = endIndex - startIndex + 1;
		}
			
		byte[] rc = new byte[count * DeviceHandler.EVTSIZE ];
		byte[] buf = new byte[DeviceHandler.EVTSAVESIZE];
		
		try {
			LogName ln = getLogNameByUID(uid);
			// An unknown uid also yields maxIndex 0 and so count 0, and either case returns a
			// zero-length array without opening a file.
			if (ln == null || count == 0) {
				return rc;
			}
			RandomAccessFile in = new RandomAccessFile(LOGPATH + File.separator
					+ ln.ip + File.separator + uid + ".log", "r");

			for (int i = 0; i < count; i++) {
				// Each record is stored as EVTSAVESIZE bytes on disk, but only its first EVTSIZE
				// bytes are copied into the reply.
				long offset = ((startIndex + i) - 1) * DeviceHandler.EVTSAVESIZE;
				in.seek(offset);
				in.read(buf, 0, buf.length);
				
				System.arraycopy(buf, 0, rc, i * DeviceHandler.EVTSIZE, DeviceHandler.EVTSIZE);
			}
			in.close();
			return rc;

		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return rc;
	}
	
	public LogName getLogNameByUID(int uid){
		LogName rc = null;
		Iterator iter = allLogs.iterator();

		while (iter.hasNext()) {
			LogName item = (LogName) iter.next();
			if (item.uid == uid) {
				rc = item;
				break;
			}
		}
		return rc;
	}
	
	/**
	 * Counts whole stored records; integer division drops a trailing partial record, and a missing
	 * file has length 0, giving 0.
	 */
	public int getLogSize(int uid) {
		int rc = 0;
		LogName ln = getLogNameByUID(uid);

		if (ln != null) {
			File f = new File(LOGPATH + File.separator + ln.ip + File.separator
					+ uid + ".log");
			long size = f.length();
			rc = (int) (size / DeviceHandler.EVTSAVESIZE);
		}
		return rc;
	}
	
	public boolean hasLogUID(int uid) {
		boolean rc = false;
		Iterator i = allLogs.iterator();		
		while(i.hasNext()) {
			LogName ln = (LogName)i.next();
			if(ln.uid == uid){
				rc = true;
				break;
			}
		}
		return rc;
	}

	/**
	 * Each line that is not blank or a // comment must be ip:port. A line without ":port" throws
	 * NoSuchElementException and a non-numeric port throws NumberFormatException, and neither is
	 * caught here. The call then blocks in checkJobs until every loaded job has used up its tries.
	 */
	public void initAgent(){
		try {
			if(!(new File(listFile)).exists()){
				(new File(listFile)).createNewFile();
			}
			BufferedReader in = new BufferedReader(new FileReader(listFile));
			String s;
			while((s = in.readLine()) != null){
				String line = s.trim();
				if(line.startsWith("//") || line.length() == 0){
					continue;
				}
				StringTokenizer token = new StringTokenizer(line, ":");
				String ip = token.nextToken().trim();
				int port = Integer.parseInt(token.nextToken().trim());
				allJobs.add(new ConnectJob(ip,port,true));
			}
			in.close();
			
			ArrayList workjobs = checkJobs(allJobs);
			System.out.println(workjobs);
			createDeviceThreads(workjobs);			
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public void initJobModel() {		
		jobModel = new JobTableModel(this);
		String[] col = {"IP Address", "Port", "Use SSL",
				"Number of Device(s)", "Status"};
		jobModel.setDataVector(allJobs, col);	
	}
	
	/**
	 * With a null list, rebuilds allLogs from LOGPATH/<ip>/<uid>.<ext>. With a non-null list, it
	 * deletes the log directories of ips that are not listed, and allLogs stays empty after the
	 * clear.
	 */
	public void initLogList(ArrayList ips){
		allLogs.clear();
		
		File dir = new File(LOGPATH);
		if(!dir.exists()){
			return;
		}
		
		File[] list = dir.listFiles();
		if(ips == null){
			for(int i = 0; i < list.length; i++){
				if(list[i].isDirectory()){
					String ip = list[i].getName();
					File[] log = list[i].listFiles();
					for (int j = 0; j < log.length; j++) {
						String name = log[j].getName();
						// The uid is the part of the file name before the first dot, so a name
						// without a numeric prefix throws NumberFormatException.
						LogName ln = new LogName(ip, Integer.parseInt(name.substring(0,name.indexOf('.'))));
						allLogs.add(ln);
					}
				}
			}
			return;
		}
		
		for(int i = 0; i < list.length; i++){
			if(list[i].isDirectory() && !ips.contains(list[i].getName())){
				File[] log = list[i].listFiles();
				for (int j = 0; j < log.length; j++) {
					log[j].delete();
				}
				// The files are deleted first because File.delete removes a directory only when it
				// is empty.
				list[i].delete();
			}
		}
	}
	
	/**
	 * Only the first whitespace-separated token of each non-comment line is used as the proxy ip.
	 */
	public void initProxy(){
		try {
			if(!(new File(proxyFile)).exists()){
				(new File(proxyFile)).createNewFile();
			}
			BufferedReader in = new BufferedReader(new FileReader(proxyFile));
			String s;
			while((s = in.readLine()) != null){
				String line = s.trim();
				if(line.startsWith("//") || line.length() == 0){
					continue;
				}
				StringTokenizer token = new StringTokenizer(line);
				String ip = token.nextToken().trim();
				
				allProxys.add(new IPEntry(ip));
			}
			in.close();
			
			System.out.println(allProxys);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void initProxyModel() {
		proxyModel = new ProxyTableModel(this);
		String[] col = {"IP Address", "Status"};
		proxyModel.setDataVector(allProxys, col);
	}

	/**
	 * Resets and retries the given jobs, creates handlers only for those that pass, then redraws
	 * the job table.
	 */
	public void refresh(List jobs) {
		Iterator i = jobs.iterator();
		while (i.hasNext()) {
			ConnectJob job = (ConnectJob) i.next();
			job.reset();
			System.out.println("trying offline agent (" + job.ip + ")");
		}
		ArrayList t = checkJobs(jobs);
		addDeviceThreads(t);
		jobModel.fireTableDataChanged();
	}
	
	public void refresh(ConnectJob job) {
		job.reset();
		ArrayList t = new ArrayList();
		t.add(job);
		t = checkJobs(t);
		addDeviceThreads(t);
		jobModel.fireTableDataChanged();
	}
	
	/**
	 * Holds the allJobs lock for the whole checkJobs wait, so addJob, getJobByIp and the job
	 * table's refresh block until it finishes.
	 */
	public void refreshAll() {
		synchronized (allJobs) {
			for (int i = 0; i < allJobs.size(); i++) {
				ConnectJob job = (ConnectJob) allJobs.get(i);
				job.reset();
			}
			ArrayList t = checkJobs(allJobs);
			addDeviceThreads(t);				
			jobModel.fireTableDataChanged();
		}
	}
	
	/**
	 * The handlers are interrupted rather than closed, and their uids stay in uids.
	 */
	public void removeDeviceThread(ConnectJob job) {
		Agent agent = job.agent;
		if (agent == null) {
			return;
		}

		// Interrupt the handler threads of the job's devices
		Iterator j = agent.devices.iterator();
		while (j.hasNext()) {
			Device device = (Device) j.next();
			DeviceHandler devHandler = getDeviceThread(device);
			if (devHandler != null) {
				devHandler.interrupt();
			}
		}
	}
	
	public void removeIPEntry(IPEntry entry) {
		allProxys.remove(entry);
		removeList(entry.ip, -1, proxyFile);
	}
	
	/**
	 * Removes the job from memory only; agent.txt is not rewritten here.
	 */
	public void removeJob(ConnectJob removeJob) {
		allJobs.remove(removeJob);
		removeDeviceThread(removeJob);
	}
	
	/**
	 * Rewrites the file without the matching entries; comment and blank lines are dropped as well.
	 * With port -1 only the part before ':' is compared. The whole remaining content is buffered
	 * in memory before FileOutputStream truncates the file.
	 */
	public void removeList(String ip, int port, String fileName) {
		try {
			BufferedReader in = new BufferedReader(new FileReader(
					fileName));
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			PrintWriter cache = new PrintWriter(bs);
			String s;
			while ((s = in.readLine()) != null) {
				String line = s.trim();
				if (line.startsWith("//") || line.length() == 0) {
					continue;
				}
				StringTokenizer token = new StringTokenizer(line, ":");
				String rip = token.nextToken().trim();
				
				if(port == -1) {
					if(ip.equals(rip)){
						continue;
					}
				}
				else {
					int rport = Integer.parseInt(token.nextToken().trim());
					if (ip.equals(rip) && port == rport) {
						continue;
					}
				}
				cache.println(line);
			}
			in.close();
			BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(fileName));
			// Closing the PrintWriter flushes it into bs before its bytes are taken.
			cache.close();
			out.write(bs.toByteArray());
			out.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * After each accepted connection the loop sleeps one second, so at most one new client is
	 * taken per second. A close() during accept() ends the loop through the IOException branch.
	 */
	public void run(){	
		try{
			server = new ServerSocket(LISTEN_PORT);
					
			while(!currentThread().isInterrupted()){
				Socket soc = server.accept();
				ClientHandler clientHandle = new ClientHandler(soc, this, clientThreads);
				clientHandle.start();			
				Thread.sleep(1000);
			}
		}
		catch(IOException e){
			System.out.println("Proxy Agent IO Error and Stop");
			e.printStackTrace();
		}
		catch(InterruptedException e){
			e.printStackTrace();
			System.out.println("Proxy Agent Interrupted");
		}
	}
	
	/**
	 * A read-only table model whose rows are rebuilt from allProxys on every data-change event.
	 */
	static class ProxyTableModel extends DefaultTableModel {
		private final JaldeRo agent;

		ProxyTableModel(JaldeRo agent) {
			this.agent = agent;
		}

		public void fireTableDataChanged() {
			Vector data = new Vector();

			synchronized (agent.allProxys) {
				Iterator i = agent.allProxys.iterator();
				while (i.hasNext()) {
					IPEntry ip = (IPEntry) i.next();
					data.add(ip.toTableVector());
				}
			}

			// Replaces the row vector wholesale with a snapshot taken under the list lock, then
			// notifies the listeners.
			dataVector = data;
			super.fireTableDataChanged();
		}

		public boolean isCellEditable(int row, int col) {
			return false;
		}

		/**
		 * Ignores its list argument and always reads agent.allProxys.
		 */
		public void setDataVector(List allProxy, Object[] col) {
			Vector v = new Vector();
			for (int i = 0; i < col.length; i++) {
				v.add(col[i]);
			}
			Vector data = new Vector();
			synchronized (agent.allProxys) {
				Iterator i = agent.allProxys.iterator();
				while (i.hasNext()) {
					IPEntry ip = (IPEntry) i.next();
					data.add(ip.toTableVector());
				}
			}

			setDataVector(data, v);
		}	
	}
	
	/**
	 * A read-only table model whose rows are rebuilt from allJobs on every data-change event.
	 */
	static class JobTableModel extends DefaultTableModel {
		private final JaldeRo agent;

		JobTableModel(JaldeRo agent) {
			this.agent = agent;
		}

		public void fireTableDataChanged() {
			Vector data = new Vector();
			synchronized(agent.allJobs) {
				Iterator i = agent.allJobs.iterator();
				while(i.hasNext()){
					ConnectJob job = (ConnectJob)i.next();
					data.add(job.toTableVector());
				}
			}
			dataVector = data;
			super.fireTableDataChanged();
		}
		
		public boolean isCellEditable(int row, int col){
			return false;			
		}
		
		/**
		 * Unlike the proxy model, this uses the list it is given, locking on that list while it
		 * copies the rows.
		 */
		public void setDataVector(List allJobs, Object[] col) {
			Vector v = new Vector();
			for (int i = 0; i < col.length; i++) {
				v.add(col[i]);
			}
			Vector data = new Vector();
			synchronized (allJobs) {
				Iterator i = allJobs.iterator();
				while (i.hasNext()) {
					ConnectJob job = (ConnectJob) i.next();
					data.add(job.toTableVector());
				}
			}
			setDataVector(data, v);
		}
	}

	/**
	 * Every 30 seconds, retries the jobs that are not passing.
	 */
	static class RefreshThread extends Thread {
		private final JaldeRo agent;
		int time;

		RefreshThread(JaldeRo agent) {
			this.agent = agent;
			time = 30 * 1000;
		}

		public void run() {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					// The loop sleeps before the first retry, and an interrupt during the sleep
					// ends it through the catch below.
					Thread.sleep(time);

					// The failing jobs are collected under the lock, but refresh runs outside it,
					// so allJobs is not locked during checkJobs' long wait.
					ArrayList nJobs = new ArrayList();
					
					synchronized (agent.allJobs) {
						Iterator i = agent.allJobs.iterator();
						while (i.hasNext()) {
							ConnectJob job = (ConnectJob) i.next();
							if (!job.pass) {
								nJobs.add(job);
							}
						}
					}

					agent.refresh(nJobs);
				}
			}
			catch (InterruptedException e) {}
			System.out.println("Refresh offline agent thread stop");
		}
	}
}
