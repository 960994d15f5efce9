/*
 * Thread that runs one m_jaldeRo.refresh call for the given ConnectJob on the given NpcMain, so
 * the caller need not wait for it.
 */
package com.quadefen.Jnpc;

import jaldero.ConnectJob;

class RefreshJobThread extends Thread
{
    private final NpcMain npcMain;
    private final ConnectJob jobObj;

    RefreshJobThread(NpcMain npcMain, ConnectJob jobObj)
    {
        this.npcMain = npcMain;
        this.jobObj = jobObj;
    }

    public void run()
    {
        npcMain.m_jaldeRo.refresh(jobObj);
    }
}
