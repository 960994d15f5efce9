/*
 * Command-line entry point that calls stopRootAgentService on the shared NpcMain.npcMain instance.
 */
package com.quadefen.Jnpc;

public class NpcMainStop
{
    public static void main(String[] args)
    {
        NpcMain.npcMain.stopRootAgentService();
    }
}
