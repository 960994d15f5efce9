/*
 * Runs a notification server as its own thread, started by main through the constructor. The
 * thread first checks redundant.ini for a redundancy partner, then either starts at once or waits
 * for a start command. Startup loads the configuration, starts the enabled notification services
 * by reflection, loads plugins and opens one connection job per configured agent. Device events
 * come back through update() and fan out to the services, the configuration updater and the plugin
 * programs. A polling loop in run() then acts on the status command set through setNpcStatusCmd; a
 * null cfgHandler() marks the server as stopped.
 */
package com.quadefen.Jnpc;

import Redundancy.Redundancy_2;
import Redundancy.RedundantException;

import autoraidclass.Device;
import autoraidclass.event.Event;

import com.quadefen.Jnpc.utl.ConfigHandler;
import com.quadefen.Jnpc.utl.JnpcLog;
import com.quadefen.Jnpc.utl.ServiceBase;

import com.gc.systray.SystemTrayIconManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import jaldero.ConfigFrame;
import jaldero.ConnectJob;
import jaldero.DeviceHandler;
import jaldero.JaldeRo;
import jaldero.LogFrame;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import tool.PrintfFormat;

/**
 * One instance drives the whole server; its static fields (configuration handler, service map,
 * log) are shared with the services and helpers it starts.
 */
public class NpcMain extends Thread {
	// Definition of common constants

	public static String JNPC_VERSION = "1.0.5.4";

	/**
	 * Filled from the "os.name" system property by the constructor; checkAndFixFaxDevice uses it
	 * to pick the fax device name.
	 */
	public static String OS_STRING = "";

	public static boolean WIN_PLATFORM = false;

	/**
	 * Port given to every connection job that agentUpdateProc adds at run time.
	 */
	public static int AGENT_PORT = 58632;

	/**
	 * When true, writeLog also prints every line to standard output, whether or not the file log
	 * is running.
	 */
	static boolean m_bConsoleLog = true;

	// / Controller connecting through agent timeout, in seconds
	static int AGENT_CONNECT_TIMEOUT = 5;
	// / Redundancy checking period, in milliseconds
	static int REDUNDANCY_CHECK_PERIOD = 2000;

	/**
	 * Packet size handed to Redundancy_2: the data section plus the header offset plus four more
	 * bytes.
	 */
	static int REDUNDANCY_PACK_SIZE = JnpcRedundancy.DATA_SECTION_SIZE + JnpcRedundancy.HEADER_OFFSET + 4;

	/**
	 * Values of m_nNpcStatusCmd that the run() loop acts on: -1 idle, 0 stop, 1 start, 2 stop and
	 * retry.
	 */
	static int DO_NOTHING_STATUS = -1;

	static int DO_STOP_STATUS = 0;

	static int DO_START_STATUS = 1;

	static int DO_RETRY_STATUS = 2;

	// Unique notification service names of system
	public static String[] SERVICE_NAME = { "SNMP", "EMAIL", "BROADCAST", "FAX", "PAGER", "ICQ", "MSN", "SMS",
			"AUTODISCOVERY" };

	/**
	 * Parallel to SERVICE_NAME and SERVICE_CLASS; the three arrays share each index.
	 */
	static String[] SERVICE_DESC = { "SNMP trap", "Email", "Broadcast", "Fax", "Pager", "ICQ", "MSN", "SMS",
			"Auto Discovery" };

	// Running services by name
	public static HashMap m_serviceMap = new HashMap();

	/**
	 * Holds the single instance that main creates.
	 */
	static NpcMain npcMain;

	/**
	 * Class loaded by runService for the service at the same index of SERVICE_NAME; each class
	 * needs a public constructor taking (NpcMain, Integer, String).
	 */
	String[] SERVICE_CLASS = { "com.quadefen.Jnpc.utl.SnmpTrap", "com.quadefen.Jnpc.utl.Email",
			"com.quadefen.Jnpc.utl.Broadcast", "com.quadefen.Jnpc.utl.Fax", "com.quadefen.Jnpc.utl.Pager",
			"com.quadefen.Jnpc.utl.Icq2k", "com.quadefen.Jnpc.utl.Msn", "com.quadefen.Jnpc.utl.Sms",
			"com.quadefen.Jnpc.utl.AutoDiscovery" };

	/**
	 * Set by startNPC from the local host address and returned by getLocalIP.
	 */
	String m_localIp;

	/**
	 * Set by detectRedundancy from the ENABLE value in redundant.ini.
	 */
	boolean m_bRedundantEnable = false;

	/**
	 * Taken from RESTART_MODE in redundant.ini and returned by getRestartNpcMode; false when that
	 * value cannot be parsed.
	 */
	boolean m_bRedundantMode = false;

	/**
	 * Volatile because run() polls it while other threads write it through setNpcStatusCmd.
	 */
	volatile int m_nNpcStatusCmd = DO_NOTHING_STATUS;

	// Configuration update processor
	ConfigUpdate m_dynCfg = null;

	/**
	 * Null while the server is stopped: stopNPC clears it and startNPC builds a new one, so the
	 * run() loop uses it as its running flag.
	 */
	static ConfigHandler m_cfgHandler = null;

	// The phy core of 2 RootAgent
	public Redundancy_2 m_redundant = null;

	// Agent connector
	public JaldeRo m_jaldeRo = new JaldeRo(this);

	// The plugin name and using executed file name, message description
	HashMap m_pluginMap = new HashMap();

	/**
	 * Each label maps to a HashMap with "program", "desc" and one entry per receiver, keyed by its
	 * plugin_<label>_recv<n> config key.
	 */
	String m_strEvtFile = "evtmsg.conf";

	// The setting IP and port values of agent array
	public ArrayList m_agentIp = new ArrayList();

	/**
	 * Parallel to m_agentIp: element i is the Integer port of agent i, both filled by getNpcData.
	 */
	public ArrayList m_agentPort = new ArrayList();

	// The secondary redundant RootAgent IP array
	public ArrayList m_redundantList = new ArrayList();

	// Redundancy triger be the slave unit ( the externally not-trigger )
	public boolean m_bRedundantBackupUnit = false;

	/**
	 * Bit mask of services to run on a backup unit: service index i uses bit i+2, so SNMP (index
	 * 0) is 4 and AUTODISCOVERY (index 8) is 1024.
	 */
	public int m_redCurStatus = 0;

	/**
	 * Null when the file log is off; writeLog then writes to the console only.
	 */
	static JnpcLog m_log = null;

	PrintStream systemLog;

	/**
	 * Records the platform and then starts this thread at once, so run() begins before the
	 * constructor returns.
	 */
	public NpcMain() {
		OS_STRING = System.getProperty("os.name");
		if (OS_STRING.startsWith("Windows")) {
			WIN_PLATFORM = true;
		}

		start();
	}

	/**
	 * The service is the key text before the first underscore, so "EMAIL_SERVER" goes to the EMAIL
	 * service; a key with no underscore makes substring throw. LOG keys and services that are not
	 * running give 0.
	 */
	public int ConfigCheck(String key, String value, String oldValue) {
		int result = 0;
		String strService = key.substring(0, key.indexOf("_"));

		if (strService.compareTo("LOG") != 0) {
			ServiceBase service = (ServiceBase) m_serviceMap.get(strService);
			if (service != null) {
				result = service.configCheck(key, value, oldValue);
			}
		}

		return result;
	}

	/**
	 * The two password keys are passed to the configuration updater and then still go through the
	 * service routing below.
	 */
	public int ConfigUpdate(String key, String value, String oldValue) {
		int result = 0;
		String strService = key.substring(0, key.indexOf("_"));

		if (key.compareTo("AGENT_ADMIN_PASSWORD") == 0) {
			m_dynCfg.setAdminPassword(value);
		} else if (key.compareTo("AGENT_GUEST_PASSWORD") == 0) {
			m_dynCfg.setGuestPassword(value);
		}

		// Keys such as "AGENT_ADDR3" reconnect agents and skip the service routing.
		if (key.startsWith("AGENT_ADDR")) {
			return agentUpdateProc(key, value, oldValue);
		}

		if (strService.compareTo("LOG") != 0) {
			ServiceBase service = (ServiceBase) m_serviceMap.get(strService);
			// The <SERVICE>_ENABLED key is not forwarded; only the service's other settings reach
			// updateNotify.
			if (key.compareTo(strService + "_ENABLED") != 0 && service != null) {
				result = service.updateNotify(key, value, oldValue);
			}
		} else if (key.compareTo("LOG_ENABLED") != 0) {
			// A new send period needs a new log object, so a running log is closed first and a
			// fresh one is built; a failed start leaves the log off.
			if (key.compareTo("LOG_SEND_PERIOD") == 0) {
				// Restart the log with the new period
				if (m_cfgHandler.IsEnabled(ConfigHandler.LOG)) {
					destroyJnpcLog();
				}
				createJnpcLog();
			} else if (m_log != null) {
				m_log.variableUpdateProc(key, value);
			}
		}

		return result;
	}

	/**
	 * Returns 50000 when the label already exists and changes nothing; otherwise it adds the
	 * plugin to the map, writes its desc, label and program keys and saves the configuration to
	 * ./config.
	 */
	public int addPlugin(String label, String desc, String program) {
		if (m_pluginMap.get(label) != null) {
			return 50000;
		}

		addPluginInfo2Map(label, desc, program);

		String key = "plugin_" + label + "_desc";
		setCfgVariable(key, desc);
		System.out.println("Create plugin variable: " + key + ", value: " + desc);

		key = "plugin_" + label + "_label";
		setCfgVariable(key, label);
		System.out.println("Create plugin variable: " + key + ", value: " + label);

		key = "plugin_" + label + "_program";
		setCfgVariable(key, program);
		System.out.println("Create plugin variable: " + key + ", value: " + program);

		saveCfg2BinFile();
		return 0;
	}

	/**
	 * Replaces any existing entry for the label, together with its receivers.
	 */
	public void addPluginInfo2Map(String label, String desc, String program) {
		HashMap map = new HashMap();
		map.put("program", program);
		map.put("desc", desc);
		m_pluginMap.put(label, map);
	}

	/**
	 * Unknown labels are ignored. The receiver is stored both in the configuration and in the
	 * plugin's map under the same key, then saved.
	 */
	public void addPluginRecv(String label, String recvData) {
		HashMap map = (HashMap) m_pluginMap.get(label);

		if (null != map) {
			Random rand = new Random();
			String key;

			// Pick a receiver key that is not used yet
			do {
				// nextInt can be negative, so a key may read "plugin_x_recv-42"; the loop retries
				// until the configuration has no such key.
				int rndInt = rand.nextInt();
				key = "plugin_" + label + "_recv" + rndInt;
			} while (cfgHandler().getProperty(key) != null);

			setCfgVariable(key, recvData);
			System.out.println("Create plugin variable: " + key + ", value: " + recvData);
			map.put(key, recvData);

			saveCfg2BinFile();
		}
	}

	/**
	 * Rejects a suffix that is not a number or is negative with -1. An unchanged address returns
	 * 0. Otherwise the job for the old address is dropped, and a job for a non-empty new address
	 * is added; an empty value only disconnects.
	 */
	private int agentUpdateProc(String key, String value, String oldValue) {
		try {
			int index = Integer.parseInt(key.substring("AGENT_ADDR".length()));
			if (index < 0) {
				writeLog("Agent number error, configuration update abort");
				return -1;
			}
		} catch (NumberFormatException e) {
			writeLog("Agent number error, configuration update abort");
			return -1;
		}

		ConnectJob job = null;

		if (oldValue != null) {
			if (value.compareTo(oldValue) == 0) {
				return 0;
			}

			// Drop the job connected to the old agent address
			synchronized (m_jaldeRo.allJobs) {
				Iterator itr = m_jaldeRo.allJobs.iterator();
				while (itr.hasNext()) {
					job = (ConnectJob) itr.next();
					if (job.ip.compareTo(oldValue) == 0) {
						m_jaldeRo.removeJob(job);
						break;
					}
				}
			}

			// Reloads the agent IP and port lists so they match the changed configuration.
			m_cfgHandler.getNpcData(m_agentIp, m_agentPort);
		}

		if (value.length() != 0) {
			m_cfgHandler.getNpcData(m_agentIp, m_agentPort);

			if ((job = m_jaldeRo.addJob(value, AGENT_PORT)) != null) {
				// addJob returns null when it makes no job, in which case no refresh thread
				// starts.
				new RefreshJobThread(this, job).start();
			}
		}

		return 0;
	}

	/**
	 * The LOG flag is cleared first and set again only after initialize succeeds, so a failed
	 * start leaves the flag false and m_log null.
	 */
	void createJnpcLog() {
		ConfigHandler.setEnabled(ConfigHandler.LOG, false);
		m_log = new JnpcLog(this, "jnpclog.txt");

		if (m_log.initialize()) {
			m_log.start();
			ConfigHandler.setEnabled(ConfigHandler.LOG, true);
			System.out.println("Jnpc Log start, duration is " + m_log.getSendTime() + " hour(s)");
		} else {
			System.out.println("Jnpc Log start failed");
			m_log = null;
		}
	}

	/**
	 * Needs a running log: m_log must not be null.
	 */
	void destroyJnpcLog() {
		System.out.println("Jnpc Log is terminated");
		m_log.closeJnpcLog();
		m_log = null;
		ConfigHandler.setEnabled(ConfigHandler.LOG, false);
	}

	/**
	 * Returns 0 when the redundancy system runs; 1 when no partner IP is listed; -2 when it is
	 * disabled or ENABLE is not a number; -4 for a bad partner IP; -5 when redundant.ini cannot be
	 * read; -6 when the port stays busy; -1 on a RedundantException.
	 */
	int detectRedundancy() {
		int port = 58635;
		int timeoutTimes = 1;
		int syncCfg = 300;
		Properties redundantIni = new Properties();

		try {
			String strIp = "";
			redundantIni.load(new FileInputStream("redundant.ini"));
			m_redundantList.clear();

			try {
				m_bRedundantEnable = (Integer.parseInt(redundantIni.getProperty("ENABLE", "0")) != 0);
				if (!m_bRedundantEnable) {
					writeLog("Redudancy system config set disable, redundant system not launch");

					return -2;
				}
			} catch (NumberFormatException e) {
				writeLog("Redudancy system config ENABLE value is invalid, redundant system not launch");
				return -2;
			}

			try {
				m_bRedundantMode = (Integer.parseInt(redundantIni.getProperty("RESTART_MODE", "0")) != 0);
			} catch (NumberFormatException e) {
				m_bRedundantMode = false;
				writeLog("Redudancy system invalid RESTART_MODE value, using default");
			}

			// Reads REDUNDANCY1, REDUNDANCY2 and so on until the first missing number, so a gap
			// ends the list.
			for (int i = 0;; i++) {
				strIp = redundantIni.getProperty("REDUNDANCY" + (i + 1));
				InetAddress.getByName(strIp);

				if (strIp == null) {
					// No redundant IP configured
					if (m_redundantList.size() == 0) {
						return 1;
					}

					// A bad number here jumps to the outer catch, which only logs, so settings
					// parsed before it keep their values and the rest keep their defaults.
					port = Integer.parseInt(redundantIni.getProperty("REDUNDANCY_PORT", "58635"));
					timeoutTimes = Integer.parseInt(redundantIni.getProperty("REDUNDANCY_CONN_TIMEOUT_TIMES", "1"));
					syncCfg = Integer.parseInt(redundantIni.getProperty("REDUNDANCY_CFG_SYNC_SEC", "300"));
					break;
				}

				m_redundantList.add(strIp);
			}
		} catch (NumberFormatException e) {
			writeLog("Redundancy: Invalid format of redandancy value, using default");
		} catch (UnknownHostException e) {
			writeLog("Redudancy IP is invalid, redundant system not launch");
			return -4;
		} catch (IOException e) {
			writeLog("Redudancy: An error occurred when reading from the redundant.ini, system not start");
			return -5;
		}

		boolean binded = true;

		// Up to six tries with a five-second wait after each failure, about thirty seconds in all;
		// a successful bind and close shows the port is free.
		for (int i = 0; i < 6; i++) {// timeout
			ServerSocket test = null;
			try {
				test = new ServerSocket(port);
				test.close();

				binded = false;

				break;
			} catch (IOException e) {
			}

			try {
				System.out.println("Wait for if a exist JNPC is closing...");
				sleep(5000);
			} catch (Exception ex) {
			}
		}

		// The port is still bound, another unit is running
		if (binded) {
			System.out.println("There is a exist JNPC is running!  Redundant system not start");
			return -6;
		}

		try {
			// Built only once; later retries from run() reuse the existing object.
			if (null == m_redundant) {
				System.out.println("New Redundancy obj");
				m_redundant = new Redundancy_2(port, timeoutTimes, REDUNDANCY_PACK_SIZE, m_redundantList,
						new JnpcRedundancy(this, syncCfg));
			}
		} catch (RedundantException e) {
			System.err.println(e.toString());
			writeLog(e.toString());
			return -1;
		} catch (Exception e) {
		}

		writeLog("Redundant System is working.....");
		return 0;
	}

	/**
	 * Calls dummyEventsNotify on each enabled service except AUTODISCOVERY; an enabled service is
	 * expected to be in m_serviceMap.
	 */
	public synchronized boolean dummyUpdate() {
		getControllers();
		if (NpcMain.cfgHandler().IsEnabled(ConfigHandler.EMAIL)) {
			((ServiceBase) NpcMain.m_serviceMap.get("EMAIL")).dummyEventsNotify();
		}

		if (NpcMain.cfgHandler().IsEnabled(ConfigHandler.SNMP)) {
			((ServiceBase) NpcMain.m_serviceMap.get("SNMP")).dummyEventsNotify();
		}

		if (cfgHandler().IsEnabled(ConfigHandler.MSN)) {
			((ServiceBase) NpcMain.m_serviceMap.get("MSN")).dummyEventsNotify();
		}

		if (cfgHandler().IsEnabled(ConfigHandler.ICQ)) {
			((ServiceBase) NpcMain.m_serviceMap.get("ICQ")).dummyEventsNotify();
		}

		if (cfgHandler().IsEnabled(ConfigHandler.BROADCAST)) {
			((ServiceBase) NpcMain.m_serviceMap.get("BROADCAST")).dummyEventsNotify();
		}

		if (cfgHandler().IsEnabled(ConfigHandler.FAX)) {
			((ServiceBase) NpcMain.m_serviceMap.get("FAX")).dummyEventsNotify();
		}

		if (cfgHandler().IsEnabled(ConfigHandler.PAGER)) {
			((ServiceBase) NpcMain.m_serviceMap.get("PAGER")).dummyEventsNotify();
		}

		if (cfgHandler().IsEnabled(ConfigHandler.SMS)) {
			((ServiceBase) NpcMain.m_serviceMap.get("SMS")).dummyEventsNotify();
		}

		return true;
	}

	/**
	 * Gives "YYYY/MM/DD AM|PM hh:mm:ss" with two-digit fields; Calendar.HOUR counts 0 to 11, so
	 * half past twelve at noon prints as "PM 00:30:00".
	 */
	public static String generateDateTimeString() {
		Calendar calendar = new GregorianCalendar();
		PrintfFormat p = new PrintfFormat("%02d");

		String month = p.sprintf(calendar.get(Calendar.MONTH) + 1);
		String date = p.sprintf(calendar.get(Calendar.DAY_OF_MONTH));
		String hour = p.sprintf(calendar.get(Calendar.HOUR));
		String am_pm = (calendar.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM";
		String min = p.sprintf(calendar.get(Calendar.MINUTE));
		String sec = p.sprintf(calendar.get(Calendar.SECOND));

		String str = "" + calendar.get(Calendar.YEAR) + "/" + month + "/" + date;
		str = str + " " + am_pm + " " + hour + ":" + min + ":" + sec;
		return str;
	}

	/**
	 * Takes a snapshot of the device handler threads and collects each non-null device. The array
	 * is sized from activeCount, so unfilled slots stay null and fail the instanceof check.
	 */
	public ArrayList getControllers() {
		ArrayList result = new ArrayList();

		Thread[] deviceThrdArray = new Thread[m_jaldeRo.deviceThreads.activeCount()];
		m_jaldeRo.deviceThreads.enumerate(deviceThrdArray);

		if (null == deviceThrdArray) {
			return result;
		}

		for (int i = 0; i < deviceThrdArray.length; i++) {
			if (deviceThrdArray[i] instanceof DeviceHandler) {
				if (((DeviceHandler) deviceThrdArray[i]).device != null) {
					result.add(((DeviceHandler) deviceThrdArray[i]).device);
				}
			}
		}

		return result;
	}

	public ConfigUpdate getDynCfgObj() {
		return m_dynCfg;
	}

	public String getLocalIP() {
		return m_localIp;
	}

	/**
	 * Appends to the caller's three lists in the same order, so index i of each describes one
	 * plugin; the lists are not cleared first.
	 */
	public void getPluginInformation(ArrayList labelList, ArrayList descList, ArrayList programList) {
		Iterator<String> itr = m_pluginMap.keySet().iterator();

		while (itr.hasNext()) {
			String label = itr.next();
			HashMap map = (HashMap) m_pluginMap.get(label);

			labelList.add(label);
			descList.add(map.get("desc"));
			programList.add(map.get("program"));
		}
	}

	/**
	 * Returns null for an unknown label; otherwise every map value except program and desc,
	 * meaning the receivers.
	 */
	public ArrayList getPluginReceivers(String label) {
		HashMap map = (HashMap) m_pluginMap.get(label);

		if (null == map) {
			return null;
		}

		ArrayList recvs = new ArrayList();

		Iterator itr = map.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			String value = (String) map.get(key);

			if (key.equals("program") || key.equals("desc")) {
				continue;
			}

			recvs.add(value);
		}

		return recvs;
	}

	public boolean getRestartNpcMode() {
		return m_bRedundantMode;
	}

	/**
	 * Order matters: the configuration updater must start before anything else, plugins and the
	 * log come next, then services, then agent jobs and the refresh thread. Returns false only
	 * when the configuration updater fails to initialize.
	 */
	private boolean initialize() {
		m_dynCfg = new ConfigUpdate(this);
		if (!m_dynCfg.initialize()) {
			return false;
		}

		m_dynCfg.start();

		File pluginFolder = new File("." + File.separator + "plugin");
		if (!pluginFolder.exists()) {
			pluginFolder.mkdir();
		}

		queryPluginAndReceivers();

		// Start the Jnpc log if it is enabled
		if (cfgHandler().IsEnabled(ConfigHandler.LOG)) {
			createJnpcLog();
		}

		// A primary unit starts the services enabled in the configuration and, with redundancy on,
		// resets the saved status mask to 0.
		if (!m_bRedundantBackupUnit) {
			if (m_bRedundantEnable) {
				m_redCurStatus = 0;
				saveKeyValueAndSaveCfg2BinFile("REDUNDANCY_MOD_CURRENT_STATUS", "0");
			}

			for (int i = 0; i < SERVICE_NAME.length; i++) {
				if (cfgHandler().IsEnabled(SERVICE_NAME[i])) {
					runService(i);
				}
			}
		} else {
			for (int i = 0; i < SERVICE_NAME.length; i++) {
				// A backup unit starts the services whose bit is set in m_redCurStatus, then
				// clears the backup flag so a later restart follows the configuration.
				int flag = 0x1 << (i + 2);
				if ((m_redCurStatus & flag) == flag) {
					runService(i);
				}
			}

			m_bRedundantBackupUnit = false;
		}

		cfgHandler().getNpcData(m_agentIp, m_agentPort);
		for (int i = 0; i < m_agentIp.size(); i++) {
			// m_agentIp and m_agentPort share indexes, and the ports are stored as Integer
			// objects.
			m_jaldeRo.addJob((String) m_agentIp.get(i), ((Integer) m_agentPort.get(i)).intValue());
		}

		m_jaldeRo.initLogList(m_agentIp);

		new RefreshAllThread(this).start();

		return true;
	}

	public boolean isAllAgentDied() {
		return (m_jaldeRo.deviceThreads.activeCount() == 0) ? true : false;
	}

	/**
	 * Accepts only bytes from 48 to 57, the ASCII digits; an empty string returns true.
	 */
	public static boolean isNumberic(String str) {
		byte[] chars = str.getBytes();

		for (int i = 0; i < chars.length; i++) {
			if (chars[i] < 48 || chars[i] > 57)
				return false;
		}
		return true;
	}

	public void killAllControllers() {
		m_jaldeRo.close();
	}

	public static void main(String[] args) {
		npcMain = new NpcMain();
	}

	/**
	 * For each plugin whose program exists under ./plugin, one PluginThread starts per event per
	 * receiver: two events and three receivers give six processes. A plugin with no receivers
	 * launches nothing.
	 */
	void pluginEventNotify(Device device, ArrayList events) {
		String label;
		Iterator itr = m_pluginMap.keySet().iterator();

		while (itr.hasNext()) {
			label = (String) itr.next();

			HashMap data = (HashMap) m_pluginMap.get(label);
			String program = (String) data.get("program");

			String exeDir = "." + File.separatorChar + "plugin" + File.separatorChar;

			File workDir = new File(exeDir);
			File execFile = new File(exeDir + program);
			if (!execFile.exists()) {
				continue;
			}

			String ctrlName = device.getControllerName();
			String modelName = device.getModelName();

			if (null == modelName || modelName.length() == 0) {
				modelName = "N/A";
			}

			if (null == ctrlName || ctrlName.length() == 0) {
				ctrlName = "N/A";
			}

			// Builds "<path> uid=.. model=.. ip=.. ctrlName=..", and the loop below adds severity,
			// the quoted event text and the quoted receiver.
			String cmdLine = execFile.getAbsolutePath()
					+ " uid=" + device.uid + " model=" + modelName + " ip=" + device.getAgent().ip + " ctrlName="
					+ ctrlName;

			// event
			for (int i = 0; i < events.size(); i++) {
				Event evt = (Event) events.get(i);
				String evtLine = cmdLine + " severity=" + evt.evtTime.severity + " evtStr=\"" + evt.evtString + "\"";

				// receivers
				Iterator its = data.keySet().iterator();

				while (its.hasNext()) {
					String key = (String) its.next();
					String value = (String) data.get(key);

					if (key.equals("program") || key.equals("desc")) {
						continue;
					}

					ArrayList args = new ArrayList();
					args.add(workDir);
					args.add(evtLine + " recv=\"" + value + "\"");

					new PluginThread(this, args).start();
				}
			}
		}
	}

	/**
	 * Two passes over the configuration: each plugin_*_label key names a plugin and supplies its
	 * desc and program keys, skipping empty labels or programs; then each loaded plugin collects
	 * its non-empty plugin_<label>_recv* receivers.
	 */
	void queryPluginAndReceivers() {
		Enumeration e = NpcMain.cfgHandler().keys();

		while (e.hasMoreElements()) {
			String cmpKey = (String) e.nextElement();

			if (cmpKey.startsWith("plugin_") == false || cmpKey.endsWith("_label") == false) {
				continue;
			}

			String label = NpcMain.cfgHandler().getProperty(cmpKey);

			String desc = NpcMain.cfgHandler().getProperty("plugin_" + label + "_desc");
			String program = NpcMain.cfgHandler().getProperty("plugin_" + label + "_program");

			if (label.length() == 0 || program.length() == 0) {
				continue;
			}

			addPluginInfo2Map(label, desc, program);

			System.out.println("Plugin label " + label + ",description " + desc + ", using application " + program
					+ " is loaded...");
		}

		Iterator it = m_pluginMap.keySet().iterator();

		while (it.hasNext()) {
			String cmpKey = (String) it.next();

			HashMap pluginMap = (HashMap) m_pluginMap.get(cmpKey);

			Enumeration e1 = NpcMain.cfgHandler().keys();

			while (e1.hasMoreElements()) {
				String key = (String) e1.nextElement();

				// The key format: plugin_<label>_recv<n>, where "label" is the
				// plugin name and the value is the receiver.
				if (key.startsWith("plugin_" + cmpKey + "_recv") == false) {
					continue;
				}

				String receiver = NpcMain.cfgHandler().getProperty(key);
				if (receiver.length() == 0) {
					continue;
				}

				pluginMap.put(key, NpcMain.cfgHandler().getProperty(key));
				continue;
			}
		}
	}

	public Redundancy_2 redundancyObj() {
		return m_redundant;
	}

	public void removeCfgVariable(String key) {
		m_cfgHandler.remove(key);
	}

	/**
	 * Removes the map entry, the three description keys and every receiver key of the label, then
	 * saves the configuration.
	 */
	public void removePlugin(String label) {
		m_pluginMap.remove(label);

		String key = "plugin_" + label + "_desc";
		removeCfgVariable(key);
		System.out.println("Delete plugin variable: " + key);

		key = "plugin_" + label + "_label";
		removeCfgVariable(key);
		System.out.println("Delete plugin variable: " + key);

		key = "plugin_" + label + "_program";
		removeCfgVariable(key);
		System.out.println("Delete plugin variable: " + key);

		Enumeration e = cfgHandler().keys();
		while (e.hasMoreElements()) {
			String cmpKey = (String) e.nextElement();

			if (cmpKey.startsWith("plugin_" + label + "_recv")) {
				System.out.println("Delete plugin variable: " + cmpKey + ", value: " + cfgHandler().get(cmpKey));
				cfgHandler().remove(cmpKey);
			}
		}

		saveCfg2BinFile();
	}

	/**
	 * Removes the first map entry whose value equals recvData, then the first matching receiver
	 * key in the configuration. The file is saved only when a key was removed; the config step
	 * runs even for an unknown label.
	 */
	public void removePluginRecv(String label, String recvData) {
		HashMap map = (HashMap) m_pluginMap.get(label);

		if (null != map) {
			String key, value;

			Iterator itr = map.keySet().iterator();
			while (itr.hasNext()) {
				key = (String) itr.next();
				value = (String) map.get(key);

				if (value.equals(recvData)) {
					map.remove(key);
					break;
				}
			}
		}

		Enumeration e = cfgHandler().keys();
		while (e.hasMoreElements()) {
			String cmpKey = (String) e.nextElement();

			if (cmpKey.startsWith("plugin_" + label + "_recv")) {
				String value = cfgHandler().getProperty(cmpKey);

				if (value.equals(recvData)) {
					cfgHandler().remove(cmpKey);
					System.out.println("Delete plugin variable: " + cmpKey + ", value: " + recvData);
					saveCfg2BinFile();
					return;
				}
			}
		}
	}

	public static Object removeService(String serviceName) {
		return m_serviceMap.remove(serviceName);
	}

	/**
	 * Any non-zero redundancy result starts the server at once; with 0 the thread waits for
	 * another caller to set DO_START_STATUS.
	 */
	public void run() {

		// Without a working redundant system, start at once
		int result = detectRedundancy();
		if (result != 0) {
			setNpcStatusCmd(DO_START_STATUS);
		}

		while (m_nNpcStatusCmd != DO_START_STATUS) {
			try {
				sleep(100);
			} catch (Exception ex) {
			}
		}

		startNPC();
		startSystemTray();

		// Polls every 100 ms and swallows every exception, so the loop keeps running. A stopped
		// server keeps getting stopAllService calls on each pass, which return at once when no
		// service is left.
		while (true) {
			try {
				if (m_nNpcStatusCmd == DO_START_STATUS) {
					if (null == cfgHandler()) {
						startNPC();
					}
				} else if (m_nNpcStatusCmd == DO_STOP_STATUS) {
					if (null != cfgHandler()) {
						stopNPC();
					} else {
						stopAllService();
					}
				} else if (m_nNpcStatusCmd == DO_NOTHING_STATUS) {
					// Do Nothing
				} else if (m_nNpcStatusCmd == DO_RETRY_STATUS) {
					// Retry stops everything, waits in 300 ms steps until at least one device
					// thread is active, checks redundancy again and then asks for a restart.
					if (null != cfgHandler()) {
						stopNPC();
					} else {
						stopAllService();
					}

					// waiting for agent connected
					while (m_jaldeRo.deviceThreads.activeCount() == 0) {
						sleep(300);
					}

					result = detectRedundancy();

					setNpcStatusCmd(DO_START_STATUS);
				} else {
					System.err.println("NPC main thread: Unknown NPC status " + m_nNpcStatusCmd + " received!");
					setNpcStatusCmd(DO_NOTHING_STATUS);
				}

				sleep(100);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Any loading failure is logged or printed and leaves that service not started. A built
	 * service is passed to ServiceInitThread with its name.
	 */
	void runService(int index) {
		try {
			// Get the class of services to be loaded
			Class serviceClass = Class.forName(SERVICE_CLASS[index]);

			// Resource loaded by reflection
			Class[] classes = new Class[3];
			classes[0] = NpcMain.class;
			classes[1] = Integer.class;
			classes[2] = String.class;

			// Constructor loaded by methods
			Constructor aConstructor = serviceClass.getConstructor(classes);

			// Resources invoked by reflection
			Object[] params = new Object[3];
			params[0] = this;
			// The Integer argument is index+2, the same bit number that marks this service in
			// m_redCurStatus.
			params[1] = new Integer(index + 2);
			params[2] = SERVICE_NAME[index];

			// Run service
			ServiceBase service = (ServiceBase) aConstructor.newInstance(params);

			ArrayList args = new ArrayList();
			args.add(SERVICE_NAME[index]);
			args.add(service);

			new ServiceInitThread(this, args).start();

		} catch (ClassNotFoundException e) {
			writeLog("Loading service " + SERVICE_NAME[index] + " class " + SERVICE_CLASS[index]
					+ " failed, server shutdown");
		} catch (NoSuchMethodException e) {
			writeLog("Service class loading: A matching method is not found.");
		} catch (SecurityException e) {
			writeLog("Service class loading: Access to the information is denied.");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes the whole configuration to ./config; every change to plugins or settings ends by
	 * calling this.
	 */
	public void saveCfg2BinFile() {
		cfgHandler().write2BinFile("./config");
	}

	public void saveKeyValueAndSaveCfg2BinFile(String strCfgKey, String strCfgValue) {
		setCfgVariable(strCfgKey, strCfgValue);
		System.out.println("Add/Set variable: " + strCfgKey + ", value: " + strCfgValue);
		saveCfg2BinFile();
	}

	public void setCfgVariable(String key, String value) {
		cfgHandler().setProperty(key, value);
	}

	public synchronized void setNpcStatusCmd(int status) {
		m_nNpcStatusCmd = status;
	}

	/**
	 * Returns true on every path. No work is done when the configured state already matches. Going
	 * online starts a service only if none is in the map; going offline calls cleanup on a running
	 * one.
	 */
	public boolean setServiceStatus(String strService, boolean online) {
		if (cfgHandler().IsEnabled(strService) == online) {
			return true;
		}

		if (strService.compareTo("LOG") == 0) {
			if (online) {
				createJnpcLog();
			} else {
				destroyJnpcLog();
			}
			return true;
		}

		Object object = m_serviceMap.get(strService);

		if (online) {
			if (object == null) {
				for (int i = 0; i < SERVICE_NAME.length; i++) {
					if (SERVICE_NAME[i].compareTo(strService) == 0) {
						runService(i);

						return true;
					}
				}
			}

			return true;
		} else {
			if (object != null) {
				((ServiceBase) object).cleanup();
			}
		}

		return true;
	}

	/**
	 * A missing host address logs and returns before any configuration loads, so the main loop,
	 * seeing no handler, tries again on its next pass. A failed config load is only logged; a
	 * failed initialize ends the process with exit code -1.
	 */
	private void startNPC() {
		System.out.println("Jnpc Server version " + JNPC_VERSION);

		File file = new File("./.2");
		if (file.exists()) {
			file.delete();
		}
		try {
			m_localIp = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			writeLog("No IP address for the host could be found!" + "\nProgram terminate.");
			return;
		}

		boolean result;

		// Load system configuration
		m_cfgHandler = new ConfigHandler(this);

		result = cfgHandler().LoadConfig();

		if (!result) {
			writeLog("Load RootAgent config failed!");
		} else {
			System.out.println("Load RootAgent config successul!");
		}

		// Needs the new handler, since it reads and may rewrite FAX_DEVICE.
		checkAndFixFaxDevice();

		if (m_bRedundantEnable) {
			String strCurStatus = cfgHandler().getProperty("REDUNDANCY_MOD_CURRENT_STATUS");

			// An empty saved status means no backup services; an unparsable one is printed and
			// leaves the mask unchanged.
			if (strCurStatus.length() == 0) {
				m_redCurStatus = 0;
			} else {
				try {
					m_redCurStatus = Integer.parseInt(strCurStatus);
					System.err.println("Current modlue status: " + m_redCurStatus);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		try {
			if (initialize()) {
				return;
			}

			writeLog("RootAgent initialize failed, program terminate");
			System.exit(-1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Without native tray support or icon.ico the server runs with no tray icon. The listener
	 * selects by menu text, and any item other than the first two opens the log table.
	 */
	void startSystemTray() {
		int image;
		if (!SystemTrayIconManager.initializeSystemDependent() || (image = SystemTrayIconManager.loadImage("icon.ico")) == -1) {
			writeLog("No system tray or no icon.ico, the server goes on without a tray icon");
			return;
		}
		final String[] items = { "Service Status", "Proxy Agent Configuration", "Proxy Agent Log Table" };
		ActionListener open = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getActionCommand().equals(items[0])) {
					new DialogStatus(NpcMain.this).setVisible(true);
				} else if (e.getActionCommand().equals(items[1])) {
					new ConfigFrame(m_jaldeRo);
				} else {
					new LogFrame(m_jaldeRo);
				}
			}
		};
		JPopupMenu menu = new JPopupMenu();
		for (int i = 0; i < items.length; i++) {
			menu.add(new JMenuItem(items[i])).addActionListener(open);
		}
		SystemTrayIconManager mgr = new SystemTrayIconManager(image, "Jnpc Server " + JNPC_VERSION);
		mgr.setRightClickView(menu);
		mgr.setVisible(true);
	}

	/**
	 * Cleanup runs on each service from a copy of the values, and the map is emptied afterwards.
	 */
	private void stopAllService() {
		if (0 == m_serviceMap.values().size()) {
			return;
		}

		// This manner can prevent the served object has been invoked another
		// method in its serving prcess.
		ArrayList serviceList = new ArrayList(m_serviceMap.values());

		for (int i = 0; i < serviceList.size(); i++) {
			ServiceBase service = (ServiceBase) serviceList.get(i);
			service.cleanup();
		}

		m_serviceMap.clear();
	}

	/**
	 * After services, the configuration updater and agent threads are closed, the handler is
	 * cleared, which marks the server as stopped for run() and the other callers.
	 */
	private void stopNPC() {
		// / 1. Stop all are service, close to resources
		stopAllService();

		if (null != m_dynCfg) {
			m_dynCfg.cleanup();
			m_dynCfg = null;
		}

		// 2. Stop all agent monitor thread
		m_jaldeRo.close();

		m_cfgHandler = null;
	}

	/**
	 * DO_NOTHING_STATUS is set first so the main loop will not restart the server; the interrupt
	 * then breaks the loop out of its sleep.
	 */
	public void stopRootAgentService() {
		setNpcStatusCmd(DO_NOTHING_STATUS);
		if (null != cfgHandler()) {
			stopNPC();
		} else {
			stopAllService();
		}

		try {
			interrupt();
		} catch (Exception ex) {
		}
	}

	/**
	 * arg must be a List of events; an empty list does nothing. Events are copied once and go to
	 * every enabled messaging service, the configuration updater and the plugins, in that order.
	 */
	public void update(Device device, Object arg) {
		if (((List) arg).size() > 0) {
			ArrayList events = new ArrayList((List) arg);

			if (NpcMain.cfgHandler().IsEnabled(ConfigHandler.EMAIL)) {
				((ServiceBase) m_serviceMap.get("EMAIL")).eventsNotify(device, events);
			}

			if (NpcMain.cfgHandler().IsEnabled(ConfigHandler.SNMP)) {
				((ServiceBase) m_serviceMap.get("SNMP")).eventsNotify(device, events);
			}

			if (NpcMain.cfgHandler().IsEnabled(ConfigHandler.MSN)) {
				((ServiceBase) m_serviceMap.get("MSN")).eventsNotify(device, events);
			}

			if (NpcMain.cfgHandler().IsEnabled(ConfigHandler.ICQ)) {
				((ServiceBase) m_serviceMap.get("ICQ")).eventsNotify(device, events);
			}

			if (NpcMain.cfgHandler().IsEnabled(ConfigHandler.BROADCAST)) {
				((ServiceBase) m_serviceMap.get("BROADCAST")).eventsNotify(device, events);
			}

			if (NpcMain.cfgHandler().IsEnabled(ConfigHandler.FAX)) {
				((ServiceBase) m_serviceMap.get("FAX")).eventsNotify(device, events);
			}

			if (NpcMain.cfgHandler().IsEnabled(ConfigHandler.PAGER)) {
				((ServiceBase) m_serviceMap.get("PAGER")).eventsNotify(device, events);
			}

			if (NpcMain.cfgHandler().IsEnabled(ConfigHandler.SMS)) {
				((ServiceBase) m_serviceMap.get("SMS")).eventsNotify(device, events);
			}

			m_dynCfg.deviceEventUpdate(device.getAgent().ip, device.uid, events);

			pluginEventNotify(device, events);
		}
	}

	/**
	 * An agent IP counts as alive when at least one current controller device reports that agent
	 * IP.
	 */
	public void writeCtlrStatus() {
		try {
			ArrayList ctlrs = getControllers();

			boolean flag = false;

			if (ctlrs.size() == 0) {
				writeLog("No controller is alive.....");
				return;
			}

			for (int i = 0; i < m_agentIp.size(); i++) {
				String ip = (String) m_agentIp.get(i);

				for (int j = 0; j < ctlrs.size(); j++) {
					Device device = (Device) ctlrs.get(j);
					if (device.getAgent().ip.equals(ip)) {
						writeLog("Controller IP " + ip + " is still alive.....");
						flag = true;
						break;
					}
				}

				if (!flag) {
					writeLog("Controller IP " + ip + " is inactive.....");
				}

				flag = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The stack trace goes to an in-memory stream; only the exception message reaches the log.
	 */
	public static void writeLog(Exception e) {
		PrintStream stream = new PrintStream(new ByteArrayOutputStream());
		e.printStackTrace(stream);

		writeLog(e.getMessage());

		stream.close();
	}

	/**
	 * Does nothing when neither the file log nor the console is active; otherwise it adds a
	 * timestamp and writes to each active target.
	 */
	public static void writeLog(String str) {
		if (m_log == null && !m_bConsoleLog) {
			return;
		}

		String strLog = generateDateTimeString();
		strLog = strLog + " " + str;

		if (m_log != null) {
			m_log.write2Log(strLog);
		}

		if (m_bConsoleLog) {
			System.out.println(strLog);
		}
	}

	public static ConfigHandler cfgHandler() {
		return m_cfgHandler;
	}

	/**
	 * On Windows any stored device is cleared; elsewhere the stored value must be port 1 or 2 and
	 * otherwise becomes "1", and a changed value is saved. The returned name is built from that
	 * number, while the configuration keeps the number.
	 */
	public String checkAndFixFaxDevice() {
		String strDevice;
		boolean bSetDevice = false;

		String oldValue = NpcMain.cfgHandler().getProperty("FAX_DEVICE");
		strDevice = oldValue;

		if (OS_STRING.startsWith("Windows")) {
			if (strDevice.length() != 0) {
				strDevice = "";
				bSetDevice = true;
			}
		}

		if (!OS_STRING.startsWith("Windows")) {
			try {
				int COM = Integer.parseInt(strDevice);

				if (COM != 1 && COM != 2) {
					strDevice = "1";
					bSetDevice = true;
				}
			} catch (Exception ex) {
				strDevice = "1";
				bSetDevice = true;
			}
		}

		if (bSetDevice) {
			writeLog("Smart fix Fax device from " + oldValue + " to " + OS_STRING + ": " + strDevice);
			saveKeyValueAndSaveCfg2BinFile("FAX_DEVICE", strDevice);
		}

		if (!OS_STRING.startsWith("Windows")) {
			// The port number becomes a zero-based index: "2" gives index 1, which maps to "ttyb"
			// on Solaris, "ttyS1" on Linux and "tty1" on AIX. Other systems get the number
			// unchanged.
			int COM = Integer.parseInt(strDevice) - 1;

			if (OS_STRING.startsWith("Solaris") || OS_STRING.startsWith("SunOS")) {
				strDevice = "tty" + (char) ('a' + COM);
			} else if (OS_STRING.startsWith("Linux")) {
				if (!strDevice.startsWith("ttyS")) {
					strDevice = "ttyS" + COM;
				}
			} else if (OS_STRING.startsWith("AIX")) {
				if (!strDevice.startsWith("tty")) {
					strDevice = "tty" + COM;
				}
			}
		}

		return strDevice;
	}

}
