/*
 * Answers discovery probes on a multicast socket. A background thread receives datagrams, and when
 * one is exactly the two-byte marker it sends back the marker, the local host's address, the port
 * and a version string to the address and port given to the constructor. start() launches that
 * thread once, and setVersion() changes the version string in later replies.
 */
package com.quadefen.Jnpc.utl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Hashtable;

public class MottagareSvr implements Runnable 
{   
   MulticastSocket so;                  
   /**
    * The thread is created with this object and runs runJnpc(), so start() can be called only
    * once, as Thread.start() requires.
    */
   Thread aktivitet = new Thread(this); 
   InetAddress iadr = null;              
   Hashtable m_npcSvrs;                   
   String    m_version = "1.0"; 
   int port;                            
   
   //******************************************************************************
   // MottagareSvr
   //******************************************************************************
   public MottagareSvr(MulticastSocket nm, InetAddress nIadr,int nport )
   { 
     m_npcSvrs  = new Hashtable();
     so   = nm;	// Sätt multicastsocketen
     iadr = nIadr;      
     port = nport;
   } 
   
   //******************************************************************************
   // run
   //******************************************************************************
   public void run()
   { 
      runJnpc();
   } 
  
   //******************************************************************************
   // runJnpc
   //****************************************************************************** 
   private void runJnpc()
   { 
     byte[] data = new byte[1024]; // buffer för inkommande meddelanden

     while(true)
     {
      try 
      {
       // Vänta på inkommande meddelande
       DatagramPacket packet = new DatagramPacket(data, data.length);
       so.receive(packet);

       // Only a datagram of exactly these two bytes gets a reply, and any other datagram is
       // ignored.
       if ((packet.getLength() == 2) && (data[0] == -6) && (data[1] == -2)) 
         sendNpcSvrData(m_version);    
         
      } 
      catch(IOException ie) 
      { 
        System.out.println("I/O wrong");
        // Any receive error ends the loop and with it the thread, so no further probes are
        // answered.
        break;
      } 
     }
   }  
   
   //******************************************************************************
   // sendNpcSvrData
   //******************************************************************************
   private void sendNpcSvrData(String version)
   { 
     byte[] data = new byte[1024]; // buffer för utgående meddelande
     int length = 0; 
    
     data[0] = -6;  // 0xfa
     data[1] = -2;  // 0xfe
    
     InetAddress tiadr=null;
     try {
       tiadr = InetAddress.getLocalHost();
     } catch (Exception e) {
       System.out.println("no local address");
       return;
     }
     // Copies the first four bytes of the local address into bytes 2 to 5, which is the whole
     // address for IPv4.
     System.arraycopy(tiadr.getAddress(),0,data,2,4);
          
     int convertvalue = port;
     // The port is written low byte first into bytes 6 to 9, e.g. 5000 (0x1388) becomes 0x88,
     // 0x13, 0, 0.
     for (int i=6;i<10;i++)
     { 
       data[i] = (byte)(convertvalue & 0xFF);
       convertvalue = convertvalue >> 8;
     }     
     
     // Byte 10 holds the version length and the version text follows, so "1.0" gives length 3 and
     // a 14-byte packet.
     data[10] = (byte) (version.length() & 0xFF) ;
     length = 11 + version.length();
     System.arraycopy(version.getBytes(), 0, data,11, version.length());
    
     // The reply goes to the address and port given to the constructor, the same port written into
     // the payload.
     DatagramPacket packet = new DatagramPacket(data,length,iadr,port);
     System.out.println(iadr.getHostAddress());
     
     try
     { 
      System.out.println("send out");
      so.send(packet); 	
     }	
     catch(IOException ie) 
     { 
      System.out.println("io error");
     }
   }    
   
   //******************************************************************************
   // setVersion
   //******************************************************************************
   public void setVersion(String version)
   {
      if(version != null)
         m_version = version;
   } 

   //******************************************************************************
   // start
   //******************************************************************************   
   public void start()
   { 
      aktivitet.start();
   } 
}
