package com.quadefen.Jnpc;

import com.quadefen.Jnpc.utl.ServiceBase;
import com.quadefen.Jnpc.utl.TempThread;

import java.util.ArrayList;

class ServiceInitThread extends TempThread
{

    ServiceInitThread(NpcMain npcMain, ArrayList arguments)
    {
        super(arguments);
    }

    public void run()
    {
         // Argument 0 is the map key and argument 1 is the service. Reusing a name replaces the
         // earlier entry, and a failed init then removes the name entirely.
         String serviceName = (String)this.getArgument(0);
         ServiceBase serviceObj = (ServiceBase)this.getArgument(1);

         // in the map before initialize() starts the service, so that an event it takes at once finds it
         NpcMain.m_serviceMap.put(serviceName, serviceObj);
         if(!serviceObj.initialize())
         {
             NpcMain.m_serviceMap.remove(serviceName);
             NpcMain.writeLog("Service "+serviceName+" initial failed, service is terminated");
         }

    }
}
