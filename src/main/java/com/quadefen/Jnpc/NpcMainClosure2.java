package com.quadefen.Jnpc;

class NpcMainClosure2 extends Thread
{
    private final NpcMain npcMain;

    NpcMainClosure2(NpcMain npcMain)
    {
        this.npcMain = npcMain;
    }

    public void run()
    {
        npcMain.m_jaldeRo.refreshAll();
    }
}
