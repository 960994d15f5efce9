/*
 * Runs an ICQ notification service on its own thread. The constructor loads the messaging plugin
 * named in the test configuration and builds a newline-separated contact list, and initialize()
 * reads the login settings, registers the status listener and starts the thread. run() logs in
 * with retries, then polls the event queue and sends each batch to every recipient whose severity
 * threshold the events meet. The listener thread writes icqStatus, which run() reads to decide
 * whether login succeeded, and an offline status triggers cleanup() unless m_bUpdate marks a
 * re-login after a settings change.
 */
package com.quadefen.Jnpc.utl;

import autoraidclass.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.jcq2k.MessagingNetwork;
import org.jcq2k.MessagingNetworkException;
import org.jcq2k.MessagingNetworkListener;
import org.jcq2k.test.ICQMessagingTest;
import org.jcq2k.test.ICQMessagingTest_Console;
import org.jcq2k.util.joe.StringUtil;
import org.log4j.Category;

public class Icq2k extends ServiceBase
{
    private static final Category CAT = Category.getInstance(ICQMessagingTest_Console.class.getName());
    /**
     * run() counts retryTimes from 0 up to and including RETRY_COUNT, so the default of 3 allows
     * four login attempts and 0 allows exactly one.
     */
    int RETRY_COUNT = 3;/* number of retry */
    ICQMessagingTest cfg;
    String contactList;
    /**
     * Written by the listener thread and read by run(), using the codes statusChanged handles: 1
     * online, 2 busy, 3 offline; it starts at 3 so nothing counts as online before a status
     * arrives.
     */
    volatile int icqStatus;
    volatile boolean m_bUpdate = false;

    /**
     * Stays true until run() finishes its login phase, and decides which branch cleanup() takes.
     */
    boolean m_initialing;
    String m_loginId;
    String m_outString="";
    String m_password;
    private MessagingNetwork m_plugin;
    String m_strContent = "";

    public Icq2k(NpcMain objMain, Integer serviceId,String modString)
    {
        super(objMain, serviceId,modString);
        m_initialing = true;
        icqStatus = 3;
        cfg = new ICQMessagingTest();
        try
        {
            String className = cfg.REQPARAM_MESSAGING_NETWORK_IMPL_CLASS_NAME.trim();
            CAT.info("Instantiating class \"" + className + "\"...");
            // Any failure to load, instantiate or init the plugin class ends the whole JVM with
            // status 1.
            m_plugin = (MessagingNetwork)Class.forName(className).newInstance();
            m_plugin.init();
        }
        catch(Throwable t)
        {
            CAT.error("exception", t);
            System.exit(1);
        }
        contactList = null;
        StringBuffer sb = new StringBuffer();
        // Comma-separated ids become newline-separated, e.g. "111,222" gives "111\n222"; an empty
        // setting gives an empty string.
        StringTokenizer st = new StringTokenizer(cfg.REQPARAM_CONTACT_LIST_LOGIN_IDS, ",");
        while(st.hasMoreTokens())
        {
            sb.append(st.nextToken());
            if(st.hasMoreTokens())
                sb.append("\n");
        }

        contactList = sb.toString();
    }

    public int configCheck(String key,String value,String oldvalue){

		return 0;
	}
     protected  void EvtNotifyProc(Device obj,ArrayList objArray)
    {
         // We don't need the Event
    }
    protected int UpdateNotifyProc(String key,String value,String oldvalue)
    {
        if((key.compareTo("ICQ_NUMBER")==0)||(key.compareTo("ICQ_PASSWORD")==0))
        {
          if(key.compareTo("ICQ_NUMBER")==0)
            m_loginId = value;
          else if(key.compareTo("ICQ_PASSWORD")==0)
            m_password = value;

         	// Login again with the new settings; m_bUpdate keeps an offline status reported
         	// meanwhile from stopping the service
             m_bUpdate = true;
             logout();
             try
             {
    		Thread.sleep(100);
    	      }
    		catch(Exception ex)
    	      {
    		m_bUpdate = false;
    		return -1;
    	       }
    	     login(m_loginId,m_password);
    	     m_bUpdate = false;
        }
        return 0;
    }
    public void cleanup()
    {
        // During initialisation only a status is reported and the plugin is left logged in;
        // afterwards the base cleanup runs, the account logs out and the plugin reference is
        // dropped, so no later call can use it.
        if(m_initialing)
        {
            m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.ONLINED, "SVRMSG:svrMsg7_11");
            return;
        }
        else
        {
            baseCleanUp();

            try
            {
                m_plugin.logout(m_loginId);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                System.err.println("ICQ logout fail!");
            }
            m_plugin = null;
            return;
        }
    }

    public boolean initialize()
    {

        // The ICQ flag stays disabled until run() enables it on the service thread.
        ConfigHandler.setEnabled(ConfigHandler.ICQ, false);
        m_loginId = NpcMain.cfgHandler().getProperty("ICQ_NUMBER", "");
        // An empty ICQ_NUMBER reports the service offline and returns false without starting the
        // thread.
        if(m_loginId.length() == 0)
        {
        	m_outString = "SVRMSG:svrMsg7_10";
        	NpcMain.writeLog(m_outString);
        	m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.OFFLINED, m_outString);
            return false;
        }
        else
        {
            m_password = NpcMain.cfgHandler().getProperty("ICQ_PASSWORD", "");
            // The listener has to be registered before start() so that the status from the first
            // login reaches icqStatus.
            m_plugin.addMessagingNetworkListener(new IcqMessagingNetworkListener());
            getRecipAndSeverity("ICQ","ICQ_RECIPIENT");
            start();
            return true;
        }
    }
    boolean login(String id,String pw){
        try
        {
                // The id and pw arguments are not used; the current m_loginId and m_password
                // fields are sent instead.
                m_plugin.login(m_loginId, m_password, null, 1);
        return true;
            }
            catch(MessagingNetworkException e)
        {
            e.printStackTrace();
            NpcMain.writeLog("ICQ " + m_loginId + " login fail!");
            NpcMain.writeLog(e);
        	 m_outString = e.getMessage();
        	return false;
        }
    }
    void logout(){
     try
     {
    		m_plugin.logout(m_loginId);
     }
     catch(Throwable t)
     {
         CAT.error("exception", t);
     }

    }
    public void run()
    {
        System.out.println("ICQ2K module start...");
        ConfigHandler.setEnabled(ConfigHandler.ICQ, true);
        m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.ONLINED, null);

        /* retry the login up to RETRY_COUNT times */
        for( int retryTimes = 0; retryTimes <= RETRY_COUNT; retryTimes++)
        {
            // A login call that returns true while icqStatus is not yet 1 simply goes round again
            // and logs in once more without waiting, while each failed attempt after the first
            // waits 10 seconds first.
            if (!login(m_loginId, m_password))
            {
                if (retryTimes != 0)
                {
                    try
                    {
                        Thread.sleep(10000);
                    }
                    catch(Exception ex)
            	    {
            		// An interrupted wait ends the retries and falls through to the failure report
            		// below.
            		break;
                    }
                }

                if (RETRY_COUNT == 0)// no retries configured
                { break; }

                // for debug
                System.out.println("Login failed, ICQ will try again after 10sec...");
            }
            else if (icqStatus == 1)
            {
                break;// login success, leave the loop.
            }
            else if (icqStatus == 2)
            {
            }
        }

        // Success is judged by the status the listener reported, not by the return value of
        // login().
        if (icqStatus != 1)// check login status is online or not.
        {
              m_outString ="ICQ has failed after retrying "+RETRY_COUNT+" times, service will be terminated";
              NpcMain.writeLog(m_outString);
        }
        else// login success
        {
                m_initialing = false;
                m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.ONLINED, "SVRMSG:svrMsg7_1");
                List queueOBj = getQueueObj();
                try
                {
                    do
                    {
                        if(Thread.currentThread().isInterrupted())
                            break;
                        if(queueOBj.size() > 0)
                        {
                            EventBase evtBase = (EventBase)queueOBj.get(0);
                            ArrayList evtDataList = evtBase.evtObjs;
                            // m_vRecipient and m_vSeverity are read at the same index as parallel
                            // lists, and an empty recipient is skipped without the 3-second pause.
                            for(int i =0; i < m_vRecipient.size(); i++)
                            {
                            	m_strContent = "";
                                String recip = (String)m_vRecipient.get(i);
                                if (recip.length() == 0) continue;
                                int severity = ((Integer)m_vSeverity.get(i)).intValue();

                                for(int j = 0; j < evtDataList.size(); j++)
                                {
                                    EventObj evt = (EventObj)evtDataList.get(j);
                                    int evtSeverity = evt.severity;
                                    // Events below the recipient's threshold are left out, e.g.
                                    // with threshold 2 and events of severity 1 and 3 only the
                                    // severity-3 line is sent.
                                    if(evtSeverity < severity) continue;
                                    m_strContent += evt.fullEvtString+"\r\n";
				}


                                if ( m_strContent.length()>0 )
                                {
                                        m_plugin.sendMessage(m_loginId, recip, m_strContent);
                                }

                                // Each non-empty recipient is followed by a 3-second pause,
                                // whether or not any event passed the filter.
                                Thread.sleep(3000);
                            }

                            // The batch leaves the queue only after every recipient has been
                            // handled, and an exception ends the loop with the batch still queued.
                            queueOBj.remove(0);
                        }
                        Thread.sleep(100);
                    }
                    while(true);
                }
                catch(InterruptedException ie) { }
                catch(Throwable t)
                {
                    CAT.error("exception", t);
                    t.printStackTrace();
                }
            }
        // Clearing the flag first makes the cleanup() call below take the logout branch.
        m_initialing = false;
        cleanup();
        System.out.println("ICQ module stop...");
        ConfigHandler.setEnabled(ConfigHandler.ICQ, false);
        m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.OFFLINED, m_outString);

    }

    class IcqMessagingNetworkListener
        implements MessagingNetworkListener
    {

        public void contactsReceived(byte networkId, String from, String to, String contactsUins[], String contactsNicks[])
        {
            StringBuffer sb = new StringBuffer();
            sb.append("incoming contacts from " + from + " to " + to + ", number of contacts=" + contactsNicks.length + ":\r\n");
            // Both arrays are read with the same index, so contactsUins must be at least as long
            // as contactsNicks.
            for(int i = 0; i < contactsNicks.length; i++)
            {
                sb.append("  nick=" + StringUtil.toPrintableString(contactsNicks[i]) + "\r\n");
                sb.append("  uin =" + StringUtil.toPrintableString(contactsUins[i]) + "\r\n");
            }

            Icq2k.CAT.info(sb.toString());
        }

        public void messageReceived(byte networkId, String from, String to, String text)
        {
            Icq2k.CAT.info("incoming message from " + from + " to " + to + " (len: " + text.length() + "):\r\n\"" + text + "\"");
        }

        public void statusChanged(byte networkId, String srcLoginId, String dstLoginId, int status, int reasonCategory,
                                  String reasonMessage)
        {
            String status_s = "invalid: " + status + " (BUGGG!)";
            // The status is stored before the switch, so unknown codes also change icqStatus.
            // Offline (3) triggers cleanup() from the listener's thread, unless a config update
            // is logging in again.
            icqStatus = status;
            switch(status)
            {
                case 1:
                    status_s = "online";
                    break;
                case 2:
                    status_s = "busy";
                    break;
                case 3:
                    status_s = "offline";
                    if (!m_bUpdate)
                        cleanup();
                    break;
            }
            System.out.println("ICQ status: " + status_s);
        }
    }

}
