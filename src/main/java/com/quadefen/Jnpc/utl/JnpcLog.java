/*
 * Writes a log file and mails its whole contents at a fixed period over a plain SMTP conversation
 * on port 25. initialize() opens the file and reads the SMTP server, sender, receiver and period
 * from the configuration; it must succeed before the thread starts, because run() sleeps for that
 * period. Each cycle run() writes the controller status, skips if the file is empty, opens the
 * socket, sends the mail and sends QUIT. write2Log() appends lines, and variableUpdateProc()
 * changes mail settings while the thread runs.
 */
package com.quadefen.Jnpc.utl;

import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

public class JnpcLog extends Thread
{
        PrintWriter fileoutput;

	BufferedReader input;
        String m_filename= null;
        NpcMain main;
        String m_receiver = "";
        /**
         * Send period in hours, read once in initialize().
         */
        int    m_sendTime ;
        String m_strSender;
        String m_strSmtpSvr;
        int  m_portSmtp = 25;                      //default port of mail service
        PrintWriter output;
        Socket m_socket	= null;

	public JnpcLog(NpcMain objMain,String filename)
	{
		super();
                m_filename = filename;
                this.main = objMain;
                // As a daemon thread it does not keep the JVM alive on its own.
                setDaemon(true);
	}

        // close the mail socket and the log file, then stop the thread
        public void closeJnpcLog()
        {
           try {
           		// The socket streams are closed only when a socket is present, while the log file
           		// is closed on its own check.
           		if (m_socket != null) {
           			m_socket.close();
           			input.close();
           			output.close();
           		}
           		if (fileoutput != null) {
           			fileoutput.close();
           		}
           		// The interrupt wakes run() from its sleep, and the InterruptedException ends the
           		// thread.
           		this.interrupt();
           }catch (Exception ex) {}
     	}

	void closeMailSocket()
        {
          try
          {
            String str = "quit" + "\r\n";
            output.write(str);
            output.flush();
            // Reads the server's reply to QUIT before closing; an error in reading it is
            // swallowed and the socket is closed all the same.
            try {
                str = input.readLine();
            } catch (IOException e) {
            }

            if (m_socket != null) {
               m_socket.close();
               input.close();
               output.close();
               m_socket = null;
               input	 = null;
               output	 = null;
            }
          }
          catch(Exception ex) {}
       }

       public int getSendTime()
       {
          return m_sendTime;
       }

	public boolean initialize()
	{
		// create an output stream

                try {
                        // append is false, so the log is emptied on each start, and the writer
                        // flushes on each println.
                        fileoutput = new PrintWriter(new FileOutputStream(m_filename, false), true);
                        }

                catch (FileNotFoundException e) {
                        System.err.println("Create JNPC log file failed");
                        return false;}

                 // get SMTP server.
        	m_strSmtpSvr = NpcMain.cfgHandler().getProperty("LOG_SMTP","");
         	if(m_strSmtpSvr.length() == 0)
         	{
         		NpcMain.writeLog("Jnpclog: SMTP server is not exist!  Log start failed");
			return false;
         	}

                m_strSender = NpcMain.cfgHandler().getProperty("LOG_SENDER_MAIL_BOX","");
                if(m_strSender.length() == 0)
                {
                    NpcMain.writeLog("Jnpclog: Sender's email is not exist!  Log start failed");
			return false;
         	}

                m_receiver = NpcMain.cfgHandler().getProperty("LOG_RECEIVER","");
                if(m_strSmtpSvr.length() == 0)
                {
                    NpcMain.writeLog("Jnpclog: SMTP server is not exist!  Log start failed");
			return false;
         	}

                // A missing or non-positive period makes initialize() fail, because run() would
                // otherwise sleep for zero or negative time.
                m_sendTime = NpcMain.cfgHandler().LoadIntKey("LOG_SEND_PERIOD");
                if(m_sendTime <= 0)
                {
                     NpcMain.writeLog("Jnpclog: LOG_SEND_PERIOD is illegal, must > 0.  Log start failed");
			return false;
         	}

		return true;

	}

        // sends one mail over the open SMTP socket, returns the last server reply or null on error
	String mailSend(ArrayList strMailAddr,String subject,String content)
        {
           String str = "HELO jnpc" + "\r\n";
           String recv ;
           int recp = 0;

           try {
           		// Multi-line greetings send "220-" lines before the final "220 " line, and only
           		// that final line is checked; if the server closes the connection, readLine()
           		// returns null and the exception makes the method return null.
           		do {
                           recv = input.readLine();
                  	  } while (recv.startsWith("220-"));

           		if (!recv.startsWith("220 ")) {
                        	return recv;
           		}

           		output.write( str );
           		output.flush();

           		recv = input.readLine();

           		if (!recv.startsWith("250 ")) {
                        	return recv;
           		}

          } catch (Exception e) {
                        return null;
          }

          // With an empty address list the HELO reply is returned and no MAIL FROM is sent.
          if (recp >= strMailAddr.size()) {
                        return recv;
          }

          // MAIL FROM
          try
          {
			 str = "MAIL FROM: <" + m_strSender + ">" + "\r\n";

			 output.write( str );
			 output.flush();
			 recv = input.readLine();

			 if (!recv.startsWith("250 ")) {
					return recv;
			 }

                         int acceptCount = 0;
			 // RCPT TO for each recipient
			 for(int j=recp; j<strMailAddr.size(); j++)
			 {
                                String destination=(String)(strMailAddr.get(j));

				str = "RCPT TO: <"
                                    + destination
					+ ">" + "\r\n";

				output.write( str );
				output.flush();

				recv = input.readLine();

                                recp++;
                                // A 452 reply stops adding recipients, and only replies starting
                                // with 250 count as accepted; with none accepted the last reply is
                                // returned.
                                if (recv.startsWith("452")) break;
                                else if (recv.startsWith("250")) acceptCount++;
			 }

                         if (acceptCount == 0) {
                         	return recv;
                         }

                         // "DATA"
                         str = "DATA" + "\r\n";

		   	 output.write( str );
		   	 output.flush();

		   	 recv = input.readLine();

		   	 if (!recv.startsWith("354 ")) {
		         	return recv;
		   	 }

                         // The blank line after the Subject header starts the body, and the line
                         // holding a single dot ends the DATA section.
                         str = "Subject: " + subject + "\r\n\r\n\r\n";

			 str += content + "\r\n" + "." + "\r\n";

			 output.write( str );
			 output.flush();

			 recv = input.readLine();

			 if (!recv.startsWith("250 ")) {
			        return recv;
			 }

                   	 return recv;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                return null;
            }
        }

	public void run()
	{
		try
		{
			while (!this.currentThread().isInterrupted())
			{
		            // Hours are turned into milliseconds, e.g. 2 gives 2*60*60*1000 = 7,200,000
		            // ms, and the long literal keeps the product from overflowing int.
		            sleep (m_sendTime * 60L* 60 * 1000);
                            main.writeCtlrStatus();

		            // make sure there're something in the LOG, and then sent out.
                            File tempFile = new File(m_filename);
                            // A missing file also has length 0, so nothing is sent.
                            if (tempFile.length() == 0) continue;

                            if (!startMailSocket())
                            {// Connect to SMTP failed
                              write2Log("JnpcLog: Connect to SMTP "  + m_strSmtpSvr +  " failed");
                              continue;
                            }
		            sendJnpcLogMail();
                            closeMailSocket();
		}
	   }
		catch(InterruptedException ie	) { }

	}

        public void sendJnpcLogMail()
        {
                try
                {
                  ArrayList recvList = new ArrayList();
                  recvList.add(m_receiver);
                  String recv = "";

                  // The whole file is read into one string, ending each line with "\n".
                  BufferedReader file = new BufferedReader(new FileReader(m_filename));
                  String readbuf=null;
                  String content = "";

                  while(1 > 0) {
                     readbuf = file.readLine();
                     if (readbuf==null) break;
                     // a line starting with "." gets another, so it does not end the DATA section
                     if (readbuf.startsWith(".")) readbuf = "." + readbuf;
                     content = content + readbuf + "\n";
                  }

                  System.out.println("JnpcLog: [" + m_sendTime + " hr]send mail to " + m_receiver + "...");
                  recv=mailSend(recvList,"Jnpc log",content);
                   // Only a reply starting with "250 " counts as delivered; a null reply means an
                   // exception or a closed connection during the SMTP exchange.
                   if (recv == null)
                     this.write2Log("JnpcLog: mail exception");
                   else if (!recv.startsWith("250 "))
                     this.write2Log("JnpcLog: " + recv );

                  file.close();
          }
          catch(Exception ex)
          {
          }
        }

	public void setReceiver(String receiver)
	{
		this.m_receiver = receiver;
	}

        public void setSender(String senderMailBox)
	{
		this.m_strSender = senderMailBox;
	}

        public void setSmtpServer(String SmtpServer)
	{
		this.m_strSmtpSvr = SmtpServer;
	}

	boolean startMailSocket()
        {
           try {
                // A failure to resolve the host or to connect is an IOException here and gives
                // false.
                m_socket = new Socket( this.m_strSmtpSvr,  this.m_portSmtp);
           } catch (IOException e) {			return false;
           }

           try {
                input = new BufferedReader(new InputStreamReader( m_socket.getInputStream() ));
           } catch (IOException e) {			return false;
           }

           try {
                 output = new PrintWriter( m_socket.getOutputStream(), true );
           } catch (IOException e) {			return false;
           }

           return true;
        }

    	public int variableUpdateProc(String key,String value)
	{
	    	// Only these three keys are applied and others are ignored; the send period is read
	    	// only once in initialize().
	    	if(key.compareTo("LOG_SMTP")==0)
	    	{
	            setSmtpServer(value);
      	        }
            	else if(key.compareTo("LOG_SENDER_MAIL_BOX")==0)
            	{
                    setSender(value);
          	}
         	else if(key.compareTo("LOG_RECEIVER")==0)
         	{
                    setReceiver(value);
        	}

            return 0;
	}

        public void write2Log(String str)
        {
            try
            {
               if (fileoutput != null)
               {
                  // each log line ends with CRLF
                  fileoutput.write(str + "\r\n");
                  // Flushing each line keeps the file length current for the empty-file check in
                  // run().
                  fileoutput.flush();
               }
            }
            catch (Exception e) {            }
        }

}
