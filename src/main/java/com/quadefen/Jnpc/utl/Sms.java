/*
 * Sends queued device events as SMS text messages through a modem driven by an NPC object, on the
 * daemon thread from ServiceBase. initialize loads the port, PIN, send period, retry count and
 * recipients, then starts the thread. run opens the modem and, until interrupted, takes the head
 * of the shared queue filled by the base class's notify methods. It sends each event's full string
 * to every recipient whose threshold the event meets, then removes that queue entry. On exit it
 * tears down and reports offline status with m_outString. Port or PIN changes restart the module
 * through cleanup, join and setServiceStatus.
 */
package com.quadefen.Jnpc.utl;

import QuadeFen.NPC;

import autoraidclass.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.List;

public class Sms extends ServiceBase
{
	int RETRY_TIMES;
	int m_nMaxMessageLength = 160;
	int m_srvSeverity;
	
	int m_nPort;
	int m_nSleepMilisec;
	
	/**
	 * Stays true until InitSms returns 0; while true, cleanup only sends a status notification and
	 * neither interrupts the thread nor terminates the modem.
	 */
	boolean m_initialing = true;
	boolean m_sending = false;
	String m_outString;
	
	NPC m_Sms = null;
	String m_strPinCode="";
	String m_strTerminator="";

	public Sms(NpcMain nm, Integer sid, String strSer)
	{
		super(nm, sid.intValue(), strSer);
		
		m_outString = "";
	}
	
	/**
	 * run clears m_initialing before its final cleanup call, so that path always takes the
	 * teardown branch, where baseCleanUp interrupts this thread, empties the queue and removes the
	 * service.
	 */
	public void cleanup()
	{
		if (m_initialing)
			m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.ONLINED, "SVRMSG:svrMsg9_11");
		else
		{
			baseCleanUp();
			
			//stop the SMS module
			if (m_Sms != null)
			{
				m_Sms.TermSms();
				m_Sms = null;
			}
		}
	}

	protected void EvtNotifyProc(Device theDevice, ArrayList events)
	{
		//dont't care
	}

	public int configCheck(String strVariable, String strValue, String strOldValue)
	{
		if (strVariable.equals("SMS_PINCODE"))
		{
			// A null m_Sms, meaning the modem was never opened, is treated as failure and returns
			// 9001 without calling ChangePinSms.
			if( m_Sms == null || !m_Sms.ChangePinSms(strOldValue, strValue) )
			{
				System.err.println("SMS: change pin code failed");
				return 9001;
			}
		}
		
		return 0;
	}
	
	public synchronized boolean initialize()
	{
		// Kept disabled until run begins, which enables it again before opening the modem.
		ConfigHandler.setEnabled(ConfigHandler.SMS, false);
		
		m_srvSeverity = m_npcMain.cfgHandler().LoadIntKey("SMS_SEVERITY");
		m_nPort = m_npcMain.cfgHandler().LoadIntKey("SMS_COM_PORT");
		m_strPinCode = m_npcMain.cfgHandler().getProperty("SMS_PINCODE","");
		m_nSleepMilisec = m_npcMain.cfgHandler().LoadIntKey("SMS_SEND_PERIOD");
		RETRY_TIMES = m_npcMain.cfgHandler().LoadIntKey("SMS_RETRY_TIMES");

		// Fills m_vRecipient and m_vSeverity from SMS_RECIPIENT1, SMS_RECIPIENT2 and onward until
		// a key is missing.
		getRecipAndSeverity("SMS", "SMS_RECIPIENT");
		
		//start the thread and read the event 
		this.start();
		
		return true;
	}
		
	// For a port or PIN change, this module stops and a new one starts with the new value: a
	// thread is started only once.
	void restart()
	{
		cleanup();
		try
		{
			// Waits for run to finish, because cleanup's interrupt ends the send loop; a new
			// instance is then started, since a Thread can be started only once.
			join();
		}
		catch (InterruptedException ie)
		{
		}
		m_npcMain.setServiceStatus(m_strService, true);
	}

	protected int UpdateNotifyProc(String strVariable, String strNewValue, String strOldValue)
	{
		if(strVariable.equals("SMS_COM_PORT"))
		{
			if(NpcMain.isNumberic(strNewValue))
			{
				restart();
			}
		}
		else if(strVariable.equals("SMS_PINCODE"))
		{
			if (NpcMain.isNumberic(strNewValue))
			{
				restart();
			}
		}
		else if(strVariable.equals("SMS_RETRY_TIMES"))
		{
			if (NpcMain.isNumberic(strNewValue))	
				RETRY_TIMES = Integer.parseInt(strNewValue);
		}
		else if (strVariable.equals("SMS_RETRY_TIMES"))
		{
			if (NpcMain.isNumberic(strNewValue))
				RETRY_TIMES = Integer.parseInt(strNewValue);
		}
		
		return 0;
	}
	
	public void run()
	{
		String strContent = "";
		
		System.out.println("SMS module start...");
		
		ConfigHandler.setEnabled(ConfigHandler.SMS, true);
		
		// make sure "OnLined" is displayed before sms starts sending...
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.ONLINED, null);
		
		int result = -1;
		try
		{
			m_Sms = new NPC();
			// Any nonzero result or any caught exception leaves result nonzero, skipping the send
			// loop and reporting offline with m_outString.
			result = m_Sms.InitSms( m_nPort, m_strPinCode, -1 );
			if( result != 0 )
			{
				m_outString = "SVRMSG:svrMsg9_10";
				NpcMain.writeLog(m_outString);
			}
		}
		catch( IllegalThreadStateException itse )
		{
			NpcMain.writeLog("SMS initial failed because the SMS thread is not stopped");
		}
		catch(UnsatisfiedLinkError ule)
		{
			NpcMain.writeLog("SMS initial failed in loading IFTNPC libray, check the file and your path setting.");
			m_outString = "SVRMSG:svrMsg9_12";
		}
		catch(Exception exc)
		{
			NpcMain.writeLog("Sms initial error, maybe modem is not present or pin code not match");
			m_outString = "SVRMSG:svrMsg9_10";
		}
		catch( NoClassDefFoundError ne)
		{
			NpcMain.writeLog("SMS initial failed in loading IFTNPC libray, check the file and your path setting.");
			m_outString = "SVRMSG:svrMsg9_12";
		}
		
		if (result==0)	//result == 0 means modem works fine
		{
			m_initialing = false;

			//Wait and read again
			List queueOBj = getQueueObj();

			try
			{
				while( !Thread.currentThread().isInterrupted() )
				{
					if(queueOBj.size() > 0 )
					{
						EventBase evtBase = (EventBase) queueOBj.get(0);
						ArrayList evtDataList = evtBase.evtObjs;
						for(int i = 0; i< evtDataList.size(); i++)
						{	
							//reinitialize the message content
							strContent = "";
							
							EventObj evt = (EventObj)evtDataList.get(i);
							
							int evtSeverity = evt.severity;
							
							for(int j=0; j<m_vRecipient.size();j++)
							{
								String recip = (String) m_vRecipient.get(j);
								int severity = ((Integer)m_vSeverity.get(j)).intValue();
								
								// Thresholds are per recipient: an event of severity 2 goes to
								// recipients set to 0, 1 or 2, but not 3.
								if(evtSeverity >= severity)
								{
									//message content for this recipient
									strContent = String.valueOf(evt.fullEvtString);
									if(strContent.length() > m_nMaxMessageLength)
										strContent = strContent.substring(0, m_nMaxMessageLength);

									// retry up to RETRY_TIMES when sending fails
									int retry = 0;
									m_sending = true;
									// With RETRY_TIMES 3 there are at most four attempts, with a
									// sleep of m_nSleepMilisec after each of the first three
									// failures.
									while (!m_Sms.SendSms(recip, strContent))
									{
										if (retry == RETRY_TIMES)
											break;

										retry++;
										NpcMain.writeLog(new StringBuffer().append("Send SMS to ").append(recip).append(" failed, try ").append(retry).toString());
										Thread.currentThread().sleep(m_nSleepMilisec);
									}
									m_sending = false;
									
									// Spaces consecutive messages by the configured send period.
									Thread.currentThread().sleep(m_nSleepMilisec);
								}
							}
						}
						// The head is removed only after every event and recipient is handled, so
						// events added meanwhile stay queued behind it.
						queueOBj.remove(0);
					}
					// Polls the queue every 100 ms; an interrupt during any sleep exits the loop.
					Thread.sleep(100);
				}
			}
			catch(InterruptedException ie)
			{
				//exit from waiting message , stop SMS
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
			}
		}

		m_initialing = false;
		m_sending = false;
		
		cleanup();
		
		//notify DynamicCfg module that the service is off
		ConfigHandler.setEnabled(ConfigHandler.SMS, false);
		
		System.out.println("SMS module stop...");
		
		// m_outString is still empty unless modem setup recorded an error message.
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.OFFLINED, m_outString);

	}
}
