package com.quadefen.Jnpc;

import com.quadefen.Jnpc.utl.TempThread;

import java.util.ArrayList;

/**
 * Same as ConfigUpdateThread, except argument 1 is ignored and an empty string is passed instead.
 */
class ConfigClearThread extends TempThread
{
    ConfigClearThread(ConfigUpdate configUpdate, ArrayList arguments) {
        super(arguments);
        this.configUpdate = configUpdate;
    }
    /**
     * This runs on the new thread, so a ClassCastException from argument 0 or 2 ends only this
     * thread.
     */
    public void run()
    {
        // Argument 2 is still read, so the argument list needs at least three entries.
        configUpdate.m_mainObj.ConfigUpdate((String)getArgument(0), "", (String) getArgument(2));
    }
    private final ConfigUpdate configUpdate;
}
