/*
 * Thread that calls m_jaldeRo.refreshAll() on the given NpcMain once, off the caller's thread.
 */
package com.quadefen.Jnpc;

class RefreshAllThread extends Thread
{
    private final NpcMain npcMain;

    RefreshAllThread(NpcMain npcMain)
    {
        this.npcMain = npcMain;
    }

    public void run()
    {
        npcMain.m_jaldeRo.refreshAll();
    }
}
