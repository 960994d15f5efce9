/*
 * Runs an external command line in a given directory on its own thread, taking the directory and
 * the command string from the first two TempThread arguments. The output is read and thrown away
 * until the process closes it, and any failure is printed.
 */
package com.quadefen.Jnpc;

import com.quadefen.Jnpc.utl.TempThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

class PluginThread extends TempThread
{
    private final NpcMain npcMain;
    PluginThread(NpcMain npcMain, ArrayList arguments)
    {
        super(arguments);
        this.npcMain = npcMain;
    }

    public void run()
    {
        File dir = (File)this.getArgument(0);
        String commandLine = (String)this.getArgument(1);
        try
        {
            System.out.println(commandLine);
            // The command is trimmed and split on runs of whitespace, so quoted arguments that
            // contain spaces are split too; stderr is merged into stdout so that one reader drains
            // both.
            Process p = new ProcessBuilder(commandLine.trim().split("[ \t\n\r\f]+")).directory(dir).redirectErrorStream(true).start();

            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

            // drain the process output until it ends
            while (input.readLine() != null)
                ;
            input.close();
        }catch(Exception err)
        {
            err.printStackTrace();
        }

    }
}
