/*
 * Decides which of several listed hosts is the working unit, treating an earlier position in the
 * IP list as higher priority. Each node listens on one port for peers and opens a client link to
 * every other listed IP. Inbound links are tracked by IP, and a monitor thread reports this node
 * online when no connected peer outranks it. The links carry marker-tagged commands: keep-alive
 * requests from the accepting side with acks back, and a release request that the top node sends
 * on accept while it is not yet online, which the peer confirms before handing over. Other
 * traffic, plus connection, role-change and timeout events, goes to the RedundantListener.
 * m_status is shared by the monitor, accept, reader and writer threads.
 */
package Redundancy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Redundancy_2 extends Thread
{
	/**
	 * Values held in m_status and returned by getRedundantStatus.
	 */
	static public int STATUS_ONLINE = 1;
	static public int STATUS_OFFLINE = 2;
	static public int STATUS_NORMAL = 3;

	/**
	 * Peer IPs as plain strings; a lower index means higher priority, both in checkOnline and in
	 * the index-0 release rule of ServerObject.
	 */
	ArrayList m_redundantList = new ArrayList(); //server run on which IP
	int m_port;
	int m_status = STATUS_OFFLINE;
	String m_localIp;
	int m_localhostIndex = -1; //the array index for the server IP in the list;
	ServerObject m_serverObj = null;
	RedundantListener m_listener = null;
	/**
	 * PACKAGE_MAX_SIZE sizes every receive buffer, so one read delivers at most that many bytes.
	 * CONNECT_TIMEOUT_TIMES is the number of connect attempts per round; -1 here or in the port
	 * switches the system off.
	 */
	int PACKAGE_MAX_SIZE;
	int CONNECT_TIMEOUT_TIMES;

	ServerSocket aliveSocket=null;

	/**
	 * Command codes go in bytes 2 and 3 of a packet, low byte first, so 0xFF is sent as FF 00.
	 */
	int CMD_CHANGE_TO_BACKUP_UNIT = 0xFF;
	int CMD_KEEP_ALIVE = 0xFE;

	// packet marker, followed by a two-byte command
	byte HEADER[] = {(byte)0xFA, (byte)0xFF };
	/**
	 * Equals 4; a release confirm appends a two-byte status after these, for 6 bytes in all.
	 */
	int HEADER_LENGTH = HEADER .length + 2;

	/**
	 * Copies the list, so later changes to the caller's list are not seen. It checks that this
	 * host is listed and then starts every thread through initialize. It throws RedundantException
	 * if the local address cannot be resolved, is not listed, or the listen port cannot be bound.
	 */
	public Redundancy_2(int listenPort, int connectTimeOut, int packageMaxSize, ArrayList redundancy, RedundantListener listener) throws RedundantException
	{
		m_port = listenPort;
		CONNECT_TIMEOUT_TIMES = connectTimeOut;
		PACKAGE_MAX_SIZE = packageMaxSize;
		m_redundantList.addAll(redundancy);
		m_listener = listener;

		try {
			// The list must contain exactly this textual address, or construction fails just
			// below.
			m_localIp = InetAddress.getLocalHost().getHostAddress();

			if(checkIpIndexInRedundantList(m_localIp) == -1){
				throw new RedundantException("Redundancy System abort, localhost IP is not in redundant queue!");
			}

			// initialize returns 0 or 1; a bind failure arrives as its RedundantException instead.
			if(initialize()<0){
				throw new RedundantException("Redundancy System initialize falied: IOException occured, work in single mode");
			}

			try{
				aliveSocket = new ServerSocket(58639);
			}catch(Exception e)
			{

			}

		} catch (UnknownHostException e) {
			throw new RedundantException("Cannot get localhost IP, redundancy not initialize");
		}catch(RedundantException e){
			throw e;
		}

	}


	/**
	 * Exact string comparison; the first match wins, so a duplicated IP is only ever seen at its
	 * first index.
	 */
	int checkIpIndexInRedundantList(String ip)
	{
		for(int i=0; i<m_redundantList.size(); i++)
		{
			if(((String)m_redundantList.get(i)).compareTo(ip)==0)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * With m_port or CONNECT_TIMEOUT_TIMES at -1, nothing starts and the status stays
	 * STATUS_OFFLINE. Otherwise the server is bound before any client starts, so a bind failure
	 * aborts before any client threads exist.
	 */
	int initialize() throws RedundantException {
		if (m_port == -1 || CONNECT_TIMEOUT_TIMES == -1)
		{
			return 1;
		}

		m_localhostIndex = checkIpIndexInRedundantList(m_localIp);
		try{
			createServerObject();
			for(int i=0; i<m_redundantList.size(); i++)
			{
				String ip = (String)m_redundantList.get(i);
				// No link to ourselves; every other listed IP gets its own ClientObject thread,
				// which keeps reconnecting in the background.
				if(i != m_localhostIndex)
				{
					new ClientObject(ip);
				}
			}
		}catch(RedundantException e){
			throw e;
		}

		// Daemon, so this monitor does not keep the JVM alive.
		this.setDaemon(true);
		try {
			this.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	void createServerObject() throws RedundantException
	{
		try {
			m_serverObj = new ServerObject();
		} catch (IOException e) {
			throw new RedundantException("Redundancy: ServerSocket port " + m_port + " bind failed");
		}
	}

	/**
	 * Only peers that connected in to this node's server count. Example: with the list [A,B,C] and
	 * this node B at index 1, if A is connected then 1 > 0, so the result is false and the status
	 * drops to OFFLINE. With only C connected, the result is true.
	 */
	boolean checkOnline()
	{
		boolean result = true;
		Set keySet= m_serverObj.clientObjs.keySet();

		for(Iterator it = keySet.iterator(); it.hasNext();)
		{
			String ip = (String)it.next();
			// The key set of a ConcurrentHashMap is weakly consistent, and ServerRead may remove
			// an IP during the loop, so each key is checked again.
			if(!m_serverObj.clientObjs.containsKey(ip))
			{
				continue;
			}

			int index = checkIpIndexInRedundantList(ip);
			if(m_localhostIndex > index)
			{
				result = false;
				m_status = STATUS_OFFLINE;
				break;
			}
		}
		return result;
	}

	/**
	 * Only the two marker bytes are compared. The length test uses the array size, so callers pass
	 * their whole zero-filled receive buffer rather than just the bytes read.
	 */
	boolean isRedundantSystemPackage(byte[] data)
	{
		if(data==null)
		{
			return false;
		}

		if(data.length < HEADER_LENGTH)
		{
			return false;
		}

		for(int i=0; i<HEADER.length; i++)
		{
			if(data[i]!=HEADER[i])
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Arrays that are too short are left untouched. The fill clears the whole array, so callers
	 * write any status field after this call, as sendCmdConfirm does.
	 */
	void makeHeader(int cmd, byte[] data)
	{
		if(data==null)
		{
			return;
		}
		if(data.length<HEADER_LENGTH)
		{
			return;
		}
		Arrays.fill(data, (byte)0);
		System.arraycopy(HEADER, 0, data, 0, HEADER.length);
		writeInt2Byte(data, cmd, HEADER.length, 2);
	}

	/**
	 * Ticks every 100 ms; because the counter must exceed 3000, a check happens every 31 ticks,
	 * about 3.1 s. serverOnlined fires only on a change to ONLINE.
	 */
	public void run() {
		int sleepTime = 0;
		try {
			while (!Thread.currentThread().isInterrupted()) {
				Thread.currentThread().sleep(100);
				sleepTime = sleepTime + 100;

				if (sleepTime > 3000) {
					sleepTime = 0;
					if (checkOnline()) {
						if (m_status != STATUS_ONLINE) {
							m_status = STATUS_ONLINE;
							m_listener.serverOnlined();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after an interrupt, including the one ServerObject sends when accept fails;
		// closes the listen socket and forgets inbound peers.
		m_serverObj.shutdown();
	}

	/**
	 * Outbound link to one peer's server. This thread reads, while a separate ClientSendObj thread
	 * answers commands and counts keep-alive silence; the two share the cmd, status and timeout
	 * fields.
	 */
	class ClientObject extends Thread
	{
		Socket m_sock;
		String m_strIP2Connect;
		int timeout;
		boolean m_bSocketExcpt;
		InputStream input;
		OutputStream output;
		ClientSendObj obj;
		Thread sendThread;
		int status;
		int tryTimes;

		ClientObject(String strIp)
		{
			timeout = 0;
			m_sock = null;
			input = null;
			output = null;
			m_bSocketExcpt = false;
			obj = new ClientSendObj();
			m_strIP2Connect = strIp;
			this.setDaemon(true);
			start();
		}

		/**
		 * Makes up to CONNECT_TIMEOUT_TIMES attempts with no delay between them, and a count of 0
		 * or less yields -1 at once. Returns 0 as soon as a socket is open.
		 */
		int connect()
		{
			for(int i = 0; i<CONNECT_TIMEOUT_TIMES; i++)
			{
				try{
					if(m_sock == null)
					{
						m_sock = new Socket(m_strIP2Connect, m_port);
						input = m_sock.getInputStream();
						output = m_sock.getOutputStream();
						// the sender of the previous link stops, and the new link gets the whole timeout
						if(sendThread != null)
							sendThread.interrupt();
						timeout = 0;
						sendThread = new Thread(obj);
						sendThread.start();
						m_listener.serverConnected(m_strIP2Connect, m_sock);
						break;
					}
				}catch(Exception e)
				{
					m_sock = null;
				}
			}

			if(m_sock == null){
				return -1;
			}

			return 0;
		}

		/**
		 * Nulling m_sock makes run reconnect on its next pass.
		 */
		void doNormalCloseSocket()
		{
			try {
				m_sock.close();
			} catch (IOException e) {
			}

			m_sock = null;

		}

		public void run()
		{
			// Allocated once per thread and reused for every read.
			byte[] recvBuf = new byte[PACKAGE_MAX_SIZE];
			while(!Thread.currentThread().isInterrupted())
			{
				if(m_sock == null)
				{
					// After a failed round, retries every 500 ms; an interrupt during that sleep
					// ends the thread.
					if(connect()==-1)
					{
						try {
							Thread.currentThread().sleep(500);
							continue;
						} catch (InterruptedException e) {
							doNormalCloseSocket();
							break;
						}
					}
				}

				// Zero-filling keeps bytes left from an earlier, longer read from being taken as a
				// marker or status now.
				Arrays.fill(recvBuf, (byte)0);
				int nSize;
                try {
					nSize = input.read(recvBuf);
					if(nSize==-1)
					{
						System.err.println(m_strIP2Connect + " ClientObject: End of stream has been reached");
						doNormalCloseSocket();
						continue;
					}
				} catch (Exception e) {
					doNormalCloseSocket();
					continue;
				}

                // Data without the marker goes to the listener, copied to exactly nSize bytes.
                if(!isRedundantSystemPackage(recvBuf))
                {
                	byte[] b = new byte[nSize];
                    System.arraycopy(recvBuf, 0, b, 0, nSize);
                    m_listener.clientRecv(m_sock, b, nSize);
                    continue;
                }

                int cmd = byte2Int(recvBuf, HEADER.length, 2);
				// Status is the two bytes after the header. A 4-byte release packet leaves them
				// zero from the fill, so status reads 0.
				status = byte2Int(recvBuf, HEADER_LENGTH, 2);

                // The reader only hands the command to the sender thread, which confirms it and
                // switches roles; continue skips the keep-alive branch.
                if(cmd == CMD_CHANGE_TO_BACKUP_UNIT)
                {
                	System.out.println("Release cmd received from IP "+m_strIP2Connect);
                	obj.cmd = CMD_CHANGE_TO_BACKUP_UNIT;
                	continue;
                }

                // Resetting timeout here keeps the sender's 10 s countdown from expiring while the
                // server's keep-alives keep arriving.
                if(cmd == CMD_KEEP_ALIVE){
                	timeout = 0;
                	obj.cmd = CMD_KEEP_ALIVE;
                }
			}
		}

		/**
		 * Polls cmd every 100 ms. Once timeout passes 10000 ms (101 ticks without a reset by the
		 * reader or a reconnect), the listener gets clientTimeout and this thread ends; a later
		 * reconnect starts a new one.
		 */
		class ClientSendObj implements Runnable
		{
			int cmd = 0;

			public void run() {
				try {
					do {
						if(Thread.currentThread().isInterrupted()){
							return;
						}
						// Sends the confirm before telling the listener and going OFFLINE; the
						// peer's ServerRead takes that confirm as its signal to go online. A
						// nonzero status is only logged.
						if(cmd == CMD_CHANGE_TO_BACKUP_UNIT){
							if(status !=0)
							{
								System.err.println("Working server release failed!  Return code: "+status);
							}
							sendCmdConfirm(cmd, status);
							m_listener.systemChange2BackupUnit();
							m_status = STATUS_OFFLINE;
						}
						else if(cmd == CMD_KEEP_ALIVE){
							sendKeepAliveAck();
						}
						// Cleared after each pass, so a command is acted on once.
						cmd = 0;

						Thread.currentThread().sleep(100);
						timeout+=100;
						// Logs once per full second of silence: at 1000, 2000 and so on.
						if(timeout%1000==0){
							System.out.println(m_strIP2Connect+" Timeout = "+timeout+"....");
						}
					} while(timeout<=10000);//10s
					timeout = 0;
					m_listener.clientTimeout();
				} catch (Exception e) {
				}
			}

			/**
			 * 6-byte packet of marker, command, then status, low byte first; cmd 0xFF with status
			 * 0 gives FA FF FF 00 00 00.
			 */
			void sendCmdConfirm(int cmd, int status) throws IOException
			{
				byte[] b = new byte[HEADER_LENGTH+2];
		        makeHeader(cmd, b);
		        writeInt2Byte(b, status, HEADER_LENGTH, 2);
				output.write(b);
				output.flush();
			}

			void sendKeepAliveAck() throws IOException
			{
				byte[] b=new byte[HEADER_LENGTH];
				makeHeader(CMD_KEEP_ALIVE, b);
				output.write(b);
				output.flush();
				System.out.println("Send keep alive ack");
			}
		}
	}

	/**
	 * Accepts peers' client links on m_port and starts one reader thread per accepted link, each
	 * with its own writer thread. The constructor binds the port and starts the thread, so a bind
	 * failure surfaces before initialize starts any clients.
	 */
	class ServerObject extends Thread
	{
		ServerSocket m_serverSocket;
		Map clientObjs;

		ServerObject() throws IOException, SecurityException
		{
			m_serverSocket = null;
			clientObjs = new ConcurrentHashMap();
			m_serverSocket = new ServerSocket(m_port);
			start();
		}

		public void run()
		{
			try {
				while(!Thread.currentThread().isInterrupted())
				{
					Socket socket = m_serverSocket.accept();
					boolean bFound = false;
					// Peers are matched by the connection's source address, which must equal a
					// listed string exactly.
					String redundantIP = socket.getInetAddress().getHostAddress();

					for(int i=0; i<m_redundantList.size(); i++)
					{
						if(redundantIP.equals((String)m_redundantList.get(i)))
						{
							bFound = true;
							break;
						}
					}

					if(bFound==false)
					{
						System.out.println("Redudant: Jnpc server "+redundantIP+" connecting refused(Not in valid server list)");
						socket.close();
					}
					else
					{
						System.out.println("Jnpc server "+redundantIP+" connected");
						// A reconnect replaces the entry for that IP, so clientObjs holds the
						// newest socket for each peer.
						clientObjs.put(redundantIP, socket);
						m_listener.newConnectionAccepted(socket);
						ServerRead readObj = new ServerRead(socket, this);
						if(m_localhostIndex == 0 && m_status != STATUS_ONLINE)//server online(alive) but it's not online
						{
							m_listener.prepareSendReleaseRequest(socket);
							// ServerWrite sends the release within about 100 ms; the peer's
							// confirm, read by ServerRead, then puts this node online.
							readObj.write.cmd = CMD_CHANGE_TO_BACKUP_UNIT;
						}
					}
				}
			} catch (IOException e) {
				// the monitor thread ends and shuts this server down
				Redundancy_2.this.interrupt();
			}
		}

		/**
		 * Closing the listen socket makes a blocked accept throw, which ends the accept loop.
		 */
		void shutdown()
		{
			m_serverObj = null;

			try{
				m_serverSocket.close();
			}catch(IOException e)
			{

			}

			clientObjs.clear();
		}

		class ServerRead extends Thread
		{
			Socket m_sock;
			String ip;
			byte[] recvBuf;
			ServerObject m_parent;
			InputStream in;
			OutputStream out;
			ServerWrite write;

			ServerRead(Socket sock, ServerObject parent)
			{
				recvBuf = new byte[PACKAGE_MAX_SIZE];
				write = new ServerWrite();
				m_sock = sock;
				m_parent = parent;
				ip =sock.getInetAddress().getHostAddress();
				try {
					in = m_sock.getInputStream();
					out = m_sock.getOutputStream();
					new Thread(write).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				this.setDaemon(true);
				this.start();
			}

			/**
			 * Removing the IP makes this peer stop counting in checkOnline, unless it has connected
			 * again on a newer link.
			 */
			void doNormalCloseSocket()
			{
				try {
					m_parent.clientObjs.remove(ip, m_sock);
					m_sock.close();
				} catch (IOException e) {
				}

				m_sock = null;
			}


			public void run()
			{
				try {
					while(!Thread.currentThread().isInterrupted())
					{
						Arrays.fill(recvBuf, (byte)0);
						int length = in.read(recvBuf);
						if(length==-1)
						{
							System.err.println(ip+" ServerRead: End of stream has been reached");
							doNormalCloseSocket();
							break;
						}

						// Same marker test as on the client side; the zero-fill above keeps stale
						// bytes out of it.
						if(!isRedundantSystemPackage(recvBuf))
	                    {
	                        byte[] b = new byte[length];
	                        System.arraycopy(recvBuf, 0, b, 0, length);
	                        m_listener.serverRecv(m_sock, b, length);
	                        continue;
	                    }

						int cmd = byte2Int(recvBuf, HEADER.length, 2);

	                    // This arrives as the peer's confirm of a release request, because its
	                    // ClientSendObj echoes the command back.
	                    if(cmd == CMD_CHANGE_TO_BACKUP_UNIT)
		                {
	                        m_status = STATUS_ONLINE;
	                        m_listener.serverOnlined();
                    		}
	                    else if(cmd == CMD_KEEP_ALIVE)
	                    {
	                    	System.out.println("Received keep alive ack");
	                    }
					}
				}catch(IOException e)
				{
					// Ends this reader; the writer stops on its own when its next write to the
					// closed socket fails.
					doNormalCloseSocket();
					//interrupt and return here
				}catch(Exception e)
				{
					//ignore
				}

			}

			/**
			 * Ticks every 100 ms; because time must exceed 5000, a keep-alive goes out every 51
			 * ticks, about 5.1 s, inside the peer's 10 s timeout. A release request set in cmd is
			 * sent on the next tick.
			 */
			class ServerWrite implements Runnable
			{
				int cmd = 0;
				public void run()
				{
					int time = 0;
					try{
						while(!Thread.currentThread().isInterrupted())
						{
							if(time>5000)//keep alive time
							{
								time = 0;
								sendKeepAliveRequest();
							}

							if(cmd == CMD_CHANGE_TO_BACKUP_UNIT)
							{
								cmd = 0;
								System.out.println("Send sendReleaseCmd() to "+ip);
								sendReleaseCmd();
							}

							Thread.sleep(100);
							time+=100;
						}

					}catch(IOException e)
					{
						//socket closed, exit
					}catch(Exception e)
					{
						//ignored
					}

				}

				void sendKeepAliveRequest() throws IOException
				{
					byte[] data = new byte[HEADER_LENGTH];
					makeHeader(CMD_KEEP_ALIVE, data);
					out.write(data);
					out.flush();
					System.out.println("Send keep alive ack");
				}

				void sendReleaseCmd() throws IOException
				{
					byte[] data = new byte[HEADER_LENGTH];
					makeHeader(CMD_CHANGE_TO_BACKUP_UNIT, data);
					out.write(data);
					out.flush();
				}
			}
		}
	}

	/**
	 * Little-endian, with data[begin] as the low byte: bytes FE 00 give 254, and FF 01 give 511.
	 */
	static public int byte2Int(byte[] data, int begin, int len)
	{
		int result = 0;
		for(int i=begin,j=0; i < (begin+len);  i++,j++){
           result+=((data[i]&0xff)<<(j*8));
        }
        return result;
	}

	/**
	 * Inverse of byte2Int; keeps only the low len bytes of val, so 255 with len 2 writes FF 00.
	 */
	static public void writeInt2Byte(byte[] data, int val, int begin, int len){
		for(int i=begin, j=0; i < (begin+len);  i++,j++){
            data[i] = (byte)((val>>(j*8))&0xff);
        }
	}

	/**
	 * STATUS_OFFLINE until the first passing online check or release confirm; it returns to
	 * OFFLINE when a higher-priority peer connects or this node hands over.
	 */
	public int getRedundantStatus(){
		return m_status;
	}
}
