/*
 * Pages queued events through the native NPC modem interface on a serial device. initialize reads
 * the recipient thresholds and the device name, replaces the device with a per-OS default when it
 * is missing or set on Windows, saves that choice and starts the thread. run opens the modem and
 * then polls the queue every 100 ms, paging each event whose severity meets at least one recipient
 * threshold. On any exit it terminates the modem and reports OFFLINED with m_outString.
 */
package com.quadefen.Jnpc.utl;

import QuadeFen.NPC;

import autoraidclass.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.List;

public class Pager extends ServiceBase {


	NPC m_Pager;

    int m_srvSeverity;
    String m_strDevice = "";
    String m_outString = "";

	public Pager(NpcMain npcMain, Integer modId, String modString) {

        super(npcMain, modId, modString);

	}

	protected void EvtNotifyProc(Device devInst, ArrayList evtDataList){

		return;

	}

	public int UpdateNotifyProc(String key, String value, String oldValue) {

		return 0;

	}

	public void cleanup() {

		baseCleanUp();

        if (m_Pager != null){
            m_Pager.TermPager();
            m_Pager = null;
        }

		return;

	}

	public int configCheck(String key, String value, String oldValue) {

		return 0;
	}

	public boolean initialize() {

        ConfigHandler.setEnabled(ConfigHandler.PAGER, false);
        boolean fixed = false;

        m_srvSeverity = NpcMain.cfgHandler().LoadIntKey("PAGER_SEVERITY");
        m_strDevice = NpcMain.cfgHandler().getProperty("PAGER_DEVICE", "");

		getRecipAndSeverity("PAGER", "PAGER_RECIPIENT");

        // On Windows any device is cleared. Elsewhere an empty device gets a default: Linux gives
        // "ttyS0" and AIX gives "tty0", while an OS or architecture not listed stays empty but is
        // still saved as fixed.
        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");

        // smart fix
        if (os.startsWith("Windows") && m_strDevice.length() != 0) {
            m_strDevice = ""; // no device setting under Windows
            fixed = true;
        }
        
        if (!os.startsWith("Windows") && m_strDevice.length() == 0) {
        
            if (os.startsWith("Solaris") || os.startsWith("SunOS")) {
                if (arch.startsWith("x86"))
                    m_strDevice = "cua0";
                else if (arch.startsWith("sparc"))
                    m_strDevice = "cua/a";
            }
            else if (os.startsWith("Linux"))
                m_strDevice = "ttyS0";
            else if (os.startsWith("AIX"))
                m_strDevice = "tty0";
            
            fixed = true;
        }

        // The fixed device is written back to the configuration, so the next start keeps it.
        if (fixed) {
            m_npcMain.setCfgVariable("PAGER_DEVICE", m_strDevice);
            m_npcMain.saveCfg2BinFile();
            System.out.println("OS: " + os + ", arch: " + arch);
            System.out.println("Smart fix Pager device to: " + m_strDevice);
        }

		start();

		return true;

	}

	public void run () {

        String strContent = "";
        System.out.println("Pager module start...");
        ConfigHandler.setEnabled(ConfigHandler.PAGER, true);

        m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.ONLINED, null);

        // Initialize the Pager modem
        boolean result = false;

        // Missing native or class files map to svrMsg6_11 and other exceptions to svrMsg6_10; the
        // two Error types need their own catches because they are not Exceptions. If InitPager
        // just returns false, m_outString stays empty.
        try {
            m_Pager = new NPC();
            result = m_Pager.InitPager(m_strDevice);
        }
        catch (UnsatisfiedLinkError eU) { 
            NpcMain.writeLog("Pager initial failed in loading IFTNPC libray, check the file and your path setting.");
            m_outString = "SVRMSG:svrMsg6_11";
        } 
        catch (Exception eE) { 
            NpcMain.writeLog("Pager initial error, maybe modem is not present");
            m_outString = "SVRMSG:svrMsg6_10";
        }
        catch (NoClassDefFoundError eN) {
            NpcMain.writeLog("Pager initial failed in loading IFTNPC libray, check the file and your path setting.");
            m_outString = "SVRMSG:svrMsg6_11";
        }

        // Without a working modem the loop is skipped and the thread goes straight to cleanup.
        if (result) {
            List queueOBj = getQueueObj();
            try {

                while (!Thread.currentThread().isInterrupted()) {

                    if (queueOBj.size() > 0){
                        EventBase evtBase = (EventBase)queueOBj.get(0);
                        ArrayList evtDataList = evtBase.evtObjs;
                        
                        // strContent is reset for each event, so every page carries a single event
                        // line. With thresholds [4,2], an event of severity 3 is paged through the
                        // second entry.
                        for (int i=0; i< evtDataList.size(); i++){
                            strContent = "";
                            EventObj evt = (EventObj) evtDataList.get(i);
                            int evtSeverity = evt.severity;

                            for (int j = 0; j < m_vRecipient.size(); j++) {
                                int severity = ((Integer) m_vSeverity.get(j)).intValue();
                                
                                // The page names no recipient, so the event is paged once, as
                                // soon as one recipient's severity is met.
                                if(evtSeverity >=severity) {
                                    strContent = strContent + evt.fullEvtString + "\r\n";
                                    m_Pager.SendPager(strContent);
                                    break;
                                }
                            }
                        }
                        queueOBj.remove(0);
                    }
                    Thread.sleep(100);
                }
            }
            catch (InterruptedException eI) { }
            catch (Exception e) { e.printStackTrace();}
        }
        // cleanup already calls TermPager and nulls m_Pager before the OFFLINED report below.
        cleanup();
		
        System.out.println("Pager module stop...");
        ConfigHandler.setEnabled(ConfigHandler.PAGER, false);
        m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.OFFLINED, m_outString);
		
        if (m_Pager != null)
            m_Pager.TermPager();

        return;

	}

}
