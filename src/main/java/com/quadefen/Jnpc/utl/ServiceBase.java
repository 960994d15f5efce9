package com.quadefen.Jnpc.utl;

import autoraidclass.Device;
import autoraidclass.event.Event;
import autoraidclass.event.EventTime;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import tool.PrintfFormat;

public abstract class ServiceBase extends Thread
{
	public static int OFFLINED = 0 ;
	public static int ONLINED = 1;
	
	private List m_Queue;                //main queue object 
	int m_severity;            // severity setting
	List m_vRecipient;         // recipients
	List m_vSeverity;          // severity attached to each m_vRecipient

	int m_modId;
	String m_strCtlName = "";
	String m_strService = "";
	NpcMain m_npcMain = null;

	public ServiceBase(NpcMain nm, int sid, String strService)
	{
		// The queue and both recipient lists are wrapped as synchronized lists because
		// eventsNotify and updateNotify run on caller threads while run() reads them on this
		// thread.
		m_Queue = Collections.synchronizedList(new ArrayList());
		m_vRecipient = Collections.synchronizedList(new ArrayList());
		m_vSeverity  = Collections.synchronizedList(new ArrayList());
		
		setDaemon(true);
		m_npcMain = nm;
		m_modId = sid;
		m_strService = strService;
		
		//initialize variables
		m_severity = m_npcMain.cfgHandler().LoadIntKey(new StringBuffer().append(m_strService).append("_SEVERITY").toString());
	}

	//do cleanup stuff
	//all derived class should execute it after it's done
	protected void baseCleanUp()
	{
		// Interrupting first lets a run() loop that polls isInterrupted() leave before the queue
		// is emptied and the service is removed.
		if (this.isInterrupted() == false)
			this.interrupt();
		
		clearQueue();
		
		m_npcMain.removeService(m_strService);
	}
	
	public void changeSeverity(int nSeverity)
	{
		m_severity = nSeverity;
	}
	
	//do something derived class needs
	public abstract void cleanup();
	
	//clear the event queue
	protected void clearQueue()
	{
		m_Queue.clear();
	}

	
	//check system configuration
	//return the error id if any
	//zero if check passed ,no-zero otherwise
	public abstract int configCheck(String strVariable, String strValue, String strOldValue );
	
	//test method , queue a dummy event
	public void dummyEventsNotify()
	{
		//make a dummy event for testing
		EventBase eb = new EventBase();
		eb.uid = 1234;
		eb.model = "IFT Dummy Model";
		eb.ip = "127.0.0.1";
		eb.ctlName = "Dummy Device";
		
		try
		{
		    int severity = 1;
		
			// A severity of 1 is used here, so the dummy event object is only attached when the
			// module threshold is 1 or lower, but the base event is queued either way.
			if(severity >= m_severity)
			{
				EventObj eo = new EventObj();
				eo.severity = severity;
				eo.orgEvtString = "Dummy: Controller Initialization Completed" ;
				eo.evtString = new StringBuffer().append("Name:").append(eb.ctlName).append(", ID ").append(eb.uid).append(", ").append(eo.orgEvtString).toString();
				eo.time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
				eo.fullEvtString = new StringBuffer().append(eo.time).append(", IP ").append(eb.ip).append(",").append("Name:").append(eb.ctlName).append(", ID ").append(eb.uid).append(", ").append(eo.orgEvtString).toString();
				eb.evtObjs.add(eo);
			}

			m_Queue.add(eb);	
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
		
	}
			
	//events notification
	public void eventsNotify(Device theDevice, ArrayList events)
	{
		EventBase eb = new EventBase();
		eb.uid = theDevice.uid;
		eb.model = theDevice.getModelName();
		eb.ip = theDevice.getAgent().ip;
		
		if(eb.model == null)
			eb.model = "N/A";
		
		eb.ctlName = theDevice.getControllerName();
		if (eb.ctlName ==null)
		{
			eb.ctlName = "N/A";
		}

		try
		{
			for(int x=0 ; x< events.size(); x++)
			{
				Event e = (Event) events.get(x);
				EventTime et = e.evtTime;
				
				int severity = et.severity;
				// Events below the module threshold m_severity are dropped here, before the
				// per-recipient threshold is checked by the sender.
				if(severity >= m_severity)
				{
					EventObj eo = new EventObj();
					eo.severity = severity;

					if (severity == 1)
						eo.severityStr = "Notification";
					else if (severity == 2)
						eo.severityStr = "Warning";
					else if (severity == 3)
						eo.severityStr = "Alert";
					else eo.severityStr = "";

					// Builds a time such as 2009/03/07 08:05:09; every field but the year is
					// padded to two digits.
					eo.time = new StringBuffer().append(et.year).append("/")
					.append(new PrintfFormat("%02d").sprintf(et.month)).append("/")
					.append( new PrintfFormat("%02d").sprintf(et.day)).append(" ")
					.append( new PrintfFormat("%02d").sprintf(et.hour)).append(":")
					.append( new PrintfFormat("%02d").sprintf(et.minute)).append(":")
					.append( new PrintfFormat("%02d").sprintf(et.second)).toString();

					eo.orgEvtString = e.evtString;
					
					eo.evtString = e.evtString;
					// An unknown severity leaves severityStr empty, so the text gets no "[...]"
					// prefix.
					if (eo.severityStr.length()!=0)
					{
						eo.evtString = new StringBuffer().append("[").append(eo.severityStr).append("] ").append(e.evtString).toString();
					}
					eo.fullEvtString = new StringBuffer().append(eo.time).append(", IP ").append(eb.ip).append(",").append("Name:").append(eb.ctlName).append(", ID ").append(eb.uid).append(", ").append(eo.evtString).toString();
					eb.evtObjs.add(eo);
				}
			}
				
			// A device batch with no event at or above the threshold is neither queued nor passed
			// to EvtNotifyProc.
			if (eb.evtObjs.size()>0) 					//the events that lower than severity will be discard
			{
				m_Queue.add(eb);	
				EvtNotifyProc(theDevice,events);
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
		
	}
	
	protected abstract void EvtNotifyProc(Device theDevice,ArrayList events);
	
	
	protected List getQueueObj()
	{
		return m_Queue;
	}	
	
	
	//module must be initialized and started in this method
	//return true if the module can start normally ,false otherwise
	public abstract boolean initialize();

	//get recipient and severity setting
	protected boolean getRecipAndSeverity(String strService, String strRecipt)
	{
		// Keys are read as strRecipt plus 1, 2, 3 and so on, stopping at the first missing number,
		// so a gap hides every later recipient.
		int i=0;
		while(true)
		{
			//recipient starts from 1
			String inputString = m_npcMain.cfgHandler().getProperty(new StringBuffer().append(strRecipt).append(i+1).toString());
			if (inputString == null)
				break;
			
			// The last comma splits the value, so a recipient that itself contains commas keeps
			// them; for example "a,b,2" gives recipient "a,b" and severity 2.
			int index = inputString.lastIndexOf(",");
			if (index == -1)
			{
				// m_vSeverity and m_vRecipient are appended together so that index j in one always
				// matches index j in the other.
				m_vSeverity.add(new Integer("0"));					// if ',' not exist, assume severity is 0
				m_vRecipient.add(inputString);
			}
			else
			{
				String severity = inputString.substring(index + 1);
				if (severity.length() == 0)
					m_vSeverity.add(new Integer("0"));					// if no severity after ',', assume severity is 0
				else
				{
					Integer nSeverity;
					try
					{
						nSeverity = new Integer(severity);
					}catch(NumberFormatException nfe)
					{
						NpcMain.writeLog(new StringBuffer().append(strService).append(": recipient").append(i+1).append(" severity type error").toString());
						// A bad severity stops loading partway, which leaves the recipients read
						// so far in the lists.
						return false;
					}

					m_vSeverity.add(nSeverity);
				}
								
				m_vRecipient.add(inputString.substring(0, index));
			}
			
			i++;
		}

		if (m_vRecipient.size()==0)
		{
			NpcMain.writeLog(new StringBuffer().append(strService).append(": no recipient value is exist!").toString());
			return false;
		}
		else
		{
			return true;
		}
	}
	
	//the main thread
	public abstract void run ();
	
	public String toString()
	{
		return new StringBuffer().append("RootAgent ").append(m_strService).append(" module").toString();
	}

	//verify total service configuration for SMS and FAX keys
	public static int totalServiceOfflineCheckProc(String strVariable, String strValue, String strOldValue )
	{
		// The codes returned are error ids; 0 means the value is accepted, and any variable not
		// named here passes.
		if (strVariable.equals("SMS_PINCODE"))
		{
			// the first char can't be 0
			if (strValue.startsWith("0"))
			{
				return 9002;
			}
			
			// An empty PIN is accepted; otherwise it must be exactly 4 characters long and must
			// not start with "0".
			if((strValue.length()>0) && (strValue.length()<4))
			{
				return 9003;	
			}
			else if (strValue.length()>4)
			{
				return 9004;		
			}
		}
		else if (strVariable.equals("FAX_DEVICE"))
		{
			try
			{
				int COM = Integer.parseInt(strValue);
				if (COM<=0 || COM>2)
					return 5001;					//only accept 1 or 2
			}
			catch(Exception e)
			{
				return 5001;
			}
		}
		else if (strVariable.equals("SMS_COM_PORT"))
		{
			try
			{
				int COM = Integer.parseInt(strValue);
				if (COM<=0 || COM>2)
					return 9005;					//only accept 1 or 2
			}
			catch(Exception e)
			{
				return 9005;
			}
		}
		
		return 0;
	}
	
	//apply an updated setting, do for all derived class
	public int updateNotify(String strVariable, String strNewValue,String strOldValue)
	{
		// The service prefix before the first underscore is dropped, so "SMS_RECIPIENT3" is
		// matched as "RECIPIENT3".
		int nPos = strVariable.indexOf("_");
		if (nPos == -1)
			return -1;
		
		String strVar2 = strVariable.substring(nPos+1);
		int index = strNewValue.lastIndexOf(",");
		
		int listIndex=0;
		if (strVar2.regionMatches(0,"RECIPIENT", 0, 9) == true)
		{
			//modify m_vRecipient and m_vSeverity based on the update information
			listIndex = Integer.parseInt(strVar2.substring(9));
			// When there is no comma, the whole value is the recipient and its severity is 0.
			String recipient = index == -1 ? strNewValue : strNewValue.substring(0, index);
			String severity = index == -1 ? "" : strNewValue.substring(index + 1);
			// An index beyond the current list size is appended at the end rather than placed at
			// that position.
			if (m_vRecipient.size() < listIndex)			// for add at the end
			{
				if (severity.length() == 0)
					m_vSeverity.add(new Integer("0"));					// if no severity after ',', assume severity is 0
				else
				{
					Integer nSeverity;
					try
					{
						nSeverity = new Integer(severity);
					}catch(NumberFormatException nfe)
					{
						return -1;
					}
					m_vSeverity.add(nSeverity);
				}
								
				m_vRecipient.add(recipient);

			}
			else if (strNewValue.length() != 0) 
			{
				Integer nSeverity = new Integer(severity.length() == 0 ? "0" : severity);
				
				//modify
				m_vRecipient.set(listIndex-1, recipient);
				m_vSeverity.set(listIndex-1, nSeverity);
			}
			else if (strNewValue.length() == 0)
			{
				//remove
				m_vRecipient.remove(listIndex-1);
				m_vSeverity.remove(listIndex-1);

			}
		}
		else if (strVar2.compareTo("SEVERITY") ==0)
		{
			//modify severity for the module
			changeSeverity(Integer.parseInt(strNewValue));
		}
		
		// The subclass hook runs after the shared lists and threshold have been updated.
		return UpdateNotifyProc(strVariable, strNewValue ,strOldValue );
	}
	
	protected abstract int UpdateNotifyProc(String strVariable, String strValue, String strOldValue);
	
}
