/*
 * Runs a mail notifier thread that takes queued event batches and mails them over SMTP. initialize
 * loads the server, login and sender from configuration, checks that the server accepts a
 * connection, then starts the thread. For each batch and each severity level, run builds a body
 * from the events at or above that level and picks the recipients set to exactly that level. It
 * then opens a socket with startMailSocket, lets EmailSend walk the SMTP dialogue through readIn
 * and sendOut, and closes with closeMailSocket. The input, output and m_socket fields carry each
 * connection between those calls, so they must be opened before EmailSend and dropped after it.
 */
package com.quadefen.Jnpc.utl;

import autoraidclass.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import tool.Base64;

public class Email extends ServiceBase
{
	BufferedReader input; 					// 定義 TCP 輸入字串緩衝區 (Smtp server send)
	boolean 	m_bUpdate 		= false;
	/**
	 * Opened by startMailSocket for each severity level's mail and reset to null by
	 * closeMailSocket; UpdateNotifyProc also replaces it when the server changes.
	 */
	Socket          m_socket     	= null;
	PrintWriter     output;					// 提供打印格式流??
	public String 	m_strContent 	= "";	// store the exceptional events
	String 		m_strDeviceId 	= "";			// 顯示使用於郵件的Device ID
	int         	m_portSmtp   	= 25; 	// send port
	String			m_strSmtpSvr;			// SMTP server address
	String 		m_strAccount;		// sender login smtp server account
	String  		m_strPassword;
	String 		m_strSender;		    	// sender mail box
	String 		m_subject;

	public Email(NpcMain caller, Integer id, String modString)
	{
		super(caller, id, modString);
	}
	
	/**
	 * Runs one full SMTP session on the already open socket and returns the server's last reply
	 * line, or null when an exception occurs; run treats a reply starting "250 " as success.
	 * Recipients rejected with anything other than 452 are skipped, and the mail goes to those
	 * accepted.
	 */
	String EmailSend(ArrayList strMailAddr, String subject, String content)
	{
		
		String 	 str = "";
		int		 i;
		String 	 recv 		= "";
		int 		 iCounter 	= 0;
		int 		 iReCounter = 0;
		String[] auths 	= null;
		
		try
		{
			// The greeting may span several "220-" continuation lines; only the final "220 " line
			// means the server is ready.
			do
			{
				recv = readIn();
			}
			while (true == recv.startsWith("220-"));
			
			if (false == recv.startsWith("220 "))
			{
				return recv;
			}
			
			sendOut("EHLO jnpc");
			do
			{
				recv = readIn();
				// The offset 9 is the length of "250-AUTH ", so a line "250-AUTH LOGIN PLAIN"
				// yields the mechanisms ["LOGIN", "PLAIN"], tried later in that order.
				if (recv.startsWith("250-AUTH ") || recv.startsWith("250 AUTH "))
				{
					auths = recv.substring(9).split(" ");
				}
			}
			while (recv.startsWith("250-"));
			
			if (false == recv.startsWith("250 "))
			{
				return recv;
			}
		}
		catch (Exception e)
		{
			return null;
		}
		
		// authentication
		boolean 	pass 		= true;
		// Starts true so that a server advertising no AUTH line skips authentication entirely.
		try
		{
		if (auths != null && auths.length > 0)
		{
			// Mechanisms are tried in the server's order; a missing 334 prompt moves on to the
			// next one, and the first 235 reply ends the loop.
			for (i = 0 ; i < auths.length ; i++)
			{
				pass = false;
				if (auths[i].equals("LOGIN"))
				{
					sendOut("AUTH LOGIN");
					if (readIn().startsWith("334"))
					{
						// AUTH LOGIN takes the account and the password as two separate Base64
						// answers, sent through sendSecret so neither is echoed to the console.
						sendSecret(String.valueOf(Base64.encode(m_strAccount.getBytes())));
					}
					else
					{
						continue;
					}
					
					if (readIn().startsWith("334"))
					{
						sendSecret(String.valueOf(Base64.encode(m_strPassword.getBytes())));
					}
					else
					{
						continue;
					}
					
					if (readIn().startsWith("235"))
					{
						pass = true;
						break;
					}
				}
				else if (auths[i].equals("PLAIN"))
				{
					sendOut("AUTH PLAIN");
					if (readIn().startsWith("334"))
					{
						// The SASL PLAIN message is an empty authorization identity, NUL, account,
						// NUL, password, Base64 encoded as one answer.
						str = "\0" + m_strAccount + "\0" + m_strPassword;
						sendSecret(String.valueOf(Base64.encode(str.getBytes())));
					}
					else
					{
						continue;
					}
					
					if (readIn().startsWith("235"))
					{
						pass = true;
						break;
					}
				}
			}
		}
		}
		catch (Exception e)
		{
			return null;
		}
		
		// iCounter is still 0 here, so this returns the last EHLO or AUTH reply only when the
		// recipient list is empty.
		if (iCounter >= strMailAddr.size())
		{
			return recv;
		}
		try
		{
			sendOut("MAIL FROM: " + "<" + m_strSender + ">");
			recv = readIn();
			if (false == recv.startsWith("250 "))
			{
				return recv;  //MAIL FROM failed
			}
			
			int validMail = 0;
			// A 452 reply stops adding recipients, but those already accepted still get the
			// message; only replies starting "250" count as accepted.
			for (iCounter = iReCounter; iCounter < strMailAddr.size(); iCounter++)
			{
				iReCounter++;
				
				sendOut("RCPT TO: <" + strMailAddr.get(iCounter) + ">");
				recv = readIn();
				if (recv.startsWith("452"))
				{
					
					break;
				}
				if (recv.startsWith("250"))
				{
					validMail++;
				}
			}
			
			// With no accepted recipient, DATA is never sent and the last RCPT reply is returned.
			if (validMail == 0)
			{
				return recv;
			}
			
			sendOut("DATA");
			recv = readIn();
			if (false == recv.startsWith("354 "))
			{
				return recv; //DATA failed !
			}
			
			// The blank line ends the header, and the trailing "\r\n." plus the CRLF from sendOut
			// forms the lone "." line that ends DATA.
			str = "Subject: " + subject + "\r\n\r\n";
			str += content + "\r\n.";
			sendOut(str);
			recv = readIn();
			if (false == recv.startsWith("250 "))
			{
				return recv; // E-mail send failed
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return recv;
	}
			
	protected void EvtNotifyProc(Device dev,
								 ArrayList events)
	{
	}

	/**
	 * Applies a runtime configuration change. It returns -1 when the value matches the current one
	 * or reconnecting fails, otherwise 0. A new account or password returns right after being
	 * stored; only a new server reaches the reconnect below.
	 */
	protected int UpdateNotifyProc(String key, String value, String oldValue)
	{
		if (key.compareTo("EMAIL_SUBJECT") == 0)
		{
			m_subject = value;
			System.out.println("Email: mail subject changed to '" + value + "'");
		}
		else if (key.compareTo("EMAIL_SENDER_MAIL_BOX") == 0)
		{
			m_strSender = value;
		}
		else if (key.compareTo("EMAIL_SMTP_SERVER") == 0 ||
				 key.compareTo("EMAIL_SMTP_ACCOUNT") == 0 ||
				 key.compareTo("EMAIL_SMTP_PASSWORD") == 0)
		{
			if (key.compareTo("EMAIL_SMTP_SERVER") == 0)
			{
				if (value.compareTo(m_strSmtpSvr) == 0)
				{
					return -1;
				}
				m_strSmtpSvr = value;
			}
			else if (key.compareTo("EMAIL_SMTP_ACCOUNT") == 0)
			{
				if (value.compareTo(m_strAccount) == 0)
				{
					return -1;
				}
				m_strAccount = value;
				return 0;
			}
			else if (key.compareTo("EMAIL_SMTP_PASSWORD") == 0)
			{
				if (value.compareTo(m_strPassword) == 0)
				{
					return -1;
				}
				m_strPassword = value;
				return 0;
			}
			try	
			{
				m_socket.close();
				m_socket = new Socket(m_strSmtpSvr, m_portSmtp);
				// A timeout of 0 makes reads on this socket block with no limit.
				m_socket.setSoTimeout(0);
			// get this connection's InputStream and OutPutStream
				input = new BufferedReader(new InputStreamReader
										(m_socket.getInputStream()));
				output = new PrintWriter(m_socket.getOutputStream(), true);
			}
			catch (Exception e)
			{
				return -1;
			}
		}
		
		return 0;
	}

	public void cleanup()
	{
		baseCleanUp();
	}

	/**
	 * Sends QUIT, reads one reply while ignoring read errors, then closes the socket and streams.
	 * It nulls the fields so the next startMailSocket starts fresh; any other exception is
	 * swallowed.
	 */
	void closeMailSocket()
	{
		try
		{
			String	str	=	"quit\r\n";
			output.write(str);
			output.flush();
			try
			{
				str = input.readLine();
			}
			catch (IOException e)
			{
			}
			if (m_socket != null)
			{
				m_socket.close();
				input.close();
				output.close();
				m_socket = null;
				input = null;
				output = null;
			}
		}
		catch (Exception e)
		{
		}
	}

	public int configCheck(String key, String value, String oldValue)
	{
		return 0;
	}

	/**
	 * Keeps the module disabled until run enables it. It returns false when the server or sender
	 * is empty or a test connection fails, and true after starting the thread.
	 */
	public boolean initialize()
	{
		ConfigHandler.setEnabled(ConfigHandler.EMAIL, false);

		// Load the SMTP server address and its login
		m_strSmtpSvr = NpcMain.cfgHandler().getProperty("EMAIL_SMTP_SERVER", "");
		m_strAccount = NpcMain.cfgHandler().getProperty("EMAIL_SMTP_ACCOUNT", "");
		m_strPassword = NpcMain.cfgHandler().getProperty("EMAIL_SMTP_PASSWORD", "");
		if (m_strSmtpSvr.length() == 0)
		{
			NpcMain.writeLog("SMTP server is not exist!");
			return false ;
		}
		
		m_strSender = NpcMain.cfgHandler().getProperty("EMAIL_SENDER_MAIL_BOX", "");
		if (m_strSender.length() == 0)
		{
			NpcMain.writeLog("Sender mail box is not exist!");
			return false ;
		}

		m_subject = NpcMain.cfgHandler().getProperty("EMAIL_SUBJECT", "");

		// Fills m_vRecipient and m_vSeverity, which run reads as parallel lists by index.
		getRecipAndSeverity("Email", "EMAIL_RECIPIENT");
		Socket theSocket;
		try
		{
			// The probe socket is closed at once; it only checks that the server is reachable
			// before the thread starts.
			theSocket = new Socket(m_strSmtpSvr, m_portSmtp);
			theSocket.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		start();
		return true;
	}
	
	/**
	 * Follows the same reply checks as EmailSend but has no authentication step; the Base64 of an
	 * empty buffer is only printed.
	 */
	String mailSend(ArrayList strMailAddr, String subject, String content)
	{
        String 	str 		= "";
        String 	recv 		= "";
        int 		iCounter 	= 0;
        int 		iReCounter 	= 0;
        						
        try
       	{
            do
           	{
            	recv = readIn();
           	}
            while (true == recv.startsWith("220-"));
      	    
            if (false == recv.startsWith("220 "))
           	{
            	return recv; // greeting failed
           	}
            
            sendOut("");
            recv = readIn();
            if (false == recv.startsWith("250 "))
           	{
            	return recv;
           	}
       	}
        catch (Exception e)
       	{
            return null;
       	}

        String buf = "";
        byte bbytes[] = buf.getBytes();
        System.out.println("base64 " + String.valueOf(Base64.encode(bbytes)));

        if (recv.startsWith("250 AUTH"))
        {
            // SMTP-AUTH is not performed here
        }
        
        if (iCounter >= strMailAddr.size())
       	{
            return recv;
       	}
        
        try
       	{
        	sendOut("MAIL FROM: " + "<" + m_strSender + ">");
            recv = readIn();
            
            if (false == recv.startsWith("250 ")) 
           	{
                return recv;  //MAIL FROM failed
           	}
            
            int validMail = 0;
            for (iCounter = iReCounter; iCounter < strMailAddr.size(); iCounter++)
           	{
            	iReCounter++;
                
                sendOut("" + strMailAddr.get(iCounter) + ">");
                recv = readIn();
                if (recv.startsWith("452")) 
               	{
                    break;
               	}
                if(recv.startsWith("250")) 
               	{
                    validMail++;
               	}                
            }
            
            if (validMail == 0) 
           	{
                return recv;
           	}
            
            sendOut("DATA");
            recv = readIn(); 
            
            if( false == recv.startsWith("354 ")) 
           	{
            	 return recv; //DATA failed !
           	}
            
            str = "Subject: " + subject + "";
            
            str+=	content + "\r\n.";
            sendOut(str);
            recv = readIn();
            if (false == recv.startsWith("250 ")) 
           	{
                return recv; // E-mail send failed
           	}            
       	}
       	catch (Exception e)
       	{
            e.printStackTrace();
            return null;
       	}
       			
        return recv; // message send successful
	}
	
	/**
	 * Echoes each reply to stderr and returns null on an IOException. A null reply makes the
	 * caller's startsWith throw, and the caller's catch then returns null.
	 */
	private String readIn()
	{
		String recv = "";
		try
		{
			recv = input.readLine();
		}
		catch (IOException ex)
		{
			recv = null;
		}
		
		System.err.println("" + recv + "");
		
		return recv;
	}
	
	/**
	 * Polls the queue every 100 ms until the thread is interrupted. It marks the service online at
	 * start, and offline after cleanup at exit.
	 */
	public void run()
	{
		System.out.println("Email module start...");
		ConfigHandler.setEnabled(ConfigHandler.EMAIL, true);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.ONLINED, null);
		
		List queueOBj = getQueueObj();
		ArrayList evtDataList;
		ArrayList recvList;
		EventObj evt;
		try
		{
			String recv;
			recvList = new ArrayList();
			while (!Thread.currentThread().isInterrupted())
			{
				if (queueOBj.size() > 0)
				{
					// The head batch is only peeked and is removed after all severity levels are
					// handled.
					EventBase evtBase = (EventBase)queueOBj.get(0);
					evtDataList = evtBase.evtObjs;
					// An event of severity 3 appears in the mails for levels 1, 2 and 3. A
					// recipient set to 2 receives only the level-2 mail, which lists every event
					// of severity 2 or more.
					for (int svrty = 1; svrty <= ConfigHandler.SEVERITY_LEVEL; ++svrty)
					{
						recvList.clear();
						m_strContent = "";
						for (int j = 0; j < evtDataList.size(); j++)
						{
							evt = (EventObj)evtDataList.get(j);
							int evtSeverity = evt.severity;
							if (evtSeverity >= svrty)
							{
								m_strContent += evt.time + ", " + evt.evtString + "\n";
							}
						}
						// A level with no matching events opens no connection.
						if (m_strContent.length() == 0)
						{
							continue;
						}
						int i;
						int severity;
						String recip;
						for (i = 0; i < m_vRecipient.size(); ++i)
						{
							recip = (String)m_vRecipient.get(i);
							if (recip.length() != 0)
							{
								severity = ((Integer)m_vSeverity.get(i)).intValue();
								if (severity == svrty)
								{
									recvList.add(recip);
								}
							}
						}
						// Each level gets its own connection, so a failed connect skips only that
						// level's mail.
						if (startMailSocket() == false)
						{
							NpcMain.writeLog("Email: connect to SMTP server failed, in severity " + svrty);
							continue;
						}
						recv = EmailSend(recvList, m_subject + ", Name:"  + evtBase.ctlName + ", UID " + evtBase.uid + ", IP " + evtBase.ip + ", mail date/time: " + NpcMain.generateDateTimeString(), m_strContent);
						if (recv == null)
						{
							NpcMain.writeLog("Error to send email, in severity " + svrty);
						}
						else if (recv.startsWith("250 ") == false)
						{
							NpcMain.writeLog(recv);
						}
						closeMailSocket();
					}
					queueOBj.remove(0);
				}
				Thread.sleep (100);
			}
		}
		catch (InterruptedException iex)
		{
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		cleanup();
		System.out.println("Email module stop...");
		ConfigHandler.setEnabled(ConfigHandler.EMAIL, false);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.OFFLINED, null);
	}
	
	/**
	 * Appends the CRLF that SMTP needs and echoes the command to stderr before flushing.
	 */
	private void sendOut(String str)
	{
		System.err.println("" + str + "");
		output.write(str + "\r\n");
		output.flush();
	}
	
	// credentials are sent without echoing them to the console
	private void sendSecret(String str)
	{
		output.write(str + "\r\n");
		output.flush();
	}
	
	/**
	 * Opens a new connection and its line reader and auto-flushing writer; no read timeout is set.
	 * It returns false on an IOException.
	 */
	boolean startMailSocket()
	{
		try
		{
			m_socket		=	new	Socket(m_strSmtpSvr, m_portSmtp);
			input			=	new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
			output 			= 	new PrintWriter(m_socket.getOutputStream(), true);
		}
		catch (IOException e)
		{
			return	false;
		}
		return	true;
	}
}
