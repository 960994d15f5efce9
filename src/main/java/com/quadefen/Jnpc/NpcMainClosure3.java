package com.quadefen.Jnpc;

import jaldero.ConnectJob;

class NpcMainClosure3 extends Thread
{
    private final NpcMain npcMain;
    private final ConnectJob jobObj;

    NpcMainClosure3(NpcMain npcMain, ConnectJob jobObj)
    {
        this.npcMain = npcMain;
        this.jobObj = jobObj;
    }

    public void run()
    {
        npcMain.m_jaldeRo.refresh(jobObj);
    }
}
