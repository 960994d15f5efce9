/*
 * Keeps an in-memory registry from agent IP to an ArrayList of Device objects, told apart by their
 * uid field. An agent must first be added with addAgent; only then will addAgentController store
 * devices under it. The remove methods close devices, ignore any exception, and drop the agent
 * key, so later lookups on that IP find nothing.
 */
package com.quadefen.Jnpc;

import autoraidclass.Device;

import java.util.ArrayList;
import java.util.HashMap;

// Maps each agent IP to the list of controller devices reached through it.
public class AgentsTree
{
    HashMap m_agentMap;
    public void addAgent(String agentIp)
    {
        // A repeated add keeps the existing list, so devices already stored under that IP are not
        // lost.
        if (m_agentMap.containsKey(agentIp))
            return;

        ArrayList ctrls = new ArrayList();
        m_agentMap.put(agentIp, ctrls);
    }
    public void addAgentController(String agentIp, Device device)
    {
        // An unknown agent is ignored without error, and a device whose uid is already listed is
        // skipped, so each uid appears at most once per agent.
        if (! m_agentMap.containsKey(agentIp))
            return;

        ArrayList ctrls = (ArrayList) m_agentMap.get(agentIp);
        for(int i=0; i < ctrls.size(); ++i) {
            Device ctrl = (Device) ctrls.get(i);
            if (ctrl.uid == device.uid)
                return;
        }
        ctrls.add(device);
    }
    
    public int agentCount() {return m_agentMap.size();}

    public AgentsTree()
    {
        m_agentMap = new HashMap();
    }

    public HashMap getAgentMap() {return m_agentMap;}

    public Device getDevice(String agentIp, int uid)
    {
        // Precondition: agentIp must be registered, since the list is used without a null check.
        ArrayList ctrls = (ArrayList) m_agentMap.get(agentIp);
        for (int i =0; i < ctrls.size(); ++i) {
            Device dv = (Device) ctrls.get(i);
            if (dv.uid == uid) 
                return dv;
        }
        return null;
    }
    
    public ArrayList getDevices(String agentIp)
    {
        if (! m_agentMap.containsKey(agentIp))
            return new ArrayList();

        // Returns the stored list itself, so adding to or removing from it changes the registry
        // directly.
        return (ArrayList) m_agentMap.get(agentIp);
    }

    public boolean isAgentAvailable(String agentIp)
    {
        return m_agentMap.containsKey(agentIp);
    }

    public void removeAndCloseAllAgents()
    {
        ArrayList list = new ArrayList(m_agentMap.keySet());
        for (int i=0; i < list.size(); ++i) {
            String agentIp = (String) list.get(i);
            ArrayList devices = (ArrayList) m_agentMap.get(agentIp);
            for (int j = 0; j < devices.size(); ++j) {
                Device device = (Device) devices.get(j);
                device.removeAllEvtListener();
                // Close failures are swallowed so one bad device does not stop the rest from
                // closing.
                try { device.close();} catch(Exception f) {}
            }
        }
        m_agentMap.clear();
    }

    public void removeAndCloseDevice(String agentIp)
    {
        ArrayList list = (ArrayList)m_agentMap.get(agentIp);
        for (int i=0; i < list.size(); ++i) {
            Device  device = (Device)list.get(i);
            device.removeAllEvtListener();
            try { device.close(); } catch(Exception e) {}
        }
        m_agentMap.remove(agentIp);
    }

    public void removeDevice(String agentIp, int uid)
    {
        ArrayList ctrls = (ArrayList) m_agentMap.get(agentIp);
        for(int i=0; i < ctrls.size(); ++i) {
            Device dv = (Device)ctrls.get(i);
            if (dv.uid == uid) {
                try{dv.close();} catch(Exception e) {}
                ctrls.remove(i);
                // Removing the last device also drops the agent. For example, with one device left
                // under an IP, after this call isAgentAvailable returns false and
                // addAgentController ignores that IP until addAgent is called again.
                if (ctrls.size() == 0)
                    m_agentMap.remove(agentIp);

                return;
            }
        }
    }
}
