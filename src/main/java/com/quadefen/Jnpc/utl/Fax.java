/*
 * Runs a fax notifier thread that batches event texts per recipient and sends them through an NPC
 * faxer. Each recipient owns a FaxRecvObj, kept in a synchronized map keyed by the recipient
 * string; it collects the full event strings that pass both the service severity and its own
 * severity. When a list reaches MAX_COUNT, the list is faxed, and it is cleared only after a
 * successful send. run sets up the faxer on its own thread and then feeds each queued batch to the
 * map entries named in m_vRecipient. UpdateNotifyProc edits the map at runtime.
 */
package com.quadefen.Jnpc.utl;

import QuadeFen.NPC;

import autoraidclass.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fax extends	ServiceBase
{
	/**
	 * Holds one recipient's pending event texts; its methods are synchronized because addEvents
	 * and the fax send run on the module thread.
	 */
	class FaxRecvObj
	{
		String 		m_recvData;
		int 			m_severity;
		ArrayList 	m_evtList = new ArrayList();

		FaxRecvObj(String recv, int severity)
		{
			m_recvData = recv;
			m_severity = severity;
		}

		/**
		 * With MAX_COUNT 5, service severity 2 and recipient severity 3, only events of severity 3
		 * or more are kept. The size is checked after each event, so the fifth kept event triggers
		 * a send. A failed send leaves the list intact, so each later event retries with a longer
		 * list.
		 */
		synchronized void addEvents(ArrayList eventData)
		{
			for (int i = 0; i < eventData.size(); i++)
			{
				EventObj evt = (EventObj)eventData.get(i);
				int evtSeverity = evt.severity;
				if (evtSeverity >= m_srvSeverity && evtSeverity >= m_severity)
				{
					m_evtList.add(evt.fullEvtString);
				}
				if (m_evtList.size() >= MAX_COUNT)
				{
					System.out.println("Ready to send FAX " + m_recvData + getEventsString());
					if (m_Faxer.SendFax(m_recvData, getEventsString()) == false)
					{
						NpcMain.writeLog("" + m_recvData + " failed!");
					}
					else
					{
						m_evtList.clear();
					}
				}
			}
		}

		/**
		 * Returns the pending count; the argument is not used.
		 */
		synchronized int getEventsCount(ArrayList events)
		{
			return	m_evtList.size();
		}

		synchronized String getEventsString()
		{
			String 	str 		= "";
			for (int i = 0; i < m_evtList.size(); i++)
			{
				str +=	(String)m_evtList.get(i) + "\n";
			}
			return	str;
		}
	}
	String m_localStationId = "";
	String m_outString = "";
	NPC         m_Faxer;
	ArrayList	m_vKey;
	Map         m_RecvMap;
	int         MAX_COUNT;
	int         m_srvSeverity;
	FileOutputStream m_faxFile = null;
	String 		m_strDevice ="";


	public Fax(NpcMain caller, Integer id, String modString)
	{
		super(caller, id, modString);
		m_vKey = new ArrayList();
		m_RecvMap = Collections.synchronizedMap(new HashMap());
	}

	protected	void EvtNotifyProc(Device dev,
							   ArrayList events)
	{
	}

	protected int UpdateNotifyProc(String key, String value, String oldValue)
	{
		// The key spelling is used as stands, and parseInt throws on a non-numeric value.
		if (key.equals("FAX_MAXCONUT") == true)
		{
			MAX_COUNT = Integer.parseInt(value);
		}
		else if (key.startsWith("FAX_RECIPIENT"))
		{
			synchronized (m_RecvMap)
			{
				String oldKey = null;
				if (oldValue != null && oldValue.length() != 0)
				{
					oldKey = oldValue.split("[,]")[0];
					m_RecvMap.remove(oldKey);
				}
				if (value.length() != 0)
				{
					String[] args = value.split("[,]");
					if (args[0].length() != 0)
					{
						FaxRecvObj obj = new FaxRecvObj(args[0], Integer.parseInt(args[1]));
						m_RecvMap.put(args[0], obj);
					}
				}
				else if (oldKey != null)
				{
					m_RecvMap.remove(oldKey);
				}
			}
		}
		
		return 0;
	}

	/**
	 * Stops the faxer if it was created and closes the fax file, ignoring close errors.
	 */
	public	void cleanup()
	{
		baseCleanUp();
		if (m_Faxer != null)
		{
			m_Faxer.TermFax();
			m_Faxer = null;
		}
		try
		{
			m_faxFile.close();
		}
		catch (Exception e)
		{
		}
	}

	public	int configCheck(String key, String value, String oldValue)
	{
		return 0;
	}

	public	boolean initialize()
	{
		ConfigHandler.setEnabled(ConfigHandler.FAX, false);

		try
		{
			// FileOutputStream creates or truncates "faxfile"; if that fails, the module does not
			// start.
			m_faxFile = new FileOutputStream("faxfile");
		}
		catch (Exception e)
		{
			return	false;
		}
		m_srvSeverity = NpcMain.cfgHandler().LoadIntKey("FAX_SEVERITY");
		m_strDevice = m_npcMain.checkAndFixFaxDevice();
		MAX_COUNT = NpcMain.cfgHandler().LoadIntKey("FAX_MAXCONUT");

		// Each recipient from m_vRecipient and m_vSeverity, read by matching index, gets its own
		// accumulator.
		getRecipAndSeverity("", "FAX_RECIPIENT");
		for (int i = 0; i < m_vRecipient.size(); i++)
		{
			String strRecv = (String)m_vRecipient.get(i);

			int severity = ((Integer)m_vSeverity.get(i)).intValue();
			FaxRecvObj obj = new FaxRecvObj(strRecv, severity);
			m_RecvMap.put(strRecv, obj);
		}
		String os = System.getProperty("os.name");
		if (os.startsWith("Solaris") || os.startsWith(""))
		{
			m_localStationId = NpcMain.cfgHandler().getProperty("FAX_LOCAL_STATION_ID", "");
		}
		start();
		return true;
	}

	public	void run()
	{
		System.out.println("Fax module start...");
		ConfigHandler.setEnabled(ConfigHandler.FAX, true);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.ONLINED, null);

		boolean result = false;
		try
		{
			m_Faxer = new NPC();
			// The faxer is created on the module thread. Native library or class loading errors
			// are caught separately so they are logged instead of ending the thread.
			result = m_Faxer.InitFax(m_strDevice, "", m_localStationId);
		}
		catch (UnsatisfiedLinkError ule)
		{
			NpcMain.writeLog("Fax initial failed in loading IFTNPC libray, check the file and your path setting.");
			m_outString = "";
		}
		catch (Exception ex)
		{
			NpcMain.writeLog("Fax initial error, maybe modem is not present or pin code not match");
			m_outString = "";
		}
		catch (NoClassDefFoundError nex)
		{
			NpcMain.writeLog("Fax initial failed in loading IFTNPC libray, check the file and your path setting.");
			m_outString = "";
		}
		// When setup fails, the module reports itself offline and returns without entering the
		// polling loop.
		if (result == false)
		{
			cleanup();
			System.out.println("FAX module stop...");
			ConfigHandler.setEnabled(ConfigHandler.FAX, false);
			m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.OFFLINED, m_outString);
			return;
		}
		List queueOBj = getQueueObj();
		ArrayList	evtDataList;
		try
		{
			while (!Thread.currentThread().isInterrupted())
			{   
				if (queueOBj.size() > 0)
				{
					EventBase evtBase = (EventBase)queueOBj.get(0);
					evtDataList = evtBase.evtObjs;
					// Only map entries whose key is also in m_vRecipient receive events, so a
					// recipient added later only through UpdateNotifyProc gets none.
					for (int i = 0; i < m_vRecipient.size(); ++i)
					{
						String	recip	=	(String)m_vRecipient.get(i);
						synchronized (m_RecvMap)
						{
							if (m_RecvMap.containsKey(recip))
							{
								FaxRecvObj recvObj = (FaxRecvObj)m_RecvMap.get(recip);
								recvObj.addEvents(evtDataList);
							}
						}
					}
					queueOBj.remove(0);
				}
				Thread.sleep (100);
			}
		}
		catch (InterruptedException iex)
		{
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		cleanup();
		System.out.println("FAX module stop...");
		ConfigHandler.setEnabled(ConfigHandler.FAX, false);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.OFFLINED, m_outString);
	}	
}
