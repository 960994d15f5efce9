/*
 * Sends each queued event to every configured recipient whose severity threshold it meets, by two
 * routes. One route is an ONC RPC exchange over one shared UDP socket: a portmapper GETPORT
 * lookup, then a call to the port it returns, with the message as an XDR byte string. The other
 * route is a NetBIOS node status query on UDP 137, then a TCP session on port 139 that carries the
 * text in an SMB frame. initialize binds the socket and starts the module, run polls the queue,
 * and BroadcastGenerate starts worker threads for each recipient. The RPC workers share the encode
 * and decode buffers, their offsets, wPort, m_uiXid and the socket, and they take turns by locking
 * m_bSendBuf.
 */
package com.quadefen.Jnpc.utl;

import autoraidclass.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The broadcast module sends event messages to the configured recipients
 * through the rwall RPC service and the Windows Messenger service.
 * Each message consists of the name of the controller, its ID and the
 * event string.
 */
public class Broadcast extends ServiceBase {
	
	/**
	 * Standard ONC RPC values: message type CALL, RPC version 2, the portmapper program and
	 * version, its GETPORT procedure, and its well-known UDP port.
	 */
	int RPC_TYPE_CALL          = 0;
	int RPC_MSG_VERS           = 2;
	int PORTMAP_PROG           = 100000;
	int PORTMAP_PROG_VER       = 2;
	int PORTMAP_PROC_GETPORT   = 3;
	int PORTMAP_PORT           = 111;
	/**
	 * Program, version and procedure of the second call; its port is what the GETPORT lookup
	 * returns.
	 */
	int WALL_PROG              = 100008;
	int WALL_PROG_VER          = 1;
	int WALL_PROC              = 2;
	/**
	 * Protocol number passed in the GETPORT arguments, so the lookup asks for the program's UDP
	 * port.
	 */
	int IPPROTO_UDP            = 17;
	/**
	 * Bounds of the local port range that initialize tries to bind, scanning downward from the end
	 * value.
	 */
	int PRIVILEGE_PORT_END     = 1023;
	int PRIVILEGE_PORT_START   = 600;
	/**
	 * Overall deadline of one DoRpcTransaction, and the receive timeout applied to each single
	 * attempt.
	 */
	int DEF_TRANS_TIME_OUT     = 60;  			//seconds
	int DEF_RECV_TIME_OUT      = 5; 			//seconds
	/**
	 * Action codes for DecodeReply: the first stores the returned port into wPort, the second
	 * expects an empty result.
	 */
	int ACT_GET_RESULT_PORTMAP = 0;
    int ACT_GET_RESULT_VOID    = 1;
	
	/**
	 * Local host name in upper case. It serves as the calling NetBIOS name and as the sender name
	 * in the SMB message.
	 */
	String host;
    
    /**
     * Shared UDP socket for every RPC request and reply; m_nPort holds the port bound in
     * initialize.
     */
    DatagramSocket m_sock = null;
    int      m_nPort = 0;
    /**
     * Port from the last GETPORT reply. It is reset to 0 before each lookup, so 0 afterwards means
     * no port was registered.
     */
    int      wPort = 0;
    boolean  m_bUpdate = false;
    /**
     * RPC transaction id counter, kept within 0x40000000..0x5fffffff by BuildCallDataHead.
     */
    int      m_uiXid = 0;
    
    /**
     * XDR encode buffer and its write offset. The array is also the lock that serializes the RPC
     * worker threads.
     */
    byte[]       m_bSendBuf = new byte[4096];
    int          m_sendPoint = 0; 
    /**
     * Read offset into m_bRecvBuf, moved by XdrGetLong and reset before each receive and each
     * decode.
     */
    int          m_recvPoint = 0;
    byte[]       m_bRecvBuf = new byte[4096];
    
    int m_maxReceiver;
    int m_srvSeverity;
    String m_strKey;
    String m_strValue;
    
    /**
     * Resolves the local host name for host. Any failure, including a resolver exception, leaves
     * the fixed name "ROOTAGENT".
     */
    public Broadcast(NpcMain npcMain, Integer modId, String modString) {
        super(npcMain, modId, modString);

        try
        {
            host = InetAddress.getLocalHost().getHostName();
            host = host.toUpperCase();
        }
        catch (Exception e)
        {
            host = "ROOTAGENT";
            
        }
    }

    /**
     * Accepts every configuration change by returning 0 without looking at the values.
     */
    public int configCheck(String key, String value, String oldValue) {
        return 0;
    }
    
    /**
     * Does nothing with device events passed here; delivery works only from the queue polled in
     * run.
     */
    protected void EvtNotifyProc(Device dev, ArrayList events) {
        return ;
    }

    protected int UpdateNotifyProc(String key, String value, String oldValue) {
        return 0;
    }
    
    /**
     * Keeps the module marked disabled until run starts, loads the severity settings, prepares the
     * RPC socket and starts the module; it returns true whatever the bind outcome.
     */
    public boolean initialize() {
         ConfigHandler.setEnabled(ConfigHandler.BROADCAST, false);

         m_srvSeverity = NpcMain.cfgHandler().LoadIntKey("BROADCAST_SEVERITY");
         // getRecipAndSeverity receives the module key and the recipient key; BroadcastGenerate
         // later reads m_vRecipient and m_vSeverity as parallel lists.
         getRecipAndSeverity ("BROADCAST", "BROADCAST_RECIPIENT");
         
         
         //bind specific socket
         try
         {
             // The socket is created unbound, with a null address, so the loop below can choose
             // its port.
             m_sock = new DatagramSocket(null);
         }
         catch(Exception e)
         {}
         
         // The socket is made unbound, then tries local ports 1023 down to 600 and stops at the
         // first bind that succeeds. If every bind throws, the loop leaves m_nPort at 599 and the
         // first send binds the socket to any free port.
         for ( m_nPort = PRIVILEGE_PORT_END; m_nPort >= PRIVILEGE_PORT_START; --m_nPort )
         {
             try
             {
                 m_sock.bind(new InetSocketAddress(m_nPort));
             } 
             catch (SocketException e)
             {
                 continue;
             } 
             break;
         }
         // Prints the bound port, or 599 when every bind attempt failed.
         System.out.println("Broadcast bind in port " + m_nPort);

         start();
         return true;
    }
    
    /**
     * Reports the module online, then handles at most one queued EventBase per pass with a 100 ms
     * sleep after each pass. An interrupt or any other exception ends the loop, and then the
     * module cleans up and reports itself offline.
     */
    public void run() {
         System.out.println("Broadcast module start...");
         
         ConfigHandler.setEnabled(ConfigHandler.BROADCAST, true);
         m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ONLINED, null);
         
         EventBase evtBase;
         List queueOBj = getQueueObj();
         
         try
         {
             while ( !Thread.currentThread().isInterrupted() )
             {
                 if(queueOBj.size() > 0)
                 {
                     // The head event is only read here; it is removed after all of its EventObj
                     // entries have been handed to BroadcastGenerate.
                     evtBase = (EventBase) queueOBj.get(0);
                     ArrayList evtDataList = evtBase.evtObjs;
                 
                     for(int j = 0; j < evtDataList.size(); j++)
                         BroadcastGenerate (evtBase, (EventObj)evtDataList.get(j));
                   
                     queueOBj.remove(0);
                 }
                 // The sleep is where an interrupt is usually caught, as InterruptedException,
                 // which ends the loop quietly.
                 Thread.sleep(100);           
             }
         }
         catch(InterruptedException ie)
         {}
         catch(Exception e)
         {
             e.printStackTrace();
         }

         // Closing the shared socket makes a receive still blocked in a worker thread fail, so
         // that transaction returns -1.
         cleanup();
         
         System.out.println("Broadcast module stop...");
         
         ConfigHandler.setEnabled(ConfigHandler.BROADCAST, false);
         m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED, null);
    } 
    
    /**
     * Releases the base module resources, then closes the RPC socket; it assumes initialize
     * created m_sock.
     */
    public void cleanup() {
    	baseCleanUp();
    	
        m_sock.close();
    }

    /**
     * For each non-empty recipient whose threshold is met, this builds "Name:<ctlName>, ID <uid>,
     * <orgEvtString>", starts a WindowsMessenger and starts an RPC worker thread. For example,
     * with threshold 3, an event of severity 2 is skipped and one of severity 3 or 4 is sent. It
     * returns 0 in every case.
     */
    int BroadcastGenerate (EventBase evtBase, EventObj evtObj)
    {
         for ( int i = 0; i < m_vRecipient.size(); ++i )
         {
             String recip = (String) m_vRecipient.get(i);

             if ( 0 == recip.length() )
                 continue;

             int severity = ((Integer) m_vSeverity.get(i)).intValue();
             if ( !(evtObj.severity >= severity) )
                 continue;

             /* get message */
             String msg = new StringBuffer()
                 .append("Name:").append(evtBase.ctlName).append(", ")
                 .append("ID ").append(evtBase.uid).append(", ")
                 .append(evtObj.orgEvtString).toString(); 
             // args is final, so the anonymous thread's run can read the recipient and the message
             // from it.
             final ArrayList args = new ArrayList();

             args.add(recip);
             args.add(msg);
            
             // The constructor starts its own threads, so the object needs no reference here.
             new WindowsMessenger(this, recip, msg);
             
             TempThread tmp = new TempThread(args)
             {
                 public void run() {
                     // All workers share the buffers, the offsets, wPort, m_uiXid and m_sock, so
                     // they run one at a time. A recipient that stalls up to the 60 s deadline
                     // delays every later one.
                     synchronized(m_bSendBuf) {
                         
                         String recip = (String)args.get(0);
                         String evtString = (String)args.get(1);
    
                         // Zeroing both buffers means unread bytes of a short reply decode as 0.
                         // wPort is reset so an earlier recipient's port cannot be reused.
                         Arrays.fill(m_bSendBuf, (byte)0);
                         Arrays.fill(m_bRecvBuf, (byte)0);
                         wPort = 0;
                         
                         /* generate message data */
                         /* portmap call data head */
                         BuildCallDataHead (PORTMAP_PROG, PORTMAP_PROG_VER, PORTMAP_PROC_GETPORT );
                         /* portmap call data params */
                         BuildParamsPortMap ( WALL_PROG, WALL_PROG_VER );
                         /* send request and get reply */
                         byte[] out = new byte[m_sendPoint];
                         try
                         {
                             System.arraycopy(m_bSendBuf, 0, out, 0, m_sendPoint);
                         }
                         catch(Exception e)
                         {
                             System.out.println("m_bSendBuf size:" + m_bSendBuf.length + " out: " + out.length + " m_sendPoint: " + m_sendPoint);
                         }
                         
                         // The GETPORT request is 10 header words plus 4 argument words, 56 bytes
                         // in all, sent to port 111. Any send, receive or decode failure drops
                         // this recipient without another attempt.
                         if ( DoRpcTransaction (out, recip, PORTMAP_PORT) < 0 
                              || DecodeReply (ACT_GET_RESULT_PORTMAP) < 0 )
                             return;
                       
                         // The portmapper answers port 0 when the program is not registered for
                         // UDP, so no second call is made.
                         if ( 0 == wPort )
                         {
                             System.err.println ("rwall server not registered: " + recip);
                             return;
                         }
                         else
                         {
                             System.out.println ("br: rwall sever port=" + wPort);
                         }   
                       
                         //send the message to the rwall server
                         BuildCallDataHead (WALL_PROG, WALL_PROG_VER, WALL_PROC );
                         // The text is encoded with the platform default charset before it is
                         // placed as an XDR byte string.
                         BuildParamsWall (evtString.getBytes());
                         // For a 10-byte message the call is 40 header bytes, a 4-byte length, 10
                         // text bytes and 2 pad bytes, 56 bytes in all.
                         out = new byte[m_sendPoint];
                         System.arraycopy(m_bSendBuf, 0, out, 0, m_sendPoint);
                         // A void reply is decoded only to check status; the outcome is logged,
                         // and the thread ends either way.
                         if ( DoRpcTransaction (out, recip, wPort) < 0 
                              || DecodeReply (ACT_GET_RESULT_VOID) < 0 )
                             return;
                    }
                 }
             };  
             tmp.start();
         }
    
         return 0;

    }
    
    /**
     * Restarts m_sendPoint at 0, then writes ten XDR words (40 bytes): xid, CALL, RPC version,
     * program, version, procedure, and a null credential and verifier, each flavor 0 with length
     * 0. The xid starts at 0x40000000 and returns there once a value above 0x5fffffff, or 0, would
     * be used.
     */
    void BuildCallDataHead (int uiProg, int uiVer, int uiProc)
    {
        m_sendPoint = 0;    
        if ( 0 == m_uiXid || m_uiXid > 0x5fffffff )
        {
            m_uiXid = 0x40000000;
            System.out.println("Set uix = " + m_uiXid);
        }
        XdrPutLong ( m_uiXid++ );
        XdrPutLong ( RPC_TYPE_CALL );
        XdrPutLong ( RPC_MSG_VERS );
        XdrPutLong ( uiProg );
        XdrPutLong ( uiVer );
        XdrPutLong ( uiProc );    
        /* xdr auth null (8 bytes) */
        XdrPutLong ( 0 );    
        XdrPutLong ( 0 );
        /* xdr auth null verifier (8 bytes) */
        XdrPutLong ( 0 );
        XdrPutLong ( 0 );
    }

    /**
     * GETPORT arguments: program, version, protocol 17, and a port word that is sent as 0.
     */
    void BuildParamsPortMap (int uiProg, int uiVer)
    {
        XdrPutLong ( uiProg );
        XdrPutLong ( uiVer );
        XdrPutLong ( IPPROTO_UDP );
        XdrPutLong ( 0 );
    }

    /**
     * Encodes an XDR byte string as a length word, the bytes, then zero padding up to a multiple
     * of 4. For example, length 10 has residue 2 and gets 2 pad bytes; length 12 gets none.
     */
    void BuildParamsWall (byte[] sMsg)
    {
        int uiLen = sMsg.length;    
        int uiResidue = uiLen % 4;
        if (0 != uiResidue)
            uiResidue = 4 - uiResidue;
        XdrPutLong (uiLen);
        XdrPutBytes (sMsg);
        XdrPutNullBytes (uiResidue);    
    }

    /**
     * Writes the int big-endian at m_sendPoint and advances it by 4. Nothing checks the 4096-byte
     * limit except the array bounds.
     */
    void XdrPutLong (int ui)
    {
        m_bSendBuf[m_sendPoint++] = (byte)(ui >> 24 & 0xFF);
        m_bSendBuf[m_sendPoint++] = (byte)(ui >> 16 & 0xFF);
        m_bSendBuf[m_sendPoint++] = (byte)(ui >> 8 & 0xFF);
        m_bSendBuf[m_sendPoint++] = (byte)(ui & 0xFF);    
    }

    /**
     * Reads four bytes big-endian at m_recvPoint and advances it by 4. Each shifted byte is masked
     * to undo sign extension, so adding the parts works like OR.
     */
    int XdrGetLong ()
    {
        
        return ((int)m_bRecvBuf[m_recvPoint++] << 24 & 0xFF000000) + 
                ((int)m_bRecvBuf[m_recvPoint++] << 16 & 0x00FF0000) +
                ((int)m_bRecvBuf[m_recvPoint++] << 8 & 0x0000FF00) +
                ((int)m_bRecvBuf[m_recvPoint++] & 0x000000FF);  
    }

    /**
     * Appends the raw bytes at m_sendPoint and moves the offset past them.
     */
    void XdrPutBytes (byte[] pb)
    {
        System.arraycopy(pb, 0, m_bSendBuf, m_sendPoint, pb.length);
        m_sendPoint += pb.length;
    }

    /**
     * Appends uiLen zero bytes, the padding of BuildParamsWall.
     */
    void XdrPutNullBytes (int uiLen)
    {
        Arrays.fill(m_bSendBuf, m_sendPoint, m_sendPoint + uiLen, (byte)0);
        m_sendPoint += uiLen;
    }
      
    /**
     * Combines four bytes low-first, with the last byte unmasked. It serves only to compare the
     * request xid with the reply xid, so only equality of results matters.
     */
    int Byte2Int (byte[] data, int beg )
    {
        if (data.length < beg + 3)
         return -1;
      
        int result = (data[beg + 3] << 24) & 0xFF000000;
        result += (data[beg + 2] <<  16) & 0xFF0000;
        result +=  (data[beg + 1] <<  8) & 0xFF00;
        result +=   (int) data[beg] ;
       
        return result;
        
    }

    /**
     * Receives one datagram of up to 4096 bytes into m_bRecvBuf with a 5 s timeout. It returns 0
     * for a reply whose xid matches, 1 for a short or mismatched packet so the caller resends, and
     * -1 on timeout or error.
     */
    int ReadReply ()
    {    
        Arrays.fill(m_bRecvBuf, (byte)0);
       
        try
        {
             DatagramPacket packet = new DatagramPacket(m_bRecvBuf, m_bRecvBuf.length);
             
             m_sock.setSoTimeout(DEF_RECV_TIME_OUT * 1000);
             
             m_sock.receive(packet);
             
             // The request's first four bytes in m_bSendBuf are its xid, so a reply to an older
             // request does not match.
             if ( packet.getLength() < 4 || Byte2Int (m_bSendBuf, 0) != Byte2Int (m_bRecvBuf, 0) )
                 return 1; /* retry */        
        }
        catch(SocketTimeoutException e)
        {
             System.out.println("Broadcast: unix receive timeout");
             /* timeout from recvpkt */
             return -1;
        }
        catch(Exception e)
        {   
             e.printStackTrace();
             return -1;
        }

        return 0;
    }

 
    /**
     * Resolves strIp, a host name or literal address, and sends buf to that port from the shared
     * socket. It returns -1 when resolution or sending fails, and 0 otherwise. The parameter wPort
     * shadows the field.
     */
    int SendRequest ( byte[] buf, String strIp, int wPort)
    {    
        try
        {    
             InetAddress address = null;
             
             try
             {
                 address = InetAddress.getByName(strIp);
             }
             catch(Exception e)
             {
                 e.printStackTrace();
                 return -1;
             }
             
            DatagramPacket packet = new DatagramPacket( buf, buf.length, address, wPort);
       
            m_sock.send(packet);           
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return -1;
        }
    
        return 0;
    }

    /**
     * Sends and reads in a loop until 60 s have passed. A result of 0 or -1 from ReadReply returns
     * at once; only a 1 (stale or short packet) causes a resend. A receive timeout returns -1
     * immediately, so only a run of mismatched packets reaches the deadline.
     */
    int DoRpcTransaction ( byte[] pack, String strIp, int wPort)
    {
        long iFinalTm; /* transaction deadline in milliseconds */
        long iCurTm;
        int i;
        for ( i = 0, iCurTm = (new Date()).getTime(),
                iFinalTm = iCurTm + DEF_TRANS_TIME_OUT * 1000L;
             iCurTm < iFinalTm; ++i )
         {
             /* send request */
             if ( SendRequest (pack, strIp, wPort) < 0 )
                 return -1;
             /* read reply */
             m_recvPoint = 0;
             // m_recvPoint is reset just before it, so each reply is decoded from its start.
             int iRet;
             if ( (iRet = ReadReply ()) <= 0 )
                 return iRet;
             iCurTm = (new Date()).getTime();
         }
         timeoutProc ();
         System.err.println ("Broadcast: unix Transaction timeout: retry "
                              + i + " times in %d seconds" + DEF_TRANS_TIME_OUT);
     
         return -1;

    }

    void timeoutProc () 
    {
     
    }

    /**
     * Decodes a reply header from the start of m_bRecvBuf. The xid is skipped because ReadReply
     * already matched it; the message type must be 1 (REPLY). The reply status then selects
     * accepted (0) or denied (1), and any other status gives -1.
     */
    int DecodeReply ( int action )
    {    
        m_recvPoint = 0;
        int ui;
        
        /* skip xdr xid */
        XdrGetLong ();
        /* message type (1:reply) */
        if ( 1 != (ui = XdrGetLong ()) )
        {
            System.err.println ("Reply direction error: " + ui);
            return -1;
        }
        switch ( XdrGetLong () ) {
            case 0: /* accepted */
                return DecodeReplyAccepted (action);
            case 1: /* denied */
                return DecodeReplyRejected ();
            default: return -1;    
        }
    }

    /**
     * Reads the verifier flavor and length and requires a length of 0, leaving no verifier body to
     * skip; the log then shows the flavor. An accept status of 0 succeeds, and for the portmap
     * action the next word is the port. Any other status reads two more words as low and high,
     * which are 0 when the packet ended before them.
     */
    int DecodeReplyAccepted ( int action )
    {
     
        /* authverf 8 bytes */
        int ui = XdrGetLong ();   /* authverf (flavor) */
        int uiLow;
        if ( 0 != (uiLow = XdrGetLong ()) )/* authverf (len) */
        {
            System.err.println ("Reply authentication flavor error: " + ui);
            return -1;
        }
        
        if ( 0 == (ui = XdrGetLong ()) )/* 0: SUCCESS,executed to completion */
        {
            /* action is get return port number */
            if ( ACT_GET_RESULT_PORTMAP == action ) 
            {
                wPort = XdrGetLong ();
            }
            return 0;
        }
      
        /* error */
        uiLow = XdrGetLong ();
        int uiHigh = XdrGetLong ();

        System.err.println ( "Reply accepted error: "
                           + "status=" + ui
                           + ", low=" + uiLow
                           + ", high=" + uiHigh);
        return -1;
    }

    /**
     * Decodes a denied reply: status 0 carries the lowest and highest supported RPC versions, and
     * 1 carries an authentication reason code. Every branch returns -1.
     */
    int DecodeReplyRejected ()
    {
         int ui;
         switch ( ui = XdrGetLong () ) {
         case 0: /* RPC mismatch */
             int uiLow = XdrGetLong ();
             int uiHigh = XdrGetLong ();
             System.err.println ( "Reply rejected: RPC mismatch"
                                + ", low=" + uiLow
                                + ", high=" + uiHigh );
             return -1;
         case 1: /* authentication error */
             ui = XdrGetLong ();
             System.err.println ("Reply rejected: authentication why="+ ui );
             return -1;
         default:
             System.err.println ("Reply rejected: unknown status: " + ui );
             return -1;
         }    
    }

    /**
     * Delivers one message by NetBIOS. The constructor opens a private UDP socket and, if that
     * works, starts itself as a watchdog and a SendThread that queries the recipient's name and
     * then sends the message. Both threads are daemons, so they do not keep the JVM alive.
     */
    static class WindowsMessenger extends Thread {
        
        private final Broadcast broadcast;

        /*
        The NBT Port 137 is the NetBIOS Name Service Port
        */
        DatagramSocket socket;
        
        String receiver;
        String msg;
        
        /**
         * The watchdog limit in milliseconds. waitTime is the time counted so far, which the
         * handler sets back to 0 when it starts receiving.
         */
        int TIMEOUT = 10 * 1000;   //milliseconds
        int waitTime = 0;    
        
        SendThread handler;
        
        List recv = Collections.synchronizedList(new ArrayList());

        /**
         * 16-bit NBNS transaction id, per instance, raised before each query.
         */
        short transID = 0;
        
        WindowsMessenger(Broadcast broadcast, String recv, String message)
        {
            this.broadcast = broadcast;
            handler = new SendThread(this);
            setDaemon(true);
            // Copies of the recipient string, used as the query and TCP address, and of the
            // message text.
            receiver = new String(recv);
            msg = new String(message);
            
            
            // Without a socket, no thread is started and nothing is sent for this recipient.
            if ( !startNbnsNameService() )
                return;
            
            

            this.start();
            
            handler.setDaemon(true);
            handler.start();
        }
            
        
        /**
         * Combines len bytes low-first; for example bytes 0x34,0x12 give 0x1234.
         */
        int byte2Int(byte[] data, int begin, int len)
        {
            int result = 0;
            int j = 0;
            for (int i = begin; i < begin + len; i++, j++)
                result += (data[i] & 0xFF) << (j * 8);
    
            return result;
        }
            
        /**
         * Combines len bytes high-first; for example bytes 0x84,0x00 give 0x8400.
         */
        int byte2IntNet(byte[] data, int begin, int len)
        {
            int result = 0;
            int j = 0;
            for (int i = begin + len - 1; i >= begin; i--, j++)
                result += (data[i] & 0xFF) << (j * 8);
        
            return result;
        }
        
        /**
         * Takes a name from at most 15 bytes at offset and stops at the first NUL or space, so
         * "HOST" followed by spaces gives "HOST". With no terminator it keeps all 15 bytes, unless
         * fewer than 15 remain in data, in which case it returns null.
         */
        String getWorkstationName(byte[] data, int offset)
        {
            String str = null;
            int index = -1;
            int i;
            /* a NetBIOS name holds at most 15 characters followed by the suffix byte */
            int end = Math.min(data.length, offset + 15);
            for (i = offset; i < end; i++)
                if (data[i] == 0x00 || data[i] == 0x20)
                {
                    index = i;
                    break;
                }
            if (index == -1 && end == offset + 15)
                index = end;
        
            if (index != -1)
                str = new String(data, offset, index - offset);
        
            return str;
        }
            
        /**
         * Builds a 34-byte encoded name: a length byte of 32, then each of 16 bytes split into two
         * nibbles, each added to 'A' (0x41). Positions past data are filled with 'C','A', the
         * encoding of a space (0x20), and the last byte stays 0 as a terminator. For example, 0x2A
         * becomes 'C','K'.
         */
        byte[] level2EncodeNBT(byte[] data)
        {
            byte[] b = new byte[34];
        
            Arrays.fill(b, (byte)0x00);
        
            b[0] = 0x20;
            for (int i = 0; i < 16; i++)
                {
                if (i < data.length)
                    {
                    b[1 + i * 2] = (byte)(((data[i] & 0xF0) >> 4) + 0x41);
                    b[1 + i * 2 + 1] = (byte)((data[i] & 0x0F) + 0x41);
                    }
                else
                    {
                    b[1 + i * 2] = 0x43;
                    b[1 + i * 2 + 1] = 0x41;
                    }
                }
        
            return b;
        }
    
        
        /**
         * Works like level2EncodeNBT but takes at most 15 bytes of data, padding with spaces and
         * truncating longer names. The 16th byte is always encoded as 'A','D', the nibbles 0 and
         * 3.
         */
        byte[] level2EncodeNBTName(byte[] data)
        {
            byte[] b = new byte[34];
            
                Arrays.fill(b, (byte)0x00);
            
                b[0] = 0x20;
            
                for (int i = 0; i < 16; i++)
                {
                if (i < 15)
                    {
                    if (i < data.length)
                        {
                        b[1 + (i * 2)] = (byte)(((data[i] & 0xF0) >> 4) + 0x41);
                        b[1 + (i * 2) + 1] = (byte)((data[i] & 0x0F) + 0x41);
                        }
                    else
                        {
                        b[1 + (i * 2)] = 0x43;
                        b[1 + (i * 2) + 1] = 0x41;
                        }
                    }
                else
                    {
                    b[1 + (i * 2)] = 0x41;
                    b[1 + (i * 2) + 1] = 0x44;
                    }
                }
            
                return b;
                }
            
        public void run() {
    
            try
            {
                // Waits up to TIMEOUT (10 s) in 100 ms steps, then interrupts the handler and
                // closes the socket, which ends a receive that no answer came to. The handler
                // resets waitTime to 0 just before it starts receiving, so the 10 s are counted
                // from that point.
                while ( !isInterrupted() && !handler.isInterrupted() && waitTime < TIMEOUT)
                {
                    sleep(100);
                    waitTime += 100;
                }
                // Interrupting alone does not wake a blocked receive; closing the socket makes it
                // throw, and the handler's empty catch ends the thread.
                if ( !handler.isInterrupted() )
                    handler.interrupt();
                socket.close();
                
            } 
            catch(Exception e)
            {}
        }
        
        /**
         * Sends the node status query, waits on the messenger's socket for the answer, takes the
         * first name in it and hands that name to sendMessenger.
         */
        static class SendThread extends Thread{
            
            private final WindowsMessenger messenger;
            
            SendThread(WindowsMessenger messenger)
            {
                this.messenger = messenger;    
            }
            
            public void run() {
                
                // The query method returns null, so destName is set only from the reply below.
                String destName = messenger.sendNbnsNameServiceQueryRequest(messenger.receiver);
        
                byte[] data = new byte[512];
        
                try
                {
                    Arrays.fill(data, (byte)0);
                    DatagramPacket pack = new DatagramPacket(data, data.length);
                    messenger.waitTime = 0;
                    while(true)
                    {
                        messenger.socket.receive(pack);
                        // Datagrams that do not come from port 137 are ignored, and the loop keeps
                        // receiving.
                        if(pack.getPort() != 137)
                            continue;
            
                        // Fixed position assuming the answer repeats the uncompressed 34-byte
                        // name: 12 header + 34 name + 2 type + 2 class + 4 TTL = 54. Adding 2 for
                        // the data length gives 56, the name count, so the names start at 57.
                        int offset = 54;
            
                        // The flags word is big-endian at bytes 2-3: bit 0x8000 marks a response,
                        // and the low 4 bits are the result code.
                        int flag = messenger.byte2IntNet(data, 2, 2);
            
                        if( (flag & 0x8000) > 0)    //query response
                        {
                            if( (flag & 0x000F) == 0)   //successful receipt
                            {
                                offset += 2;
                                
                                int numberOfName;
                                
                                numberOfName = (data[offset]) & 0xff;
                                if (numberOfName <= 0)
                                {
                                    //could not get messenger name
                                    break;
                                }
            
                                offset++;
                                // Only the first name of the list is used, at most 15 characters.
                                destName = messenger.getWorkstationName(data, offset);
                                if (destName != null)
                                {
                                    /* send message to client */
                                    messenger.sendMessenger( messenger.broadcast.host, destName, messenger.receiver);
                                }
                            }
                            else
                                System.out.println("Broadcast: Name query error: " + (flag & 0x000F));
                            // Any response, successful or not, ends the handler after one pass.
                            break;
                        }
                    }
                } 
                catch (Exception e)
                {
                }
    };
        };
    
    
    
        /**
         * Opens TCP port 139 and sends a 72-byte session request: type 0x81, length 0x44 (68, two
         * 34-byte encoded names), then the called and calling names. The reply is read but not
         * checked. An empty message returns before connecting.
         */
        private void sendMessenger(String strCalling, String strCalled, String calledIp)
        {
            Socket sock = null;
            try
            {
                if(msg.length() == 0)
                    return;
                sock = new Socket(calledIp, 139);
                InputStream in = sock.getInputStream();
                OutputStream out = sock.getOutputStream();
                byte[] b = new byte[72];
    
                Arrays.fill(b, (byte)0);
                int offset;
                    
                b[0] = (byte) 0x81;
                b[3] = 0x44;
    
                byte[] called = level2EncodeNBTName(strCalled.getBytes());
                byte[] calling = level2EncodeNBTName(strCalling.getBytes());
                
                System.arraycopy(called, 0, b, 4, called.length);
                System.arraycopy(calling, 0, b, 4 + called.length, calling.length);
    
                out.write(b, 0, 72);
                out.flush();
                b = new byte[256];
                Arrays.fill(b, (byte)0);
                int size = in.read(b);
                // SMB data starts at byte 39. Bytes 0-3 are the session header, 4-7 are 0xFF
                // "SMB", 8 is the command, and 37-38 hold the byte count, with the other header
                // bytes left 0.
                offset = 39;
                int dataStart = offset;
                
                // Data layout: 0x04, sender name, NUL; 0x04, receiver name, NUL; 0x01, 2-byte
                // length, message text. The names' sizes use String.length(), which matches
                // getBytes() only for single-byte characters; the text's size is its byte count.
                byte[] text = msg.getBytes();
                // Example: calling "HOST", called "PC1" and a 10-byte text give
                // 39+1+4+1+1+3+1+1+2+10 = 63 bytes, so offset ends at 63.
                b = new byte[offset + 1 + strCalling.length() + 1
                             + 1 + strCalled.length() + 1
                             + 1 + 2 + text.length];
                Arrays.fill(b, (byte)0);
                b[4] = (byte) 0xff;
                System.arraycopy("SMB".getBytes(), 0, b, 5, 3);
                b[offset++] = 0x04;
                System.arraycopy(strCalling.getBytes(), 0, b, offset, strCalling.length());
                offset += strCalling.length() + 1;
                
                b[offset++] = 0x04;
                System.arraycopy(strCalled.getBytes(), 0, b, offset, strCalled.length());
                offset += strCalled.length() + 1;
    
                b[8] = (byte) 0xD0;
    
                b[offset++] = 0x01;
    
                writeInt2Byte(b, text.length, offset, 2);
                offset += 2;
                
                System.arraycopy(text, 0, b, offset, text.length);
                offset += text.length;
                
                // The session length excludes the 4-byte session header: 63-4 = 59 big-endian at
                // bytes 2-3. The byte count 63-39 = 24 goes little-endian at bytes 37-38.
                writeInt2ByteNet(b, offset - 4, 2, 2);
                writeInt2Byte(b, offset - dataStart, 37, 2);
    
                out.write(b, 0, offset);
                out.flush();
                b = new byte[256];
                // The answer is read and ignored; the socket is closed here and again in finally,
                // and both closes pass without error.
                size = in.read(b);
                sock.close();
            } 
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (sock != null)
                        sock.close();
                }
                catch (Exception e)
                {}
            }
        }
           
     
        
        /* send NBNS node status query */
        String sendNbnsNameServiceQueryRequest(String ip)
        {
            // Builds a 50-byte node status query: a 12-byte header with the id big-endian and a
            // question count of 1, the encoded wildcard name '*' padded with zero bytes, then type
            // 0x21 and class 1. It is sent to port 137 from this instance's socket, so the answer
            // returns there. Send errors are swallowed.
            String destName = null;
            byte[] b;
            // After the short overflows and counts up through negative values, reaching -1 resets
            // it so the next id is 1.
            if( transID == -1)
                transID = 0;
            transID++;

                    /* nbns query header(12 bytes) */
            byte[] header = {
                        (byte)((transID & 0xFF00) >> 8), (byte)(transID & 0xFF),
                        0x00, 0x00,
                        0x00, 0x01,
                        0x00, 0x00,
                        0x00, 0x00,
                        0x00, 0x00
                        };
            /* query name (16 bytes) */
            byte[] query = {
                        0x2A /* wildcard name */, 
                        0x00, 
                        0x00, 
                        0x00, 
                        0x00, 
                        0x00, 
                        0x00, 
                        0x00,
                        0x00, 
                        0x00, 
                        0x00, 
                        0x00,
                        0x00, 
                        0x00, 
                        0x00, 
                        0x00
                        };
            /* RR  name type(0X21: node status), query class */
            byte[] tail = { 
                        0x00, 
                        0x21, 
                        0x00, 
                        0x01
                        };
            
            // The query is 16 bytes long, so all of it is encoded: '*' becomes 'C','K' and each
            // zero becomes 'A','A'.
            byte[] encoded = level2EncodeNBT(query);
            
            b = new byte[header.length + encoded.length + tail.length];
            System.arraycopy(header, 0, b, 0, header.length);
            System.arraycopy(encoded, 0, b, header.length, encoded.length);
            System.arraycopy(tail, 0, b, header.length + encoded.length, tail.length);
            
            try
            {
                InetAddress addr = InetAddress.getByName(ip);
                DatagramPacket pack = new DatagramPacket(b, header.length + encoded.length + tail.length , addr, 137);
    
                socket.send(pack);
            }
            catch(Exception e)
            {
            }
            
            return destName;
        }
        
        
        /**
         * Opens the private UDP socket on any free local port; on failure it logs and returns
         * false.
         */
        boolean startNbnsNameService()
        {
           try
           {
               socket = new DatagramSocket();
           }
           catch(Exception e)
           {
               e.printStackTrace();
               NpcMain.writeLog("Broadcast: The Windows Messenger socket could not be opened....");
               return false;  
           }
           return true;
        }    
        
        /**
         * Writes the low len bytes of in low-first; for example 24 with len 2 gives 0x18,0x00.
         */
        void writeInt2Byte(byte[] data, int in, int begin,int len)
        {
               
            int j = 0;
            for(int i = begin; i < begin + len; i++, j++)
                   data[i] = (byte)((in >> ( 8 * j)) & 0xFF);
        }
    
        /**
         * Writes the low len bytes of in high-first; for example 59 with len 2 gives 0x00,0x3B.
         */
        void writeInt2ByteNet(byte[] data, int in, int begin,int len)
        {    
            int j = 0;
            for(int i = begin + len - 1; i >= begin; i--, j++)
                data[i] = (byte)((in >> ( 8 * j)) & 0xFF);
        }
    };
    
    
}
