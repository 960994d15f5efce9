/*
 * Daemon thread, so it never keeps the JVM running, holding an argument list read back by index.
 */
package com.quadefen.Jnpc.utl;

import java.util.ArrayList;

public class TempThread extends java.lang.Thread
{
    ArrayList args;

    public TempThread(ArrayList arguments)
    {
        args = arguments;
        setDaemon(true);
    }

    public Object getArgument(int which)
    {
        return args.get(which);
    }
}
