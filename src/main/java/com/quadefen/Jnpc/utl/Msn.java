/*
 * Relays queued event batches as MSN chat messages to the configured recipients, filtered by each
 * recipient's own severity threshold. initialize reads the handle and password, registers the
 * listener and starts the service thread. run logs in through loginMsn, opens switchboard sessions
 * through buildSessions, then polls the event queue every 100 ms. The inner MsnListener callbacks
 * run on the messenger library's threads and talk to the service thread only through the volatile
 * flags and the synchronized m_sessionMap of login names to sessions. UpdateNotifyProc reacts to
 * changed credentials or recipients by logging in again or reopening sessions.
 */
package com.quadefen.Jnpc.utl;

import autoraidclass.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rath.msnm.MSNMessenger;
import rath.msnm.SwitchboardSession;
import rath.msnm.entity.MsnFriend;
import rath.msnm.event.MsnAdapter;
import rath.msnm.ftp.FileMessageProcessor;
import rath.msnm.msg.MimeMessage;

public class Msn extends ServiceBase{

	/**
	 * loginMsn makes up to RETRY_COUNT attempts and sleeps RETRY_TIME seconds after each failed
	 * one, the third included, so a full failure takes at least 30 s of sleeping.
	 */
	static int RETRY_COUNT = 3;
	static int RETRY_TIME = 10;                // in seconds
    /**
     * Upper bound for sendMessage's wait for a session, polled in 100 ms steps, so at most 150
     * polls.
     */
    int    WAIT_JOIN_SESSION_TIME = 15000;    // in ms

    MSNMessenger msnm = new MSNMessenger("", "");

    /**
     * Starts true so nothing waits before the first login; loginMsn clears it before each attempt
     * and blocks until loginComplete or loginError sets it again.
     */
    volatile boolean m_loginHandled;
    volatile boolean m_loginFailed;
    /**
     * Stays true until run has finished its login phase; while true, cleanup only reports ONLINED
     * and returns without logging out.
     */
    boolean m_initialing;

    String m_outString;
    String m_handle;
    String m_password;
    String m_strContent;
    Msn m_currentObj;
    /**
     * Wrapped as synchronized because both the service thread and the listener callbacks add and
     * remove entries.
     */
    Map m_sessionMap;
    /**
     * Set by the listener when someone joins or a session is abandoned; sendMessage clears it and
     * polls it to know when to look at the map again.
     */
    volatile boolean m_inSession;

    public Msn(NpcMain npcMain, Integer modId, String modString) {

        super(npcMain, modId, modString);
        m_loginHandled = true;
        m_loginFailed  = false;
        m_initialing = true;
        m_outString = "";
        m_strContent = "";
        m_currentObj = this;
        m_sessionMap = Collections.synchronizedMap(new HashMap());
        m_inSession = false;

    }

    protected void EvtNotifyProc(Device devInst, ArrayList evtDataList){

        return;

    }
	
	/**
	 * Credential keys store the new value, drop every session, log out, pause 2 s and log in again
	 * with retries, returning -1 if anything throws. Recipient keys take the login name as the
	 * text before the last comma, so "name1,3" gives "name1".
	 */
	protected int UpdateNotifyProc(String key, String value, String oldValue) {

		if (key.compareTo("MSN_USERNAME") == 0 || key.compareTo("MSN_PASSWORD") == 0) {
			try {
				if (key.compareTo("MSN_USERNAME") == 0) m_handle = value;
				else if (key.compareTo("MSN_PASSWORD") == 0) m_password = value;

                m_sessionMap.clear();
            	msnm.logout();
                
				try { Thread.sleep(2000); }
                catch (Exception e) { return -1; }

				loginMsn(m_handle, m_password);

			}
			catch (Exception e) { return -1; }
		}

		else if (key.startsWith("MSN_RECIPIENT")) {

            String loginName = "";
            
            if (oldValue != null)
                loginName = oldValue.substring(0, oldValue.lastIndexOf(","));

            // With a known old login: an empty new value closes and forgets its session, and a
            // different login not yet mapped replaces it. A new login that is already mapped, or
            // the same login, changes nothing, and errors here are ignored.
            if (m_sessionMap.containsKey(loginName) && oldValue != null) {
                SwitchboardSession session = (SwitchboardSession) m_sessionMap.get(loginName);
                
                try {
                    if (value.length() == 0) {
                        session.close();
                        m_sessionMap.remove(loginName);
                    }
                    else {
                        String newLoginName = value.substring(0, value.lastIndexOf(","));
                        if (!m_sessionMap.containsKey(newLoginName)) {
                            if (newLoginName.compareTo(loginName) != 0) {
                                session.close();
                                m_sessionMap.remove(loginName);
                                buildSessions(newLoginName);                        
                            }
                        }
                    }
                }
                catch (Exception e) { }
            }
            else if (oldValue == null) {
                loginName = value.substring(0, value.lastIndexOf(","));
                if (!m_sessionMap.containsKey(loginName))
                    buildSessions(loginName);
            }
			
		}
		// Other keys fall through, and every recipient case reports success.
		return 0;

	}

    void addRemoveFriends() {

    }

    /**
     * A null name means every entry of m_vRecipient. An existing library session is recorded at
     * once; otherwise doCall only starts a call, and the map entry is added later by
     * whoJoinSession, so this method never waits for a session.
     */
    private void buildSessions(String loginName) {
        SwitchboardSession ss;

        try {

        if (loginName == null) {
            for (int i = 0; i < m_vRecipient.size(); i++) {
                
                String name = (String) m_vRecipient.get(i);
                if ((ss = msnm.findSwitchboardSession(name)) != null) {
                    if (!m_sessionMap.containsKey(name))
                        m_sessionMap.put(name, ss);
                }
                else
                {
                    try {
                        // open the session in the background
                        msnm.doCall(name);
                    }
                    catch (Exception e){ e.printStackTrace(); }
                }
            }
        }
        else {
            if ((ss = msnm.findSwitchboardSession(loginName)) != null) {
                if (!m_sessionMap.containsKey(loginName))
                    m_sessionMap.put(loginName, ss);
            }
            else
            {
                try
                {
                    // open the session in the background
                    msnm.doCall(loginName);
                }
                catch (Exception e){ e.printStackTrace(); }
            }
        }
        

        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * run clears m_initialing before calling this, so the early ONLINED branch only applies to
     * calls made while login is still in progress.
     */
    public void cleanup() {

        if (m_initialing) {
            m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.ONLINED, "SVRMSG:svrMsg8_11");
            return;
        }

        baseCleanUp();

        try {
            msnm.logout();
            msnm = null;
        }
        catch (Exception eE) { }

        return;

    }

	public int configCheck(String key, String value, String oldValue) {

		return 0;

	}

	/**
	 * The MSN flag stays disabled until run enables it. An empty username reports OFFLINED and
	 * returns false without starting the thread.
	 */
	public boolean initialize() {

        ConfigHandler.setEnabled(ConfigHandler.MSN, false);

        m_handle = NpcMain.cfgHandler().getProperty("MSN_USERNAME", "");
        if (m_handle.length() == 0) {
            m_outString = "SVRMSG:svrMsg8_10";
            NpcMain.writeLog(m_outString);
            m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.OFFLINED, m_outString);
            return false;
        }
        m_password = NpcMain.cfgHandler().getProperty("MSN_PASSWORD", "");

		getRecipAndSeverity("MSN", "MSN_RECIPIENT");

        msnm.addMsnListener(new MsnListener());
        msnm.setInitialStatus("NLN");

        // Turns off automatic receiving in the library's file-message processor; chat sending does
        // not depend on it.
        FileMessageProcessor.setAutoReceive(false);

        start();

		return true;

	}

    boolean isLoginSucceeded() {
        return msnm.isLoggedIn();
    }
  
    /**
     * The parameters are not used; the m_handle and m_password fields are passed to login. Each
     * attempt sleeps in 100 ms steps until the listener marks the login as handled, then checks
     * isLoggedIn.
     */
    boolean loginMsn(String handle, String password) {
    	for(int nCount = 0; nCount < RETRY_COUNT; nCount++) {
    		m_loginHandled = false;
    		m_loginFailed  = false;
    		msnm.login(m_handle, m_password);
    		try {
    			while (!m_loginHandled) {
    				Thread.sleep(100);
                }
                if (msnm.isLoggedIn()) {
    				break;
                }
    			System.out.println("MSN will try login again after " + RETRY_TIME + "sec...");
    			Thread.sleep(RETRY_TIME * 1000);
    		}
    		catch (Exception eE) { }
    	}
    	return msnm.isLoggedIn();
    }
	
	/**
	 * Reports ONLINED before logging in. On login failure, a message set by loginError is kept;
	 * otherwise a generic one is used. Either path ends in cleanup and an OFFLINED report carrying
	 * m_outString.
	 */
	public void run () {

        System.out.println("MSN module start...");
        ConfigHandler.setEnabled(ConfigHandler.MSN, true);

        m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.ONLINED, null);

        // MSN login
        if (!loginMsn(m_handle, m_password)) {
            NpcMain.writeLog("MSN has login failed, service will be terminated");
            if (m_outString.length() == 0)
                m_outString = "MSN has login failed, service will be terminated";
        }
        else {


            buildSessions(null);

            m_initialing = false;
            List queueOBj = getQueueObj();
            
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // Only the head batch is handled per pass and removed after every recipient
                    // has been served. For thresholds [2,4] and events of severity 3 and 5, the
                    // first recipient gets both lines and the second only the severity-5 line,
                    // joined by CRLF.
                    if (queueOBj.size() > 0) {
                        EventBase evtBase = (EventBase) queueOBj.get(0);
                        ArrayList evtDataList = evtBase.evtObjs;
                        
                        for (int i = 0; i < m_vRecipient.size(); i++) {
                            m_strContent = "";
                            String recip = (String) m_vRecipient.get(i);
                            
                            if (recip.length() != 0) {
                                // m_vSeverity is read with the same index, so it must line up with
                                // m_vRecipient.
                                int severity = ((Integer) m_vSeverity.get(i)).intValue();
                                
                                for (int j = 0; j < evtDataList.size(); j++) {
                                    EventObj evt = (EventObj) evtDataList.get(j);
                                    int evtSeverity = evt.severity;
                                    
                                    if (evtSeverity >= severity) {
                                        m_strContent = m_strContent + evt.fullEvtString + "\r\n";
                                    }
                                }
                                if (m_strContent.length() > 0) {
                            	    sendMessage(recip, m_strContent);
                                }
                            }
                        }
                        queueOBj.remove(0);
                    }
                    Thread.sleep(100);
                }
            }
            catch (InterruptedException eI) { }
            catch (Exception e) { e.printStackTrace(); }
        }

        // Cleared here too so that cleanup logs out even after a failed login.
        m_initialing = false;
        cleanup();

        System.out.println("MSN module stop...");
        ConfigHandler.setEnabled(ConfigHandler.MSN, false);
        m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.OFFLINED, m_outString);
		
        return;

	}

    /**
     * Without a mapped session, a new one is requested and the loop waits up to
     * WAIT_JOIN_SESSION_TIME. A join by any participant or an abandon ends the wait, so the map is
     * checked again, and the message is dropped without a log entry if the session is still
     * missing.
     */
    void sendMessage(String loginName, String message) {

        try {
            if (!m_sessionMap.containsKey(loginName)) {
                int time = 0;
                m_inSession = false;
                buildSessions(loginName);  // try again
                while(!m_inSession && time < WAIT_JOIN_SESSION_TIME) {
                    Thread.sleep(100);
                    time += 100;
                }
            }

            if (m_sessionMap.containsKey(loginName)) {

                SwitchboardSession session = (SwitchboardSession) m_sessionMap.get(loginName);
                
                MimeMessage msg = new MimeMessage(message);
                // Kind 2 with an empty effect code sends the text as a plain chat message. Send
                // errors are logged.
                msg.setKind(2);
                msg.setEffectCode("");
                session.sendMessage(msg);
            }
        }
        catch (Exception e) { NpcMain.writeLog("MSN: send to " + loginName + " failed, " + e.getMessage()); }
    }

    class MsnListener extends MsnAdapter {

        /**
         * Keeps the first session seen for a login and wakes a waiting sendMessage.
         */
        public void whoJoinSession(SwitchboardSession session, MsnFriend friend) {

                String name = friend.getLoginName();
                if (!m_sessionMap.containsKey(name))
                    m_sessionMap.put(name, session);
                m_inSession = true;
        }

        /**
         * Only logins that were mapped are called again, so a participant leaving reopens a
         * session for later sends.
         */
        public void whoPartSession(SwitchboardSession session, MsnFriend friend) {
            
            if (m_sessionMap.remove(friend.getLoginName()) == null)
                return;

            try {
                msnm.doCall(friend.getLoginName());
            } catch (Exception e){}
        }

        public void switchboardSessionStarted(SwitchboardSession session) {
            System.out.println("Switchboard Session Start");
        
        }

        /**
         * Ends sendMessage's wait early, even though no session was added.
         */
        public void switchboardSessionAbandon(SwitchboardSession session, String msg)  {
            m_inSession = true;
        }

        /**
         * m_outString is written before m_loginHandled, so loginMsn and run see the message once
         * they stop waiting.
         */
        public void loginError(String systemMessage)
        {
            if (systemMessage.equals("911"))
            {
            	m_outString= "MSN login err.911 - Authentication failed";
            }
            else if (systemMessage.equals("921"))
            {
            	m_outString= "MSN login err.921 - Server too busy";
            }
            else m_outString= "MSN login err." + systemMessage;
            
            System.err.println(m_outString);
        	m_loginFailed = true;
        	m_loginHandled = true;
        }

        public void loginComplete(MsnFriend friend)
        {	
            System.out.println("MSN login completed");
        	m_loginHandled=true;
        }

        public void logoutNotify()
        {
        	if(!m_loginFailed) {
        	}
        }        

        public void buddyListModified()
        {
        }

        public void whoAddedMe(MsnFriend friend)
        {
        }        

        public void listOnline(MsnFriend friend)
        {
        }

        /**
         * Only reports the reason codes; the friend list is not changed.
         */
        public void addFailed(int reason) {
            switch (reason) {
                    case 205:
                    case 208:
                        System.err.println("add.fail.unknown-user");
                        break;
                    case 210:
                        System.err.println("add.fail.overflow");
                        break;
                    case 215:
                        System.err.println("add.fail.exist");
                        break;
            }
        }
        
        public void allListUpdated() { }
    
    }

}
