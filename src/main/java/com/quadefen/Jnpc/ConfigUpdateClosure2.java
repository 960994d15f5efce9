package com.quadefen.Jnpc;

import com.quadefen.Jnpc.utl.TempThread;

import java.util.ArrayList;

/**
 * Same as ConfigUpdateClosure, except argument 1 is ignored and an empty string is passed instead.
 */
class ConfigUpdateClosure2 extends TempThread
{
    ConfigUpdateClosure2(ConfigUpdate outerTmp, ArrayList arguments) {
        super(arguments);
        configUpdate = outerTmp;
    }
    public void run()
    {
        // Argument 2 is still read, so the argument list needs at least three entries.
        configUpdate.m_mainObj.ConfigUpdate((String)getArgument(0), "", (String) getArgument(2));
    }
    	//outer class
    private final ConfigUpdate configUpdate;
}
