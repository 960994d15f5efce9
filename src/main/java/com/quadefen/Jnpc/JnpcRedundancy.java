/*
 * Moves this node between the active and backup roles when the redundancy framework calls back,
 * and copies the configuration file from the active peer to the backup. On the backup side,
 * serverConnected installs a ClientPackHandler for the link to the active unit.
 * RequestCfgFileThread and prepareSendReleaseRequest use it to send command 1 carrying the port of
 * a freshly bound RandomDataServer, which accepts one connection and saves the received bytes to
 * ./config.new. On the active side, newConnectionAccepted registers a ServerSendHandler per peer
 * socket, and serverRecv answers command 1 by pushing ./config to that port. Frames start with the
 * bytes 0xfa 0xee and a 2-byte little-endian command, and the volatile m_bCfgFileActCompleted flag
 * tells a waiting caller that a transfer has ended.
 */
package com.quadefen.Jnpc;

import Redundancy.RedundantListener;
import Redundancy.Redundancy_2;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * <P>
 * JNPC redundancy listener
 * </p>
 *
 */

public class JnpcRedundancy implements RedundantListener
{
    /**
     * m_status is set to one of these values by serverOnlined and systemChange2BackupUnit; it
     * holds -1 until the first role change.
     */
    int ONLINE = 0;
    int OFFLINE = 1;

    /**
     * Every frame starts with a 4-byte header, the 0xfa 0xee marker and a 2-byte command, so
     * payload fields begin at this index.
     */
    static int HEADER_OFFSET = 4;
    /**
     * Size of RandomDataServer's receive buffer, so each read stores at most 512 bytes and the
     * first data buffer is capped at this size.
     */
    static int DATA_SECTION_SIZE = 512;
    /**
     * Seconds between periodic configuration requests; the constructor replaces this default with
     * syncTime.
     */
    int SYNC_SEC = 300;


    byte[] m_buf = null;
    int m_offset = -1;
    /**
     * Set by the data-server thread or by sendCfgFileRequest and polled by
     * prepareSendReleaseRequest on another thread, hence volatile.
     */
    volatile boolean m_bCfgFileActCompleted = false;
    int m_status = -1;
    NpcMain m_npcMain;

    /**
     * One Runnable is shared, and startCfgFileRequestThread wraps it in a fresh Thread each time,
     * so an old thread is replaced rather than restarted.
     */
    RequestCfgFileThread cfgInterface = new RequestCfgFileThread();
    Thread reqCfgFileThread = null;
    ClientPackHandler m_clientHandler = null;
    /**
     * Maps each accepted peer Socket to its ServerSendHandler, so serverRecv can reply to the peer
     * a request came from.
     */
    HashMap m_clientMap = new HashMap();

    public JnpcRedundancy(NpcMain obj, int syncTime)
    {
        m_npcMain = obj;
        SYNC_SEC = syncTime;
    }

    class RequestCfgFileThread implements Runnable
    {
        public void run()
        {
            // an interrupt ends the periodic request loop
            try{
                while(!Thread.currentThread().isInterrupted())
                {
                    // The sleep comes first, so the first request goes out SYNC_SEC seconds after
                    // start (300 becomes 300000 ms); an interrupt during the sleep ends the
                    // thread.
                    Thread.currentThread().sleep(SYNC_SEC*1000);
                    System.out.println("Listener alive...");

                    try{
                        // The handler is null while this unit is active, and a failed write is
                        // dropped so the next period tries again.
                        if(m_clientHandler != null)
                            m_clientHandler.sendCfgFileRequest();
                    }catch(IOException e){}
                }
            }catch(InterruptedException e){}
        }
    }


    public int newConnectionAccepted(Socket socket)
    {
        InetAddress addr = socket.getInetAddress();
        m_npcMain.m_jaldeRo.addProxy(addr.getHostAddress());
        m_clientMap.put(socket, new ServerSendHandler(socket));

        return 0;
    }

    public int serverConnected(String svrIP, Socket socket)
    {
        // The new handler is installed before the old one is interrupted, so clientRecv can always
        // queue on it; periodic requests start only when this unit is offline.
        Thread oldHandler = m_clientHandler;
        m_clientHandler = new ClientPackHandler(this, socket);
        if(oldHandler != null)
            oldHandler.interrupt();
        if(m_npcMain.m_redundant.getRedundantStatus() == Redundancy_2.STATUS_OFFLINE)
        {
            startCfgFileRequestThread();
        }
        return 0;
    }

    public int serverOnlined()
    {
        System.out.println("Server ready online...");
        m_status = ONLINE;
        m_npcMain.setNpcStatusCmd(NpcMain.DO_START_STATUS);
        // An active unit no longer pulls configuration, so both the client handler and the request
        // thread are stopped.
        Thread oldHandler = m_clientHandler;
        m_clientHandler = null;
        if(oldHandler != null)
            oldHandler.interrupt();

        m_bCfgFileActCompleted = false;
        if(reqCfgFileThread != null)
        {
            reqCfgFileThread.interrupt();
            reqCfgFileThread = null;
        }
        return 0;
    }

    public int systemChange2BackupUnit()
    {
        m_status = OFFLINE;
        System.out.println("systemChange2BackupUnit()");
        m_npcMain.killAllControllers();
        m_npcMain.setNpcStatusCmd(NpcMain.DO_STOP_STATUS);

        // In restart mode a new JVM running NpcMain is launched with the same classpath, and this
        // one exits with -100 after five seconds; if launching throws, the error is dropped and
        // the unit carries on as backup with periodic requests.
        if(m_npcMain.getRestartNpcMode())
        {
            try{
                String classpath = System.getProperty("java.class.path");
                Runtime.getRuntime().exec(new String[] {"javaw", "-classpath", classpath, "com.quadefen.Jnpc.NpcMain"});
                Thread.currentThread().sleep(5*1000);
                System.exit(-100);
            }catch(Exception e){}
        }
        startCfgFileRequestThread();

        return 0;
    }

    public int prepareSendReleaseRequest(Socket sock)
    {
        System.out.println("prepareSendReleaseRequest()");
        m_bCfgFileActCompleted = false;
        // Blocks the caller until one configuration transfer ends: it waits in 100 ms steps for a
        // client handler, then sends a request.
        try{
            while(m_clientHandler == null)
                Thread.currentThread().sleep(100);
            m_clientHandler.sendCfgFileRequest();
        }catch(Exception e){
            // A failed send sets the flag here so the wait below ends at once; otherwise
            // RandomDataServer or a failed port bind sets it.
            m_bCfgFileActCompleted = true;
        }

        while(!m_bCfgFileActCompleted)
        {
            try{
                Thread.currentThread().sleep(100);
            }catch(Exception e){}
        }

        return 0;
    }

    public int systemTerminated(Exception e)
    {
        return 0;
    }

    void startCfgFileRequestThread()
    {
        try{
            System.out.println("Restart JnpcRedundancy run().............");
            // The new thread starts before the old one is interrupted; both run the shared
            // cfgInterface, and the old loop ends on its interrupt.
            Thread oldThread = reqCfgFileThread;
            reqCfgFileThread = new Thread(cfgInterface);
            reqCfgFileThread.start();
            if(oldThread != null)
                oldThread.interrupt();
        }catch(IllegalThreadStateException e)
        {e.printStackTrace();}
    }

    public int clientRecv(Socket sock, byte[] data, int dataLen)
    {
        System.out.println("Received redundant package! Length: "+dataLen);
        if(dataLen > 0)
        {
            // Only frames that begin with the 0xfa 0xee marker are queued, and only while a client
            // handler exists; anything else is dropped.
            if(data[0] == (byte)0xfa && data[1] == (byte)0xee)
            {
                if(m_clientHandler != null)
                {
                    m_clientHandler.addRecvPackage(data);
                }
            }
        }
        return 0;
    }

    public int clientTimeout()
    {
        return 0;
    }

    public int serverRecv(Socket sock, byte[] data, int dataLen)
    {
        ServerSendHandler svrHandler = null;
        int cmd = -1;
        int port;

        if(data[0] == (byte)0xfa && data[1] == (byte)0xee)
        {
            // Command 1 is a configuration request whose bytes 4 to 7 hold the requester's data
            // port: fa ee 01 00 39 30 00 00 gives cmd 1 and port 0x3039, which is 12345.
            cmd = byte2Int(data, 2, 2);
            if(cmd == 1)
            {
                svrHandler =(ServerSendHandler) m_clientMap.get(sock);
                port = byte2Int(data, HEADER_OFFSET, 4);
                if(svrHandler != null)
                {
                    try{
                        // A confirm frame goes back first, then the file is pushed over a new
                        // connection to the sender's address on that port; frames from sockets
                        // with no registered handler get no reply.
                        svrHandler.sendConfirm(1, 0);
                        svrHandler.sendCfgFile(sock.getInetAddress().getHostAddress(), port);
                    }catch(IOException e){}
                }
            }
        }
        return 0;
    }

    /********************************************
       start static method
    *********************************************/
    public static int byte2Int(byte[] data, int begin, int len)
    {
         // Reads len bytes least significant first, so {0x34, 0x12} gives 0x1234, which is 4660;
         // with len 4, a top byte of 0x80 or more gives a negative result.
         int result = 0;
         int offset = 0;
         for(int i=begin;i<begin+len;i++,offset++)
         {
             result += ((data[i] & 0xff) << (8*offset));
         }
         return result;
    }

    public static void writeInt2Byte(byte[] data, int value, int begin, int len)
    {
        int offset = 0;
        // Writes value low byte first into len bytes and drops higher bits, so 300 with len 2
        // gives 0x2c, 0x01.
        Arrays.fill(data, begin, begin+len, (byte)0);
        for(int i=begin;i<begin+len;i++,offset++)
        {
            data[i] = (byte)((value >> (8*offset)) & 0xff);
        }
    }
    /********************************************
       end static method
    *********************************************/

    boolean checkPriority(String checkIP)
    {
        // Walks m_redundantList in order. It returns true if the local IP appears before checkIP,
        // and false if checkIP comes first, equals the local IP, or neither appears; with list [A,
        // B] and local A, checking B gives true.
        for(int i=0;i<m_npcMain.m_redundantList.size();i++)
        {
            String ip = (String)m_npcMain.m_redundantList.get(i);
            if(ip.equals(checkIP))
                return false;
            else if(ip.equals(m_npcMain.getLocalIP()))
                return true;
        }
        return false;
    }

    void makeHeader(byte[] b, int cmd)
    {
        // Zeroes the whole array first so payload bytes start clear; an array shorter than the
        // header stays all zero.
        Arrays.fill(b, (byte)0);
        if(b.length >= HEADER_OFFSET)
        {
            b[0] = (byte)0xfa;
            b[1] = (byte)0xee;
            writeInt2Byte(b, cmd, 2, 2);
        }
    }

    /**
     * Starts itself as a daemon thread in its constructor and works through the frames that
     * clientRecv queues.
     */
    static class ClientPackHandler extends Thread
    {
        List m_listPackage = null;
        Socket socket;
        OutputStream out;
        Object mutex;
        private final JnpcRedundancy redundancy;

        ClientPackHandler(JnpcRedundancy redundancy, Socket sock)
        {
            this.redundancy = redundancy;
            // Synchronized because clientRecv adds from the listener's thread while run removes on
            // this one.
            m_listPackage = Collections.synchronizedList(new ArrayList());
            mutex = new Object();
            socket = sock;

            try{
                out = socket.getOutputStream();
            }catch(Exception e){}

            setDaemon(true);
            start();
        }

        void addRecvPackage(byte[] data)
        {
             m_listPackage.add(data);
        }

        void removeRecvPackage(int index)
        {
             m_listPackage.remove(index);
        }

        public void run()
        {
            byte[] b = null;
            // an interrupt ends the package loop
            try{
                while(!Thread.currentThread().isInterrupted())
                {
                    // Handles at most one frame per 100 ms, oldest first; get and remove at index
                    // 0 name the same element because only this thread removes.
                    if(m_listPackage.size() > 0)
                    {
                        b = (byte[])m_listPackage.get(0);
                        handleClientPackage(b);
                        removeRecvPackage(0);
                    }

                    Thread.currentThread().sleep(100);
                }
            }catch(InterruptedException e){}
        }

        int handleClientPackage(byte[] b)
        {
            byte2Int(b, 2, 2);
            return 0;
        }

        void sendCfgFileRequest()
                throws IOException
        {
            // The data server is bound before the request is built so its port can go in the
            // frame; if the bind fails, the action is marked complete so prepareSendReleaseRequest
            // stops waiting.
            RandomDataServer dataSvr = new RandomDataServer(this);
            if(dataSvr.port == -1)
            {
                System.err.println("RandomDataServer bind free port failed");
                redundancy.m_bCfgFileActCompleted = true;
                return;
            }
            // The request frame is 8 bytes: the header with command 1, then the port in bytes 4 to
            // 7.
            byte[] data = new byte[HEADER_OFFSET + 4];
            redundancy.makeHeader(data, 1); // command id:1
            writeInt2Byte(data, dataSvr.port, HEADER_OFFSET, 4);
            out.write(data);
            out.flush();
        }

        static class RandomDataServer extends Thread
        {
            /**
             * index counts chunks from 1, and length starts at 1 so the loop keeps running until
             * the real length is read from the first chunk; offset counts stored bytes.
             */
            int index = 1;
            int length = 1;
            int offset = 0;
            int port;
            int writeSize = 0;
            byte[] buf = new byte[DATA_SECTION_SIZE];
            byte[] data = null;

            ServerSocket svr;
            private final ClientPackHandler handler;

            RandomDataServer(ClientPackHandler handler)
            {
                this.handler = handler;
                try{
                    // Port 0 lets the system pick any free port; the thread starts only if the
                    // bind succeeds.
                    svr = new ServerSocket(0);
                    port = svr.getLocalPort();
                    System.out.println("RandomDataServer bind in port "+port);
                    start();
                }catch(IOException e)
                {
                    e.printStackTrace();
                    port = -1;
                }
            }

            public void run()
            {
                Socket sock = null;
                InputStream in;
                FileOutputStream file;
                try{
                    sock = svr.accept();
                    // Each pass reads up to 512 bytes until length bytes are stored; an end of
                    // stream, a first chunk under 4 bytes or a negative length returns without
                    // writing the file.
                    while(!sock.isClosed() && offset < length)
                    {
                        in = sock.getInputStream();
                        int dataOffset = 0;
                        Arrays.fill(buf, (byte)0);
                        int size = in.read(buf);
                        if(size == -1)
                        {
                            return;
                        }
                        // first chunk starts with the 4-byte total length
                        if(index == 1)
                        {
                            if(size < 4)
                            {
                                return;
                            }
                            length = byte2Int(buf, 0, 4);
                            if(length < 0)
                            {
                                return;
                            }
                            dataOffset = 4;
                            data = new byte[Math.min(length, buf.length)];
                            // With length 1000 and two 512-byte reads, the first read stores 508
                            // bytes in a 512-byte buffer, and the second stores 492 and grows the
                            // buffer to min(1000, max(1000, 1024)) = 1000. A length of 0 stores
                            // nothing and writes an empty file.
                            writeSize = ((size-4)>length)?length:(size-4);
                        }
                        else
                        {
                            writeSize = ((size+offset)>length)?(length - offset):size;
                        }

                        // grow the buffer as data arrives instead of trusting the announced length
                        if(offset + writeSize > data.length)
                        {
                            data = Arrays.copyOf(data, Math.min(length, Math.max(offset + writeSize, data.length * 2)));
                        }

                        System.arraycopy(buf, dataOffset, data, offset, writeSize);
                        offset += writeSize;
                        index++;
                    }
                    file = new FileOutputStream("./config.new", false);
                    file.write(data);
                    file.flush();
                    file.close();
                    System.out.println("Write to config.new, "+data.length+" bytes");

                }catch(IOException e){}
                finally{
                    try{
                        svr.close();
                        if(sock != null)
                            sock.close();
                    }catch(IOException e){}
                    // Runs on every exit path, so a waiting prepareSendReleaseRequest wakes
                    // whether or not the file was written.
                    handler.redundancy.m_bCfgFileActCompleted = true;
                }
            }
        }
    }

    class ServerSendHandler
    {
        Socket socket;
        OutputStream out;
        ServerSendHandler(Socket sock)
        {
            socket = sock;
            try{
                out = socket.getOutputStream();
            }catch(Exception e){}
        }

        void sendConfirm(int cmd, int status)
                throws IOException
        {
            // The confirm frame is 6 bytes: the marker, a 2-byte command and a 2-byte status.
            byte[] b = new byte[6];
            b[0] = (byte)0xfa;
            b[1] = (byte)0xee;

            writeInt2Byte(b, cmd, 2, 2);
            writeInt2Byte(b, status, 4, 2);

            out.write(b);
            out.flush();

        }

        void sendCfgFile(String strIp, int port)
        {
            FileInputStream cfgFile;
            byte[] b = null;
            Socket dataSocket = null;
            int length = 0;
            try{
                // Sends ./config as a 4-byte length taken from available(), followed by the file
                // bytes, over a new connection that is closed after one write; any failure prints
                // a message and returns.
                cfgFile = new FileInputStream("./config");
                length = cfgFile.available();
                b = new byte[4+length];
                writeInt2Byte(b, length, 0, 4);
                cfgFile.read(b, 4, length);
                cfgFile.close();
                try{
                    dataSocket = new Socket(strIp, port);
                }catch(IOException e){
                    System.err.println("Connect to client data port "+port+ " failed");
                    return;
                }
                dataSocket.getOutputStream().write(b);
                dataSocket.getOutputStream().flush();
                dataSocket.close();
            }catch(FileNotFoundException e)
            {
                System.err.println("File config file not found, send action abort");
                return;
            }catch(IOException e)
            {
                System.err.println("Send new cfg file to redundancy server failed, socket closed");
                return;
            }
            System.out.println("JNPC cfg file has sent!");
        }
    }
}
