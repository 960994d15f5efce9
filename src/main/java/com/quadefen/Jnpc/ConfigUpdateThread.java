/*
 * Runs, on its own thread, one call that passes the first three stored arguments, cast to String,
 * to ConfigUpdate on configUpdate's m_mainObj.
 */
package com.quadefen.Jnpc;

import com.quadefen.Jnpc.utl.TempThread;

import java.util.ArrayList;

class ConfigUpdateThread extends TempThread
{
    ConfigUpdateThread(ConfigUpdate configUpdate, ArrayList arguments) {
        super(arguments);
        this.configUpdate = configUpdate;
    }
    public void run()
    {
        configUpdate.m_mainObj.ConfigUpdate((String)getArgument(0), (String)getArgument(1), (String)getArgument(2));
    }
    private final ConfigUpdate configUpdate;
}
