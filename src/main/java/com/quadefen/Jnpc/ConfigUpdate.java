/*
 * Runs a TCP server through which remote clients log in and then read or change the configuration
 * held by NpcMain's config handler, along with plugins, module status and controller lists. The
 * accept loop in run() creates one RequestHandler per connection, and each handler gets its own
 * reader thread and an OutputHandler writer thread. Incoming bytes are cut into packets at a
 * two-byte delimiter and dispatched by the command code at offset 2; replies go out the same way,
 * with little-endian integer fields. All handlers sit in the shared m_clients list, which the
 * notify methods walk to push events, connection changes and service status to logged-in clients.
 * initialize() must run before start() because it binds the listening socket and loads the
 * passwords; cleanup() closes every client and the listening socket and sets m_bNorClose so that
 * run() exits quietly.
 */
package com.quadefen.Jnpc;

import autoraidclass.Device;
import autoraidclass.NotifyHandler;
import autoraidclass.event.Event;
import autoraidclass.event.EventTime;

import com.quadefen.Jnpc.utl.ConfigHandler;
import com.quadefen.Jnpc.utl.FileConverter;
import com.quadefen.Jnpc.utl.MottagareSvr;
import com.quadefen.Jnpc.utl.ServiceBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import tool.PrintfFormat;

/** 
* Server thread that lets remote clients read and change the NPC configuration over a TCP socket.
*/
public class ConfigUpdate extends Thread 
{

    /**
     * Two-byte marker that sendPackage appends after each outgoing packet and that ReadByteHandler
     * uses to cut the incoming stream into packets; the delimiter itself is never part of a
     * delivered packet.
     */
    byte[] DELIMITER_CODE = {(byte)0xFA, (byte)0xE0};
    int DELIMITER_LEN = DELIMITER_CODE.length;

    /**
     * Written into bytes 0 and 1 of every reply; processRequest drops any incoming packet whose
     * first two bytes do not equal these two values.
     */
    int VERSION_MAJOR = 0;
    int VERSION_MINOR = 1;

    /**
     * isIpFormat expects IP_TYPE numbers separated by IP_TYPE - 1 dots, so with IPV4 it accepts a
     * four-part dotted address.
     */
    int IPV4 = 4, IPV6 = 6, IP_TYPE = IPV4;
    
    /**
     * UDP port bound by the discovery multicast socket in initialize().
     */
    int MULTICAST_PORT = 58631;
   
    /**
     * Multicast group and local host address used to set up the discovery socket in initialize().
     */
    InetAddress iadr, ladr;

    MulticastSocket m_mcSocket = null;

    int m_port;

    /**
     * Indexed by module code: setCreateVar treats codes below MOD.length (11) as built-in modules
     * and higher codes as plugins, and setModStatus passes MOD[modCode] to setServiceStatus.
     */
    static String[] MOD = {
        "AGENT",	//0
    	"LOG",  	//1
    	"SNMP",  	//2
    	"EMAIL",   	//3
    	"BROADCAST", //4
     	"FAX",		//5
     	"PAGER",	//6
     	"ICQ",		//7
     	"MSN",		//8
     	"SMS",		//9
    	"AUTODISCOVERY"	//10

     };
     
    
    /**
     * Compared by loginNpc against the password sent with the "root" and "guest" user names;
     * initialize() loads them from the configuration and the setters below replace them at run
     * time.
     */
    String m_adminPw = "";
    String m_guestPw = "";

    /**
     * Listening socket; it is bound in initialize(), accepted on in run(), and closed and set to
     * null by doNormalClose().
     */
    ServerSocket m_socket = null;
    
    /**
     * Key and value that the check methods store and setCreateVar later reads back; all of them
     * are synchronized on this object, so one client's update cannot overwrite another's halfway
     * through.
     */
    String m_strCfgKey, m_strCfgValue ,m_version;

    NpcMain m_mainObj = null;

    /**
     * Holds one RequestHandler per open connection; run() adds them and each handler removes
     * itself when it ends. The list's own lock is taken around every iteration here, and because a
     * synchronized list uses itself as the mutex, a handler's remove() waits until any iteration
     * has finished.
     */
    List m_clients = Collections.synchronizedList(new ArrayList());

    /**
     * Set before the listening socket is closed so that run() can tell the exception from accept()
     * apart from a real failure.
     */
    boolean m_bNorClose = false;

    public ConfigUpdate(NpcMain obj) {
        m_mainObj = obj;
        m_version = NpcMain.JNPC_VERSION;
        // A daemon thread, so the accept loop alone never keeps the JVM running.
        setDaemon(true);
    }

    /**
     * Reads len bytes from begin as an unsigned little-endian number, with the byte at begin as
     * the lowest. Example: bytes 0x34, 0x12 with len 2 give 0x1234 = 4660. With len 4 and a top
     * byte of 0x80 or more the result wraps into int's sign bit and comes out negative.
     */
    int byte2Int(byte[] data, int begin, int len) {
        int tmp = 0, byteShift = 8, i, j;

        for (i=begin, j=0; i<begin+len; i++,j++) {
            // Masking with 0xFF stops a negative byte from being sign-extended and adding high one
            // bits.
            tmp += ((int)data[i] & 0xFF) << (byteShift*j);
        }

        return tmp;
    }

    /**
     * Inverse of byte2Int: stores the lowest len bytes of value little-endian and drops the higher
     * bytes. Example: 300 with len 2 becomes 0x2C, 0x01. The array must have room up to begin +
     * len.
     */
    void writeInt2Byte(byte[] data, int value, int begin, int len) {
        int i, j;

        for (i = begin, j = 0; i < begin + len; i++, j++) {
            data[i] = (byte) ((value >> (8 * j)) & 0xFF);
        }
    }

    void doNormalClose() {
        // The flag must be set before close(), because closing the socket makes the blocked
        // accept() in run() throw right away.
        m_bNorClose = true;
        try {
            m_socket.close();
        } catch (IOException e) {}

        m_socket = null;
    }

    /**
     * Returns false only when the listening port cannot be bound, and the accept loop must not be
     * started in that case. A failure to open the discovery socket is only logged, so the server
     * then runs without discovery but with its passwords loaded.
     */
    public boolean initialize() {

        try {
        	// The port comes from the AGENT_CFG_UPDATE_PORT configuration key, which
        	// checkUpdateData validates as a number.
        	m_port = NpcMain.cfgHandler().LoadIntKey("AGENT_CFG_UPDATE_PORT");
        	m_socket = new ServerSocket(m_port);
        } catch (IOException e) {
        	NpcMain.writeLog("Configuration update socket bind error!");
        	return false;
        }

        try {
        	iadr = InetAddress.getByName("224.0.0.1");
        	// on the interface of the address that the answer carries
        	ladr = InetAddress.getLocalHost();
        	m_mcSocket = new MulticastSocket(MULTICAST_PORT);
        	m_mcSocket.setInterface(ladr);
        	m_mcSocket.joinGroup(iadr);
        	// The joined socket, the group, the port and the version string go to a MottagareSvr
        	// thread that is started here and runs on its own from then on.
        	MottagareSvr svr = new MottagareSvr(m_mcSocket, iadr, MULTICAST_PORT);
        	svr.setVersion(m_version);
        	svr.start();
        } catch (IOException e) {
        	NpcMain.writeLog("NPC server discovery socket open error: " + e);
        }

        // If the keys are absent, the admin password falls back to "root" and the guest password
        // to an empty string.
        m_adminPw = NpcMain.cfgHandler().getProperty("AGENT_ADMIN_PASSWORD", "root");
        m_guestPw = NpcMain.cfgHandler().getProperty("AGENT_GUEST_PASSWORD", "");
                
        return true;
    }

    /**
     * Accepts only letters, digits, '.', '_', '-' and exactly one '@', and does not check where
     * the parts sit. Examples: "a.b@c" returns true; "a@b@c" fails on the count; "a b@c" returns
     * false at the space. Because only characters are checked, "@" on its own returns true.
     */
    boolean isEmailFormat(String str_value) {
        int i;
        byte ch;
        int i_count=0;

        if (str_value.indexOf("@") == -1)
            return false;

        for(i=0; i<str_value.length(); i++) {

            // The cast keeps only the low 8 bits of each char, so a character above 0xFF is judged
            // by that byte alone.
            ch = (byte)str_value.charAt(i);

            if ( (ch < 'A' || ch > 'Z') &&
                 (ch < 'a' || ch > 'z') &&
                 (ch < '0' || ch > '9') && (ch != '.') &&
                 (ch != '_') && (ch != '-') ) {

                if (ch == '@') {
                    i_count++;
                } else {
                   return false;
                }
            }
        }

        // Only one '@' is allowed
        if (i_count != 1) {
            return false;
        }

        return true;
    }

	boolean isIpFormat(String str_value) {
		int i, dot_count = 0;
		int cnt, this_value;

		String entryv = new String(str_value);

		// count the dots
		for (i = 0; i < str_value.length(); i++)
			if (str_value.charAt(i) == '.')
				dot_count++;

		if (dot_count != (IP_TYPE - 1))
			return false;

		// Each pass takes the text up to the next dot and then cuts that part and its dot off
		// entryv; the last pass takes whatever is left.
		for (cnt = 1; cnt <= IP_TYPE; cnt++) {
			this_value = entryv.indexOf(".");
			// last number, backward parse has no '.'
			if (cnt == IP_TYPE)
				this_value = entryv.length();
			// else...must need '.'
			else if (this_value == -1)
				return false; // incorrect

			try {
				i = Integer.parseInt(entryv.substring(0, this_value));
				// On the last pass this_value equals the length, and Math.min keeps the substring
				// start within the string.
				entryv = entryv.substring(Math.min(this_value + 1, entryv.length()));
				if (i < 0 || i > 255)
					return false;
			} catch (NumberFormatException e) {
				return false;
			} catch (IndexOutOfBoundsException e) {}
		}

		return true;

	}
	
	public void setAdminPassword(String password) {
        m_adminPw = password;
    }

    public void setGuestPassword(String password) {
        m_guestPw = password;
    }

    /**
     * Passes each device event list to every handler; sendEventNotify itself returns without
     * sending for clients that have not turned notifications on. Turning them on needs a command,
     * and commands need a login.
     */
    void notifyClients(String ip, int deviceID, ArrayList evts) {
        Iterator i = m_clients.iterator();

        while (i.hasNext()) {
            RequestHandler handler = (RequestHandler) i.next();
            handler.sendEventNotify(ip, deviceID, evts);
        }
    }

    public void connectedNotify(String ip, int deviceID, int nStatus) {

    	// Status 1 first records the agent address in the configuration, then every logged-in
    	// client is told about the change.
    	if(nStatus == 1) {
			System.out.println("Try to add agent "+ip+" to config...");
			NpcMain.cfgHandler().addAgentIP(ip);
			
		}

    	synchronized( m_clients ) {
    		Iterator i = m_clients.iterator();
    		
    		while (i.hasNext()) {
    			RequestHandler handler = (RequestHandler) i.next();
    			if(handler.m_bLogined)
    				handler.sendConnectNotify(ip, deviceID, nStatus);
    		}

    	}
    } 
    
    public void deviceEventUpdate(String ip, int deviceID, ArrayList evts) {
        notifyClients(ip, deviceID, evts);
    }
    
    /**
     * Tells only logged-in root clients about the change. When redundancy is on, m_redCurStatus is
     * kept as a bitmask with bit mod for each module, which is cleared and then set again only if
     * the module is ONLINED. Example: status 2 (bit 1) and mod 3 going online gives modBit 8, the
     * clear step does nothing, and the status becomes 10, which is then saved under
     * REDUNDANCY_MOD_CURRENT_STATUS.
     */
    public void serviceStatusChangeNotify(int mod, int cur_sts, String sub_sts) {

		synchronized (m_clients) {
			Iterator i = m_clients.iterator();

			while (i.hasNext()) {
				RequestHandler handler = (RequestHandler) i.next();
				if (handler.m_bLogined && handler.m_userType == handler.ROOT) {
					handler.sendServiceStatusChangeNotify(mod, cur_sts, sub_sts);
					System.err.println("Sent MODE:" + mod + " serviceStatusChangeNotify");
				}
			}
		}
		
		//Redundant status process
		if (m_mainObj.m_bRedundantEnable) {

			// For mod 0 the mask stays 1, which equals 1 << 0, so the shift for every other mod
			// gives the same mapping.
			int modBit = 1;
			if (mod != 0)
				modBit = modBit << mod;

			// clear the module's bit if it is set
			if ((m_mainObj.m_redCurStatus & modBit) == modBit)
				m_mainObj.m_redCurStatus -= modBit;

			// set the module's bit when the module is now on
			if (cur_sts == ServiceBase.ONLINED)
				m_mainObj.m_redCurStatus += modBit;

			try {
				m_mainObj.saveKeyValueAndSaveCfg2BinFile("REDUNDANCY_MOD_CURRENT_STATUS",Integer.toString(m_mainObj.m_redCurStatus));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


    }


    /**
     * Validates a plugin key of the form "<mod>_<var>,<type>", where the text after the comma
     * picks IP, NUMBER or MAIL checking; other types and empty values are stored unchecked.
     * Returns -1 when '_' or ',' is missing, 4 for a bad value, and 0 after storing under the full
     * key, type suffix included, and saving the file. Example: "p_host,IP" with "1.2.3" returns 4.
     */
    synchronized int checkPluginUpdateData(String key, String value) {
        String strModName, strVariable, strFind, strCheck;
        int nPos;


        nPos = key.indexOf("_");

        if (nPos == -1) {
            // Error
            return -1;
        } else {
            // Get Service name and its variable
            strModName = key.substring(0, nPos);
            strVariable = key.substring(nPos + 1);
        }

        // the value type follows the comma
        nPos = strVariable.indexOf(",");
        if (nPos == -1)
            return -1;
        String strType = strVariable.substring(nPos+1);
        strVariable = strVariable.substring(0, nPos);
        
        strFind = key;
        strCheck = value;

        if (strCheck.length() == 0) {
            // empty is allowed
        } else if (strType.equals("IP")) {
            if (!isIpFormat(strCheck)) {
                return 4;
            }
        } else if (strType.equals("NUMBER")) {
            if (!NpcMain.isNumberic(strCheck)) {
                return 4;
            }
        } else if(strType.equals("MAIL")) {
            if (!isEmailFormat(strCheck)) {
            	return 4;
            }
        }
        
        m_strCfgKey = key;
        m_strCfgValue = value;
        m_mainObj.setCfgVariable(m_strCfgKey, m_strCfgValue);
        m_mainObj.saveCfg2BinFile();
        
        return 0;
    }
    
    String IP_FILTER[] = {
            "AGENT_ADDR",
            "SNMP_RECIPIENT",
            "SNMP_LOCAL_HOST",
            "EMAIL_SMTP_SERVER",
            "LOG_SMTP"
        };

        String INT_FILTER[] = {
            "AGENT_PORT",
            "AGENT_CFG_UPDATE_PORT",
            "MSN_SEVERITY",
            "ICQ_NUMBER",
            "ICQ_RECIPIENT",
            "LOG_SEND_PERIOD",
            "SMS_COM_PORT",
            "SMS_SEND_PERIOD",
            "SMS_RETRY_TIMES",
            "AUTODISCOVERY_RESCAN_TIME",
            "SMS_PINCODE",
            "FAX_DEVICE"
        };

        String MAIL_FILTER[] = { "EMAIL_SENDER_MAIL_BOX", "LOG_SENDER_MAIL_BOX",
				"LOG_RECEIVER" };
        
        /**
         * Validates a built-in module key and value, then stores and saves them. Returns 0 on
         * success, 4 for a bad value, 3 for a duplicate agent address, -1 for a key without '_' or
         * a bad recipient index, or any nonzero code from the offline check or the main object's
         * module check. m_strCfgKey is set early because the recipient step below may move the
         * save to another key.
         */
        synchronized int checkUpdateData(String key, String value) {

    		
    		boolean bTypeChecked = false;
    		String strModName, strVariable, strFind, strCheck;
    		
    		int nPos, i = 0;

    		nPos = key.indexOf("_");
    		if (nPos == -1) {
                    // Error
                    return -1;				
    		} else {
                    // Get Service name and its variable
                    strModName = key.substring(0, nPos);
                    strVariable = key.substring(nPos + 1);
    		}

    		// Save the modified key and its new value
    		m_strCfgKey = key;
    		m_strCfgValue = value;

    		strFind = key;
    		strCheck = value;

    		// An "<mod>_ENABLED" key accepts only the exact strings "Enable" or "Disable".
    		if (key.compareTo(strModName + "_ENABLED") == 0) {
                    if (value.compareTo("Enable") == 0 ||
                        value.compareTo("Disable") == 0)
                    {
                        // value is enable or disable
                    } else {
                        return 4;
                    }
    		} else if (key.compareTo(strModName + "_SEVERITY") == 0) {
                // Check the value is 1~3
                try {
                    // The severity must be a whole number from 1 to ConfigHandler.SEVERITY_LEVEL;
                    // anything else, including non-numeric text, returns 4.
                    int sevValue = Integer.parseInt(value);
                    if(sevValue < 1 || sevValue > ConfigHandler.SEVERITY_LEVEL)
                        return 4;
                } catch (NumberFormatException e) {
                    return 4;
                }
    		}
    		else if (strVariable.regionMatches(0, "RECIPIENT", 0, 9)) {
                int idx = value.lastIndexOf(",");
                // no comma: the whole value is the recipient, of severity 0
                if (idx == -1)
                    idx = value.length();

                strFind = strModName + "_" + strVariable.substring(0, 9); // "[Server Name]_RECIPIENT"
                strCheck = value.substring(0, idx);
    		}

    		// The first filter list that names strFind decides the check, and a key named in none
    		// of the lists gets no type check. An empty value passes any of the lists.
    		for(i = 0; i < IP_FILTER.length; i++ ) {
                            if(strFind.compareTo(IP_FILTER[i]) == 0) {
                                if (strCheck.length() == 0) {
                                    // empty is allowed
                                } 
                                else if (!isIpFormat(strCheck)) {
                                    return 4;
                                }
                                bTypeChecked = true;
                                break;
                            }
    		}

    		if (!bTypeChecked) {
                for(i = 0; i < INT_FILTER.length; i++ ) {
                    if(strFind.compareTo(INT_FILTER[i]) == 0) {
                        if (strCheck.length() == 0) {
                            // empty is allowed
                        } else if (!NpcMain.isNumberic(strCheck)) {
                            return 4;
                        }
                        bTypeChecked = true;
                        break;
                    }
                }
    		}
    		
    		if (!bTypeChecked) {
                for( i = 0; i < MAIL_FILTER.length; i++ ) {
    				if(strFind.compareTo(MAIL_FILTER[i]) == 0) {
    					if (strCheck.length() == 0) {
    						// empty is allowed
    					} else if (!isEmailFormat(strCheck)) {
    						return 4;
    					}
    					bTypeChecked = true;
    				}
    			}
    		}

    		// A recipient key carries an index, e.g. "EMAIL_RECIPIENT5" gives listIndex 5. Indexes
    		// 1 to 5 are scanned, and the save moves to the first unused one: with RECIPIENT1 and
    		// RECIPIENT2 set, the value is stored as RECIPIENT3. If all of them are used, the key
    		// stays as sent. A recipient key with no digits makes parseInt throw, and the method
    		// returns -1.
    		if(strVariable.regionMatches(0, "RECIPIENT", 0, 9) && key.length() > 9) {
    			int listIndex = 0;
    			String findKey = "";
    			try{
                listIndex = Integer.parseInt(strVariable.substring(9));
    			} 
    			catch (NumberFormatException e) {
    				NpcMain.writeLog("Recipient number error");
    				return -1;
    			}
    			
    			// store the value under the first free recipient index
    			for(i = 1 ; i <= listIndex ; i++) {
                    findKey = strModName + "_RECIPIENT" + Integer.toString(i);
                    String oldValue =  NpcMain.cfgHandler().getProperty(findKey);
                    if (null == oldValue ) {
                        m_strCfgKey = findKey;
                        m_strCfgValue = value;
                        break;
                    }
    			}
    		}
    		
    		// Walks AGENT_ADDR1, AGENT_ADDR2 and so on up to the first missing index. If any other
    		// index already holds the same value, the method returns 3, while saving an address
    		// under the key that already holds it is allowed.
    		if( key.startsWith("AGENT_ADDR")) {
    			String keyValue = "", str = "";
    			int nID = 1;
    			while(true) {
    				keyValue = "AGENT_ADDR" + Integer.toString(nID);
    				str = NpcMain.cfgHandler().getProperty(keyValue);
    				if(str == null)
    					break;
    				if(str.compareTo(value) == 0 && key.compareTo(keyValue) != 0) 
    					return 3;
    				nID++;
    			}
    		}
    		
    		int result = 0;
    		// The old value is read under the key the client sent, not under a recipient key that
    		// the step above may have chosen instead.
    		String oldValue =  NpcMain.cfgHandler().getProperty(key);
    		
    		//1.Check service is totally off
    		if( 0 != (result = ServiceBase.totalServiceOfflineCheckProc(key, value, oldValue)))
    			return result;
    		
    		//2.Individual Module check 
    		if(0 != (result = m_mainObj.ConfigCheck(key, value, oldValue))) 
    			return result;
    		
    		// Saves under m_strCfgKey, which after recipient redirection can differ from the key
    		// that was validated.
    		m_mainObj.setCfgVariable(m_strCfgKey, m_strCfgValue);
    		System.out.println("Add/Set variable: " + m_strCfgKey + ", value: "	+ m_strCfgValue);
                m_mainObj.saveCfg2BinFile();

    		return 0;
    	}

    /**
     * Request layout: module code at 4 (4 bytes), name length at 8 (2 bytes), name from 12. The
     * key is deleted, an 8-byte acknowledgement is sent, and then the main object hears of the
     * change with an empty new value. An empty name returns -1, which ends processRequest's
     * current pass over the queued packets.
     */
    synchronized int deleteVar(RequestHandler handler, byte[] data) {

        int modCode = byte2Int(data, 4, 4);
        int varNameLen = byte2Int(data, 8, 2);
        String strKey = "";
        if (varNameLen > 0) {
            strKey = new String(data, 12, varNameLen);

            // backup old value
            String oldValue = NpcMain.cfgHandler().getProperty(strKey);
        
        	deleteKeyHandler(strKey);
        	
        	// return value
        	byte[] send = new byte[8];
        	
        	send[0] = (byte) VERSION_MAJOR;
        	send[1] = (byte) VERSION_MINOR;
        	writeInt2Byte(send, Command.CMD_DEL_VAR, 2, 2);
        	try {
        		sendPackage(handler.output, send);
        	} catch (Exception e) {
        		return -1;
        	}
        	
        	m_mainObj.ConfigUpdate(strKey, "", oldValue);
    	
            return 1;
        }

        return -1;
    }

	/**
	 * A key without '_' is simply removed and the file saved. Otherwise the prefix must be AGENT
	 * or one of NpcMain.SERVICE_NAME, or the method returns. For list keys (AGENT_ADDRn and
	 * <mod>_RECIPIENTn) the entry is removed and the later entries move down one index, so the
	 * indexes stay contiguous from 1.
	 */
	synchronized void deleteKeyHandler(String keyfull) {
		int idx;
		int i = 0;
		boolean isModFound = false;
		idx = keyfull.indexOf("_");
		if (idx == -1) {
			if (NpcMain.cfgHandler().remove(keyfull) == null) {
				NpcMain.writeLog("Not find delete variable: " + keyfull);
				return;
			} else {
				System.out.println("Delete variable: " + keyfull);
				m_mainObj.saveCfg2BinFile();
			}
			return;
		}

		// Get Service name.
		String service = keyfull.substring(0, idx);
		String key = keyfull.substring(idx + 1);

		if (!keyfull.startsWith("AGENT_")) {
			for (i = 0; i < NpcMain.SERVICE_NAME.length; i++) {
				if (NpcMain.SERVICE_NAME[i].compareTo(service) == 0) {
					isModFound = true;
					break;
				}
			}
		} else {
			isModFound = true;
		}

		if (!isModFound)
			return;

		// Check if the variable is [Mod]_RECIPIENT1 or AGENT_ADDR
		if (key.regionMatches(0, "RECIPIENT", 0, 9)
				|| keyfull.regionMatches(0, "AGENT_ADDR", 0, 10)) {
			int listIndex;
			String findKey;
			try {
				if (keyfull.regionMatches(0, "AGENT_ADDR", 0, 10)) {
					// The text after the fixed prefix must be the index; "AGENT_ADDR" with no
					// digits makes parseInt throw, and the method logs and returns without
					// changing anything.
					listIndex = Integer.parseInt(keyfull.substring(10));
					findKey = keyfull.substring(0, 10);
				} else {
					listIndex = Integer.parseInt(key.substring(9));
					findKey = service + "_" + key.substring(0, 9);
				}
			} catch (NumberFormatException e) {
				NpcMain.writeLog("Recipient number error, delete key abort");
				return;
			}

			// Example: ADDR1=a, ADDR2=b, ADDR3=c and deleting AGENT_ADDR2 give vIp=[a,b,c] and
			// idx1=1. Pass i=1 removes ADDR2; pass i=2 removes ADDR3 and writes c as ADDR2,
			// leaving ADDR1=a and ADDR2=c. If listIndex is beyond the number of entries, nothing
			// changes and the file is not saved.
			if (keyfull.regionMatches(0, "AGENT_ADDR", 0, 10)) {
				ArrayList vIp = new ArrayList();
				String strIp;
				// Start ReArrange
				for (i = 0;; i++) {
					strIp = NpcMain.cfgHandler().getProperty(
						findKey + Integer.toString(i + 1));
					if (strIp == null) {
						// Delete value and Re-arrange RECIPIENT
						if (vIp.size() < listIndex)
							return;
						// point begins at the deleted index, the first slot that the entries after
						// it move into.
						int idx1 = listIndex - 1, point;

						point = listIndex;
						for (i = idx1; i < vIp.size(); i++) {
							// Remove old RECIPIENT
							NpcMain.cfgHandler().remove(findKey + Integer.toString(i + 1));
							// Modify RECIPIENT Index and write new key
							if (i != idx1) {
								NpcMain.cfgHandler().setProperty(
										findKey + point++, (String) vIp.get(i));
							}
						}
						vIp.clear();
						vIp = null;
						System.out.println("Delete variable: " + keyfull);
						// Save cfg to file
						m_mainObj.saveCfg2BinFile();
						return;
					} else
						vIp.add(strIp);
				}
			} else {// other RECIPIENT
				// Each entry is split at its last comma into an address and a severity, and a
				// missing or empty severity counts as 0. Entries are rewritten as
				// "address,severity", so a moved entry stored without a comma comes back with ",0"
				// added. A non-numeric severity is logged and aborts before anything has been
				// removed, so the configuration stays as it was.
				String value;
				int point;
				ArrayList vRecipient = new ArrayList();
				ArrayList vSeverity = new ArrayList();

				// Start ReArrange
				for (i = 0;; i++) {
					value = NpcMain.cfgHandler().getProperty(findKey + Integer.toString(i + 1));
					if (value == null) {
						// Delete value and Re-arrange RECIPIENT
						if (vRecipient.size() < listIndex)
							return;

						int idx1 = listIndex - 1;
						String strRecipient, strNewValue;

						point = listIndex;
						for (i = idx1; i < vRecipient.size(); i++) {

							// Remove old RECIPIENT
							NpcMain.cfgHandler().remove(findKey + Integer.toString(i + 1));
							// Modify RECIPIENT Index and write new key
							if (i != idx1) {
								strRecipient = (String) vRecipient.get(i);

								strNewValue = strRecipient + ","
										+ vSeverity.get(i);
								NpcMain.cfgHandler().setProperty(findKey + point++,
										strNewValue);
							}
						}
						vRecipient.clear();
						vRecipient = null;
						vSeverity.clear();
						vSeverity = null;
						System.out
								.println("Delete variable: " + keyfull);
						// Leaving the scan loop here reaches the save at the end of the method.
						break;
					} else {
						int idx1 = value.lastIndexOf(",");
						if (idx1 == -1) {
							vSeverity.add(new Integer("0"));
							vRecipient.add(value);
						} else {
							String severity = value.substring(idx1 + 1);
							int nSeverity;
							if (severity.length() == 0) {
								vSeverity.add(new Integer("0"));
							} else {
								try {
									nSeverity = new Integer(severity)
											.intValue();
								} catch (NumberFormatException e) {
									NpcMain.writeLog(service + ": recipient" + i
											+ " severity type error");
									return;
								}
								vSeverity.add(new Integer(nSeverity));
							}
							vRecipient.add(value.substring(0, idx1));
						}
					}
				}
			}
		}
		m_mainObj.saveCfg2BinFile();
	}

    /**
     * Reads the code, op-code and length fields but sends no reply and stores nothing; the return
     * is always 1.
     */
    synchronized int handleRecvedServerCustomNotifyMessage(RequestHandler handler, byte[] data) {
    	String str = "";
    	int n_customCode = byte2Int(data, 8, 2);
    	int n_opCode = byte2Int(data, 10, 2);
    	int n_len = byte2Int(data, 12, 2);
    	
    	if (n_len > 0)
        	str = new String(data, 10, n_len);
    	
    	return 1;
    }
    
    /**
     * A null clientIP sends the message to every connected handler, logged in or not; otherwise it
     * goes only to handlers whose peer address equals clientIP. Send errors are ignored for each
     * client.
     */
    public void sendServerCustomNotifyMsg(String clientIP, int n_customCode, int n_opCode, String str) {
        int i_size = (str == null ? 0:str.length());
        byte[] send = new byte[10 + i_size];
        
        Arrays.fill(send, (byte) 0);

        send[0] = (byte) VERSION_MAJOR;
        send[1] = (byte) VERSION_MINOR;
        writeInt2Byte(send, Command.CMD_SERVICE_CUSTOM_NOTIFY_MSG, 2, 2);

        writeInt2Byte(send, n_customCode, 4, 2); //customCode
        writeInt2Byte(send, n_opCode, 6, 4); //opCode
        writeInt2Byte(send, i_size, 8, 2); //strlen
        
        if(i_size > 0)
        	System.arraycopy(str.getBytes(), 0, send, 10, i_size);
        
        if (clientIP == null) { // IP is null, then send to all clients

	            synchronized (m_clients) {
	                Iterator i = m_clients.iterator();
	                
	        		while(i.hasNext()) {
	        			RequestHandler handler = (RequestHandler) i.next();
	            
	        			try {
	        				sendPackage(handler.output, send);
	        			} catch (Exception e) {
	        			}
	        		}
	    		}
        } else {
        	
        	synchronized(m_clients) {
        		Iterator i = m_clients.iterator();
				while (i.hasNext()) {
					RequestHandler handler = (RequestHandler) i.next();
					if( handler.m_strIP.equals(clientIP))
						try {
							sendPackage(handler.output, send);
						} catch (Exception e) {}
				}
        	}
        }
    }
    
    // Appends the delimiter to the packet and queues it for sending
    void sendPackage(OutputHandler output, byte[] data, int nOffset, int nLength) throws IOException {
        // The packet is copied into a new array before queueing, because the writer thread sends
        // it later and the caller's buffer is not shared with the queue.
        byte[] newData = new byte[nLength + DELIMITER_LEN];
        System.arraycopy(data, nOffset, newData, 0, nLength);
        System.arraycopy(DELIMITER_CODE, 0, newData, nLength, DELIMITER_LEN);
        
        output.write(newData);
        output.flush();
    }

    void sendPackage(OutputHandler output, byte[] data) throws IOException {
    	// Sends the whole array; callers that build their replies in an oversized buffer use the
    	// four-argument form with their used length instead.
    	sendPackage(output, data, 0, data.length);
    }

    /**
     * Request layout: module code at 4 (4 bytes), name length at 8 and value length at 12 (2 bytes
     * each), then the name from 16 followed by the value. A failed check replies with the error
     * code at 4 and still returns 1, so the connection goes on. On success an acknowledgement goes
     * out, and for built-in modules a ConfigUpdateThread (non-empty value) or ConfigClearThread
     * (empty value) is started with the key, the stored value and the old value.
     */
    synchronized int setCreateVar(RequestHandler handler, byte[] data) {
        int varNameLen, varValueLen;

        int modCode = byte2Int(data, 4, 4);
        varNameLen = byte2Int(data, 8, 2);
        varValueLen = byte2Int(data, 12, 2);

        String strKey = "";
        if (varNameLen > 0) {
            strKey = new String(data, 16, varNameLen);
        }

        String strValue = "";
        if (varValueLen > 0) {
            strValue = new String(data, 16 + varNameLen, varValueLen);
        }

        // backup old value        
        String oldValue = NpcMain.cfgHandler().getProperty(strKey);

        // check value is correct?
        int result;
        
        if (modCode < MOD.length) { // built-in module
        	if (0 != (result = checkUpdateData(strKey, strValue))) {
                byte[] send = new byte[8];
                send[0] = (byte)VERSION_MAJOR;
                send[1] = (byte)VERSION_MINOR;
                writeInt2Byte(send, Command.CMD_SET_CREATE_VAR_VALUE, 2, 2);
                writeInt2Byte(send, result, 4, 2);

                try {
                	sendPackage(handler.output, send);
                } catch (Exception e) {
                    return -1;
                }
                return 1;
            }
        } else { // plugin module
        	if (0 != (result = checkPluginUpdateData(strKey, strValue))) {
               byte[] send = new byte[8];
               send[0] = (byte)VERSION_MAJOR;
               send[1] = (byte)VERSION_MINOR;
               writeInt2Byte(send, Command.CMD_SET_CREATE_VAR_VALUE, 2, 2);
               writeInt2Byte(send, result, 4, 2);

               try {
            	   sendPackage(handler.output, send);
               } catch (Exception e) {
                   return -1;
               }
               return 1;
           }
        } 

        // build return value
        byte [] send = new byte[8];
        send[0] = (byte)VERSION_MAJOR;
        send[1] = (byte)VERSION_MINOR;
        writeInt2Byte(send, Command.CMD_SET_CREATE_VAR_VALUE, 2, 2);

        try {
        	sendPackage(handler.output, send);
        } catch (Exception e) {
            return -1;
        }
        
        // Plugin codes get only the acknowledgement; no follow-up thread is started for them.
        if(modCode < MOD.length) {
	
	        ArrayList args = new ArrayList();
	    	args.add(strKey);
	    	args.add(m_strCfgValue);
	    	args.add(oldValue);
	    	
	    	if(varValueLen != 0) {
	            new ConfigUpdateThread(this, args).start();
	        } else {
	        	new ConfigClearThread(this, args).start();
	        }
        }

        return 1;
    }

    /**
     * Writer side of a connection: write(byte[]) only adds the packet to pack, and run() sends at
     * most one queued packet and then sleeps 100 ms, so one client gets at most about ten packets
     * a second. write(int) and flush() do nothing. The loop ends when the thread is interrupted,
     * either at the check or because sleep throws.
     */
    class OutputHandler implements Runnable {
        OutputStream out;
        List pack = Collections.synchronizedList(new ArrayList());

        OutputHandler(OutputStream out) {
            this.out = out;
        }

        public void write(int b) {
            // do nothing
        }

        public void write(byte[] b) {
            pack.add(b);
        }

        public void flush() {
            // do nothing
        }

        public void run() {
            byte[] b;
            try {
                while(true) {
                    // interrupted() is static and clears the flag of the current thread, which is
                    // this writer thread.
                    if (Thread.currentThread().interrupted()) {
                        break;
                    }
                    if (pack.size() > 0) {
                        b = (byte[]) pack.get(0);
                        try {
                            out.write(b);
                            out.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The packet is removed even after a failed write, so a broken stream
                        // loses packets instead of retrying them.
                        pack.remove(0);
                    }
                    Thread.currentThread().sleep(100);
                }
            } catch (Exception ee) {}

            System.out.println("OutputObj terminated......");
        }

    } // end of write thread

    /**
     * Holds one connection's state: login flag, user type, event-notify flag, the framing buffer
     * and the writer. run() handles packets until the read fails or the stream ends, then closes
     * everything and leaves m_clients. Logout does not close the connection.
     */
    class RequestHandler implements Runnable {
        Socket socket;
        OutputStream out;
	    OutputHandler output;
	    Thread thread;
	    InputStream input;
	    /**
	     * Each connection has its own framer, because a packet may arrive split across several
	     * reads.
	     */
	    ReadByteHandler handler = new ReadByteHandler(DELIMITER_CODE);

        String m_strIP;
        boolean m_bnotify = false;
        
        int MAX_LOGIN_COUNT = 3;
        int GUEST = 0; // GUEST mode
        int ROOT  = 1; // Administration mode
        boolean m_bLogined, m_bNorClose = false;
        NotifyHandler m_notifyThrd = null;
        
        int m_loginCount = 0;
        int m_userType = -1;
        /**
         * Size of each socket read and the starting size of variable-length replies, which grow
         * with Arrays.copyOf when their entries do not fit.
         */
        int MAX_RCV = 1024;
        
        /**
         * The writer thread starts here, as a daemon, before the handler is added to m_clients. If
         * getting the streams throws, run() in the outer class logs the error and never adds the
         * handler.
         */
        RequestHandler(Socket socket) throws Exception {
            m_bLogined = false;
            this.socket = socket;
            m_strIP = socket.getInetAddress().getHostAddress();
            input = socket.getInputStream();
            out = socket.getOutputStream();

            // Create write thread for send operation
            output = new OutputHandler(out);
            thread = new Thread(output);
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Interrupting stops the writer, dropping anything still queued; closing the socket makes
         * the blocked read in processRequest fail, so run() goes on to terminate and leave
         * m_clients.
         */
        void doNormalCloseSocket() {
            m_bNorClose = true;
            try {
            	thread.interrupt();
                socket.close();
            } catch (IOException e) {}
        }

        // Submit username and password to check this user privilege
        int loginNpc(byte[] data) {
            String name = "";
            String password = "";
            int usrNameLen, passwordLen;

            usrNameLen = byte2Int(data, 4, 2);
            passwordLen = byte2Int(data, 8, 2);

            if (usrNameLen > 0) {
                name = new String(data, 12, usrNameLen);
            }

            if (passwordLen > 0) {
                password = new String(data, 12 + usrNameLen, passwordLen);
            }

            int verLen = NpcMain.JNPC_VERSION.length();
            String os = System.getProperty("os.name");
            int osLen = os.length();

            // Layout: 8 header bytes, version length at 8, version text from 10, then a 2-byte OS
            // name length and the OS name.
            byte[] send = new byte[10 + verLen + 2 + osLen];
            Arrays.fill(send, (byte) 0);

            send[0] = (byte) VERSION_MAJOR;
            send[1] = (byte) VERSION_MINOR;
            writeInt2Byte(send, Command.CMD_LOGIN, 2, 2);

            writeInt2Byte(send, verLen, 8, 2);
            if (verLen > 0) {
                System.arraycopy(NpcMain.JNPC_VERSION.getBytes(), 0, send, 10, verLen);
            }

            writeInt2Byte(send, osLen, 10 + verLen, 2);
            if (osLen > 0) {
                System.arraycopy(os.getBytes(), 0, send, 10 + verLen + 2, osLen);
            }

            try {
                // check user privilege
                if (name.compareTo("root") == 0 &&
                        password.compareTo(m_adminPw) == 0) {

                    boolean adminExisted = false;

                    // should only a root exist
                    synchronized (m_clients) {
                        Iterator i = m_clients.iterator();

                        while (i.hasNext()) {
                            RequestHandler handler = (RequestHandler) i.next();
                            // The scan also finds this handler itself, so a root client logging in
                            // again gets 100 but keeps its existing login.
                            if (handler.m_userType == ROOT) {
                                writeInt2Byte(send, 100, 4, 2);
                                adminExisted = true;
                                break;
                            }
                        }
                    }

                    // Only first connection can have a root privilege
                    if (!adminExisted) {
                        m_userType = ROOT;
                        m_bLogined = true;
                    }

                    sendPackage(output, send);
                    
                } else if (name.compareTo("guest") == 0 && 
                        password.compareTo(m_guestPw) == 0) {

                    m_userType = GUEST;
                    m_bLogined = true;
                    sendPackage(output, send);
                    
                } else if (name.compareTo("guest") == 0 && !password.equals(m_guestPw) || 
                            name.compareTo("root") == 0 && !password.equals(m_adminPw)) {
                    // password error
                    writeInt2Byte(send, 101, 4, 2);
                    sendPackage(output, send);
                    
                } else {
                    // user error
                    writeInt2Byte(send, 102, 4, 2);
                    sendPackage(output, send);
                    
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            return 1;
        }

        /**
         * Clears the login and user type and acknowledges. processRequest then gets -1 and ends
         * its current pass; the connection stays open, and only CMD_LOGIN is accepted after this.
         */
        void logout() {
            byte[] send = new byte[8];
            Arrays.fill(send, (byte) 0);

            send[0] = (byte) VERSION_MAJOR;
            send[1] = (byte) VERSION_MINOR;
            writeInt2Byte(send, Command.CMD_LOGOUT, 2, 2);
            
            m_bLogined = false;
            m_userType = -1;

            try {
            	sendPackage(output, send);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * After this, sendEventNotify delivers device events to this client; getNpcConfig sets the
         * same flag.
         */
        int eventRegistry() {
        	m_bnotify = true;

            byte[] send = new byte[8];
            Arrays.fill(send, (byte) 0);
            send[0] = (byte) VERSION_MAJOR;
            send[1] = (byte) VERSION_MINOR;

            writeInt2Byte(send, Command.CMD_EVT_REG, 2, 2);
            
            try {
            	sendPackage(output, send);
            } catch (Exception e) {
                return -1;
            }

            return 1;
        }

        /**
         * Request layout: key length at 4, key from 6. A missing key answers with an empty value.
         * Reply: value length at 8, value from 10.
         */
        int getKeyValue(byte[] data) {
            int keyLen = byte2Int(data, 4, 2);
            String strKey = "";

            if (keyLen > 0) {
                strKey = new String(data, 6, keyLen);
            }
            String strValue =  NpcMain.cfgHandler().getProperty(strKey, "");
            
            byte[] send = new byte[10+strValue.length()];
            Arrays.fill(send, (byte) 0);

            send[0] = (byte) VERSION_MAJOR;
            send[1] = (byte) VERSION_MINOR;

            writeInt2Byte(send, Command.CMD_GET_CFG_KEY_VALUE, 2, 2);
            writeInt2Byte(send, strValue.length(), 8, 2);
            System.arraycopy(strValue.getBytes(), 0, send, 10, strValue.length());
            try {
            	sendPackage(output, send);
            } catch (Exception e) {
                return -1;
            }

            return 1;
        }

        /**
         * Request layout: key length at 4, value length at 6, then the key from 8 followed by the
         * value. Unlike setCreateVar, no format check is applied before the value is saved;
         * processRequest lets only root clients reach this.
         */
        int setKeyValue(byte[] data) {

            int keyLen, valueLen;

            keyLen = byte2Int(data, 4, 2);
            valueLen = byte2Int(data, 6, 2);

            String strKey = "";
            String strValue = "";
            if (keyLen > 0) {
                strKey = new String(data, 8,keyLen);
            }
            if (valueLen > 0) {
                strValue = new String(data, 8+keyLen,valueLen);
            }
            m_mainObj.saveKeyValueAndSaveCfg2BinFile(strKey, strValue);

            byte[] send = new byte[8];
            Arrays.fill(send, (byte)0);

            send[0] = (byte)VERSION_MAJOR;
            send[1] = (byte)VERSION_MINOR;
            writeInt2Byte(send, Command.CMD_SET_CFG_KEY_VALUE, 2, 2);

            try {
            	sendPackage(output, send);
            } catch (Exception e) {
                return -1;
            }

            return 1;
        }

        /**
         * Writes the whole configuration in properties format, passes that text through
         * FileConverter, and sends the converted string with its length at 8. It also turns on
         * event notifications for this client. Any exception during conversion returns -1 and
         * sends no reply.
         */
        int getNpcConfig() {

        	m_bnotify = true;
            
        	FileConverter convert = new FileConverter();
        	ByteArrayOutputStream bo = new ByteArrayOutputStream();
        	
        	try {
        		
        		NpcMain.cfgHandler().store(bo, null);
        		convert.ReadInputStream(new ByteArrayInputStream(bo.toString().getBytes()));
        		bo.close();
        	
            } catch (Exception e) {
                return -1;
            }

        	int nBinStringLength = convert.getBinString().getBytes().length;
        	
            byte[] send = new byte[10+ nBinStringLength];
            Arrays.fill(send, (byte) 0);

            send[0] = (byte) VERSION_MAJOR;
            send[1] = (byte) VERSION_MINOR;
            writeInt2Byte(send, Command.CMD_GET_RA_CONFIG, 2, 2);

            writeInt2Byte(send, nBinStringLength, 8, 2);
        	System.arraycopy(convert.getBinString().getBytes(), 0, send, 10, nBinStringLength);
            try {
            	sendPackage(output, send);
            } catch (Exception e) {
                return -1;
            }

            return 1;
        }

        
        /**
         * Request layout: name length at 8, name from 12. Reply: value length at 8, value from 12,
         * with bytes 10 and 11 left zero.
         */
        int getModVar(byte[] data) {
            int n_varNameLen = byte2Int(data, 8, 2);

            String strKey = "";
            if (n_varNameLen > 0) {
                strKey = new String(data, 12, n_varNameLen);
            }

            String strValue = NpcMain.cfgHandler().getProperty(strKey, "");
            byte[] send = new byte[12 + strValue.length()];
            Arrays.fill(send, (byte) 0);

            send[0] = (byte) VERSION_MAJOR;
            send[1] = (byte) VERSION_MINOR;
            writeInt2Byte(send, Command.CMD_GET_MOD_VAR_VALUE, 2, 2);

            writeInt2Byte(send, strValue.length(), 8, 2);
            System.arraycopy(strValue.getBytes(), 0, send, 12, strValue.length());
            try {
                sendPackage(output, send);
            } catch (Exception e) {
                return -1;
            }

            return 1;
        }

        /**
         * The reply echoes the 4-byte module code at 8 and puts the status at 12: 1 for enabled, 0
         * for disabled, and 2 for a code of 0 or below, which is never looked up. Example: code 0
         * gives 2.
         */
        int getModStatus(byte[] data) {

            byte[] send = new byte[14];
            Arrays.fill(send, (byte)0);

            send[0] = (byte)VERSION_MAJOR;
            send[1] = (byte)VERSION_MINOR;
            writeInt2Byte(send, Command.CMD_GET_MOD_STATUS, 2, 2);
            System.arraycopy(data, 4, send, 8, 4);

            // return value
            int modCode = byte2Int(data, 4, 4);
            int modStatus = 2;
            if (modCode > 0) {
                if (NpcMain.cfgHandler().IsEnabled(modCode)) {
                    modStatus = 1;
                } else {
                    modStatus = 0;
                }
            }
            writeInt2Byte(send, modStatus, 12, 2);

            try {
            	sendPackage(output, send);
            } catch (Exception e) {
                return -1;
            }

            return 1;
        }

        /**
         * Request layout: module code at 4, status at 8. Status 0 disables and 1 enables the named
         * module; any other status leaves bReturn false.
         */
        int setModStatus(byte[] data) {

            byte[] ret;

            ret = new byte[8];
            Arrays.fill(ret, (byte)0);

            ret[0] = (byte)VERSION_MAJOR;
            ret[1] = (byte)VERSION_MINOR;
            writeInt2Byte(ret, Command.CMD_SET_MOD_STATUS, 2, 2);

            boolean bReturn = false;

            int modCode = byte2Int(data, 4, 4);
            int status = byte2Int(data, 8, 2);

            
            if (status == 0) {
                bReturn = m_mainObj.setServiceStatus(MOD[modCode], false);
            } else if (status == 1) {
                bReturn = m_mainObj.setServiceStatus(MOD[modCode], true);
            }
            
            if (!bReturn) {
                // 0xFFFF at 4 tells the client the change failed or the status value was not 0 or
                // 1.
                writeInt2Byte(ret, 0xFFFF, 4, 2);
            }

            try {
            	sendPackage(output, ret);
            } catch (Exception e) {
                return -1;
            }

            return 1;
        }

        /**
         * The reply carries 10 at offset 4 when dummyUpdate returns false, and 0 otherwise.
         */
        int generateDummyEvt() {

            byte[] ret = new byte[8];
            Arrays.fill(ret, (byte)0);

            ret[0] = (byte)VERSION_MAJOR;
            ret[1] = (byte)VERSION_MINOR;

            writeInt2Byte(ret, Command.CMD_GENERATE_DUMMY_EVT, 2, 2);
            boolean result = m_mainObj.dummyUpdate();
            if(!result) {
            	writeInt2Byte(ret, 10, 4, 2);
            }
            
            try {
            	sendPackage(output, ret);
            } catch (Exception e) {
                return -1;
            }

            return 1;

        }

        /**
         * Lists the regular files in the plugin folder under the working directory, each as a
         * 2-byte length followed by the name, starting at 10, with the count at 8. When the folder
         * is missing it is created and the reply carries only the header with a zero count.
         */
        int getPluginFilenames() {
            byte[] send = new byte[MAX_RCV];
            Arrays.fill(send, (byte) 0);

            send[0] = (byte) VERSION_MAJOR;
            send[1] = (byte) VERSION_MINOR;

            writeInt2Byte(send, Command.CMD_GET_PLUGIN_FILES, 2, 2);
            int bp = 10;

            File pluginDir = new File("."+File.separator+"plugin");
            if (pluginDir.exists()) {
                File[] files = pluginDir.listFiles();
                int count = 0;
                int i, len;

                for (i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        count++;
                        len = files[i].getName().length();
                        // Math.max only ever grows the buffer, so entries past MAX_RCV still fit
                        // and the existing bytes are kept.
                        send = Arrays.copyOf(send, Math.max(send.length, bp + 2 + len));
                        writeInt2Byte(send, len, bp, 2);
                        bp += 2;
                        System.arraycopy(files[i].getName().getBytes(), 0, send, bp, len);
                        bp += len;
                    }
                }

                writeInt2Byte(send, count, 8, 2);
            } else {
                // create plugin folder
                pluginDir.mkdir();
            }

            try {
                // Only the bp bytes filled so far are sent, not the whole buffer.
                sendPackage(output, send, 0, bp);
            } catch (Exception e) {
                return -1;
            }

            return 1;
        }

        /**
         * Request layout: description, label and program lengths at 4, 6 and 8, then the three
         * strings from 10 in that order. The reply is 8 bytes long, with addPlugin's status at 4
         * when it is nonzero.
         */
        int createPlugin(byte[] data) {
            int descLen, labelLen, programLen;

            byte[] send = new byte[MAX_RCV];
            Arrays.fill(send, (byte) 0);

            send[0] = (byte) VERSION_MAJOR;
            send[1] = (byte) VERSION_MINOR;
            writeInt2Byte(send, Command.CMD_CREATE_PLUGIN, 2, 2);
            int bp = 8;

            descLen = byte2Int(data, 4, 2);
            labelLen = byte2Int(data, 6, 2);
            programLen = byte2Int(data, 8, 2);

            String description = new String(data, 10, descLen);
            String label = new String(data, 10+descLen, labelLen);
            String program = new String(data, 10+descLen+labelLen, programLen);

            int status = m_mainObj.addPlugin(label, description, program);
            if (status != 0) {
                writeInt2Byte(send, status, 4, 2);
            }

            try {
                sendPackage(output, send, 0, bp);
            } catch (Exception e) {
                return -1;
            }

            return 1;
        }
        
        /**
         * Request layout: label length at 4, label from 6. The acknowledgement is queued before
         * removePlugin runs, so the client sees success whatever the removal does.
         */
        int deletePlugin(byte[] data) {
            int labelLen;
            byte[] send = new byte[8];
            Arrays.fill(send, (byte) 0);

            send[0] = (byte) VERSION_MAJOR;
            send[1] = (byte) VERSION_MINOR;

            writeInt2Byte(send, Command.CMD_DEL_PLUGIN, 2, 2);

            labelLen = byte2Int(data, 4, 2);
            String label = new String(data, 6, labelLen);

            try {
                // send success cmd
                sendPackage(output, send);
            } catch (Exception e) {
                return -1;
            }

            m_mainObj.removePlugin(label);

            return 1;
        }
        
        /**
         * Sends a count at 8 and then, for each plugin, label, description and program, each as a
         * 2-byte length followed by its text. The three lists are read by the same index, so
         * getPluginInformation must fill them to equal length.
         */
        int getPluginData(byte[] data) {
            byte[] send = new byte[MAX_RCV];
            Arrays.fill(send, (byte) 0);

            send[0] = (byte) VERSION_MAJOR;
            send[1] = (byte) VERSION_MINOR;

            writeInt2Byte(send, Command.CMD_GET_ALL_PLUGIN, 2, 2);

            int n = 0;

            ArrayList labels = new ArrayList();
            ArrayList descs = new ArrayList();
            ArrayList programs = new ArrayList();

            m_mainObj.getPluginInformation(labels, descs, programs);

            writeInt2Byte(send, labels.size(), 8, 2);

            String label, desc, program;
            int bp = 10;
            for (n = 0; n < labels.size(); n++) {
                label = (String)labels.get(n);
                desc = (String)descs.get(n);
                program = (String)programs.get(n);
                send = Arrays.copyOf(send, Math.max(send.length, bp + 6 + label.length() + desc.length() + program.length()));

                writeInt2Byte(send, label.length(), bp, 2);
                bp += 2;
                System.arraycopy(label.getBytes(), 0, send, bp, label.length());
                bp += label.length();

                writeInt2Byte(send, desc.length(), bp, 2);
                bp += 2;
                System.arraycopy(desc.getBytes(), 0, send, bp, desc.length());
                bp += desc.length();

                writeInt2Byte(send, program.length(), bp, 2);
                bp += 2;
                System.arraycopy(program.getBytes(), 0, send, bp, program.length());
                bp += program.length();
            }

            try {
                sendPackage(output, send, 0, bp);
            } catch (Exception e) {
                return -1;
            }

            return 1;
        }

        /**
         * Request layout: label length at 4, data length at 6, then the label from 8 followed by
         * the data. Result 200 means no "plugin_<label>_label" key exists, and then nothing is
         * added.
         */
        int createPluginRecv(byte[] data) {
            int result = 0;
            int recvLen, labelLen;

            byte[] send = new byte[8];
            Arrays.fill(send, (byte) 0);

            send[0] = (byte) VERSION_MAJOR;
            send[1] = (byte) VERSION_MINOR;
            writeInt2Byte(send, Command.CMD_CREATE_PLUGIN_RECV, 2, 2);

            labelLen = byte2Int(data, 4, 2);
            recvLen = byte2Int(data, 6, 2);

            String label = new String(data, 8, labelLen);
            String recvData = new String(data, 8+labelLen, recvLen);

            String key = "plugin_" + label + "_label";
            String value = NpcMain.cfgHandler().getProperty(key);
            if (value == null) {
                // not existed
                result = 200;
            } else {
                m_mainObj.addPluginRecv(label, recvData);
            }

            try {
                writeInt2Byte(send, result, 4, 2);
                sendPackage(output, send);
            } catch (Exception e) {
                return -1;
            }

            return 1;
        }
        
        /**
         * Same layout as createPluginRecv, but the plugin's existence is tested with the
         * "plugin_<label>_desc" key; result 200 means it is absent.
         */
        int deletePluginRecv(byte[] data) {
            int result = 0;
            int recvLen, labelLen;

            byte[] send = new byte[8];
            Arrays.fill(send, (byte) 0);

            send[0] = (byte) VERSION_MAJOR;
            send[1] = (byte) VERSION_MINOR;
            writeInt2Byte(send, Command.CMD_DEL_PLUGIN_RECV, 2, 2);

            labelLen = byte2Int(data, 4, 2);
            recvLen = byte2Int(data, 6, 2);

            String label = new String(data, 8, labelLen);
            String recvData = new String(data, 8+labelLen, recvLen);

            String key = "plugin_" + label + "_desc";
            String value = NpcMain.cfgHandler().getProperty(key);
            if (value == null) {
                // not existed
                result = 200;
            } else {
                m_mainObj.removePluginRecv(label, recvData);
            }

            try {
                writeInt2Byte(send, result, 4, 2);
                sendPackage(output, send);
            } catch (Exception e) {
                return -1;
            }

            return 1;
        }
        
        /**
         * Request layout: label length at 4, label from 6. A null list from the main object is
         * answered as an empty list; otherwise the count goes at 8, followed by each receiver as a
         * 2-byte length and its text.
         */
        int getPluginReceivers(byte[] data) {
            byte[] send = new byte[MAX_RCV];
            Arrays.fill(send, (byte) 0);

            send[0] = (byte) VERSION_MAJOR;
            send[1] = (byte) VERSION_MINOR;

            writeInt2Byte(send, Command.CMD_GET_PLUGIN_RECVS, 2, 2);

            int n = 0;

            int labelLen = byte2Int(data, 4, 2);
            String label = new String(data, 6, labelLen);
            ArrayList results = m_mainObj.getPluginReceivers(label);
            if (results == null)
                results = new ArrayList();

            writeInt2Byte(send, results.size(), 8, 2);

            String recv;
            int bp = 10;
            for (n = 0; n < results.size(); n++) {
                recv = (String)results.get(n);
                send = Arrays.copyOf(send, Math.max(send.length, bp + 2 + recv.length()));

                writeInt2Byte(send, recv.length(), bp, 2);
                bp += 2;
                System.arraycopy(recv.getBytes(), 0, send, bp, recv.length());
                bp += recv.length();
            }

            try {
                sendPackage(output, send, 0, bp);
            } catch (Exception e) {
                return -1;
            }

            return 1;
        }

        /**
         * For each device, sends model, controller name, uid and agent IP, each as a 2-byte length
         * followed by the text, after the list size at 8. Null devices are skipped, and a model or
         * name that is null becomes "N/A".
         */
        int getControllerData(byte[] data) {
            ArrayList deviceList = m_mainObj.getControllers();
            int size = deviceList.size();
            Device device;

            byte[] send = new byte[MAX_RCV];
            Arrays.fill(send, (byte) 0);

            send[0] = (byte) VERSION_MAJOR;
            send[1] = (byte) VERSION_MINOR;
            writeInt2Byte(send, Command.CMD_GET_MONITOR_CTLR_DATA, 2, 2);

            writeInt2Byte(send, size, 8, 2);

            int bp = 10;
            int n = 0;

            String name, ip, model, id;
            name = model = null;

            for (n = 0; n < size; n++) {
                device = (Device) deviceList.get(n);
                if (device != null) {
                	try {
                		model =  device.getModelName();
                		name = device.getControllerName();
                	} catch(Exception e) {
                		e.printStackTrace();
                	}


                    // Check these value is null or not
                    if (model == null)
                        model = "N/A";
                    if (name == null)
                        name = "N/A";

                    id = Integer.toString(device.uid);
                    ip = device.getAgent().ip;
                    send = Arrays.copyOf(send, Math.max(send.length, bp + 8 + model.length() + name.length() + id.length() + ip.length()));

                	writeInt2Byte(send, model.length(), bp, 2);
                	bp += 2;
                	System.arraycopy(model.getBytes(), 0, send, bp, model.length());
                	bp += model.length();

                	writeInt2Byte(send, name.length(), bp, 2);
                    bp += 2;
                    System.arraycopy(name.getBytes(), 0, send, bp, name.length());
                    bp += name.length();

                    writeInt2Byte(send, id.length(), bp, 2);
                    bp += 2;
                    System.arraycopy(id.getBytes(), 0, send, bp, id.length());
                    bp += id.length();

                    writeInt2Byte(send, ip.length(), bp, 2);
                    bp += 2;
                    System.arraycopy(ip.getBytes(), 0, send, bp, ip.length());
                    bp += ip.length();
                }
            }

            try {
                sendPackage(output, send, 0, bp);
            } catch (Exception e) {
                return -1;
            }

            return 1;
        }

        /**
         * Writes a 4-byte code for each enabled module from 0 to OFFICAL_MODULE_COUNT - 1,
         * starting at 8, with no count field, so the client works the count out from the packet
         * length. Example: only modules 0 and 3 enabled give a 16-byte packet before the
         * delimiter.
         */
        int getSupportMod() {

            byte[] send = new byte[MAX_RCV];
            Arrays.fill(send, (byte) 0);

            send[0] = (byte) VERSION_MAJOR;
            send[1] = (byte) VERSION_MINOR;

            writeInt2Byte(send, Command.CMD_GET_SUPPORTED_MOD, 2, 2);

            int bp, i;
            for (bp = 8, i = 0; i < ConfigHandler.OFFICAL_MODULE_COUNT; i++) {
                if (NpcMain.cfgHandler().IsEnabled(i)) {
                    writeInt2Byte(send, i, bp, 4);
                    bp += 4;
                }
            }

            try {
                sendPackage(output, send, 0, bp);
            } catch (Exception e) {
                return -1;
            }

            return 1;
        }

        /**
         * Request layout: module code at 4 (4 bytes). Codes outside 0 to 10 give an empty name.
         * Reply: name length at 8, name from 12.
         */
        int getSupportModName(byte[] data) {

            int n_modCode = byte2Int(data, 4, 4);
            String ModName = "";

            switch (n_modCode) {
                case 0:
                    ModName = "NPC Setting";
                    break;
                case 1:
                    ModName = "Jnpc Log";
                    break;
                case 2:
                    ModName = "SNMP trap";
                    break;
                case 3:
                    ModName = "Email";
                    break;
                case 4:
                    ModName = "Broadcast";
                    break;
                case 5:
                    ModName = "Fax";
                    break;
                case 6:
                    ModName = "Pager";
                    break;
                case 7:
                    ModName = "ICQ";
                    break;
                case 8:
                    ModName = "MSN";
                    break;
                case 9:
                    ModName = "SMS";
                    break;
                case 10:
                    ModName = "Auto Discovery";
                    break;
                default:
                    break;
            }

            byte[] send = new byte[12 + ModName.length()];
            Arrays.fill(send, (byte) 0);

            send[0] = (byte) VERSION_MAJOR;
            send[1] = (byte) VERSION_MINOR;
            writeInt2Byte(send, Command.CMD_GET_SUPPORTED_MOD_NAME, 2, 2);

            writeInt2Byte(send, ModName.length(), 8, 2);
            System.arraycopy(ModName.getBytes(), 0, send, 12, ModName.length());
            try {
                sendPackage(output, send);
            } catch (IOException e) {
                return -1;
            }

            return 1;
        }

        /**
         * Sends one packet per event, and returns at once for a client that has not turned on
         * notifications. The text has the form "ip,deviceID,year/MM/dd hh:mm:ss,event text", with
         * its length at 12 and the text from 16. The first send error stops the remaining events.
         */
        void sendEventNotify(String ip, int deviceID, ArrayList evts) {

			Event evt;
			int size;
			
			for(int i = 0; i < evts.size(); i++) {
				 evt = (Event)evts.get(i);
			
	            if(!m_bnotify) {
	            	return;
	            }
	            
	            EventTime time = evt.evtTime;
	        	
	            String strTime =   time.year       + "/" + new PrintfFormat("%02d").sprintf(time.month)  + "/" +
	            new PrintfFormat("%02d").sprintf(time.day)  + " " +
	            new PrintfFormat("%02d").sprintf(time.hour)   + ":" + 
	            new PrintfFormat("%02d").sprintf(time.minute) + ":" +
	            new PrintfFormat("%02d").sprintf(time.second);
	            
	        	String strEvt = ip +","+Integer.toString(deviceID);
	        
	        	strEvt = strEvt +","+ strTime +","+evt.evtString;
	        	
	        	size = 16 + strEvt.length();
	        	byte[] send = new byte[size];
	        	Arrays.fill(send, (byte)0);

	        	send[0] = (byte)VERSION_MAJOR;
	        	send[1] = (byte)VERSION_MINOR;

	        	writeInt2Byte(send, Command.CMD_EVT_NOTIFY, 2, 2);

	        	writeInt2Byte(send, strEvt.length(), 12, 2);
	        	System.arraycopy(strEvt.getBytes(), 0, send, 16, strEvt.length());
	        	
	        	try {
	        		sendPackage(output, send);
	        	}catch (IOException e) {
	        		e.printStackTrace();
	        		return;
	        	}
			}
			
        }
        
		/**
		 * Layout: module code at 4 (4 bytes), current status at 8, sub-status length at 10, then
		 * the sub-status text from 12. A null sub-status is sent with length 0.
		 */
		void	sendServiceStatusChangeNotify(int mod, int cur_sts, String sub_sts) {
			int size;

			size = (null != sub_sts ? sub_sts.length() : 0 );
			byte[] send = new byte[12 + size];
			Arrays.fill(send, (byte)0);

			send[0] = (byte)VERSION_MAJOR;
			send[1] = (byte)VERSION_MINOR;
			writeInt2Byte(send, Command.CMD_SERVICE_STAT_NOTIFY, 2, 2);
			writeInt2Byte(send, mod, 4, 4);
			writeInt2Byte(send, cur_sts, 8, 2);
			writeInt2Byte(send, size, 10, 2);

			if(size > 0) {
				System.arraycopy(sub_sts.getBytes(), 0, send, 12, size);
			}
        	try {
        		sendPackage( output, send );
        	} catch (Exception e) {
        		e.printStackTrace();
           }
		}

        /**
         * Layout: status at 4 (2 bytes), device id at 6 (4 bytes), IP length at 10, then the IP
         * text from 12.
         */
        void	sendConnectNotify(String ip, int deviceID, int nStatus) {

			int size;
        	size = ip.length();
        	byte[] send = new byte[12 + size];
        	Arrays.fill(send, (byte)0);

        	send[0] = (byte)VERSION_MAJOR;
        	send[1] = (byte)VERSION_MINOR;
        	writeInt2Byte(send, Command.CMD_CTLR_STAT_NOTIFY, 2, 2);
        	writeInt2Byte(send, nStatus, 4, 2);
        	writeInt2Byte(send, deviceID, 6, 4);
        	writeInt2Byte(send, size, 10, 2);
        	System.arraycopy(ip.getBytes(), 0, send, 12, size);
        	try {
        		sendPackage(output, send);
        	}catch (IOException e) {
        		e.printStackTrace();
        		return;
        	}
		}
        
        /**
         * Reads up to MAX_RCV bytes at a time, feeds them to the framer, and handles every
         * complete packet in its queue. Returns only when a read throws or the stream ends. A
         * client that is not logged in may send only CMD_LOGIN, and other packets are dropped with
         * no reply. A result of -1 ends the current pass, and the packets left over wait for the
         * next read.
         */
        private void processRequest() throws IOException {

            int nSize;
            byte[] buffer = new byte[MAX_RCV], buf;
            int result = 0;

            while (true) {
                try {
                    Arrays.fill(buffer, (byte) 0);
                    nSize = input.read(buffer);
                } catch (IOException e) {
                    return;
                }

                if (nSize <= 0) {
                    return;
                }

                // Only the nSize bytes actually read go to the framer.
                buf = new byte[nSize];
                System.arraycopy(buffer, 0, buf, 0, nSize);

                // Handles stream IO format
                handler.handleReadByte(buf);
                List recvList = handler.getReceiveList();
                
                while (recvList.size() > 0) {
                	byte[] data = (byte[]) recvList.get(0);
        			// check version
        			if (data[0] != VERSION_MAJOR || data[1] != VERSION_MINOR) {
        				NpcMain.writeLog("Invalid package received from IP " + m_strIP + ", wrong version: major " + VERSION_MAJOR + " minor " + VERSION_MINOR);
        				
        				recvList.remove(0);
            			continue;
        			}

                    int cmd = byte2Int(data, 2, 2);
                    
                    // if not deal with login
                    if (cmd != Command.CMD_LOGIN && m_bLogined == false) {
                        recvList.remove(0);
                        continue;
                    }

                    // a guest only reads
                    if (m_userType != ROOT && (cmd == Command.CMD_SET_CREATE_VAR_VALUE || cmd == Command.CMD_SET_MOD_STATUS || cmd == Command.CMD_DEL_VAR || cmd == Command.CMD_SET_CFG_KEY_VALUE || cmd >= Command.CMD_CREATE_PLUGIN && cmd <= Command.CMD_DEL_PLUGIN_RECV)) {
                        recvList.remove(0);
                        continue;
                    }
                    
                    // A code that matches no case sends no reply and leaves result as it was.
                    switch (cmd) {

                        case Command.CMD_LOGIN: // Login user
                            result = loginNpc(data);
                            break;
                        case Command.CMD_LOGOUT:
                            // Logout user
                            logout();
                            // -1 makes the loop below stop handling the packets still queued from
                            // this read.
                            result = -1;
                            break;
                        case Command.CMD_EVT_REG:
                            // Event Registry
                            result = eventRegistry();
                            break;
                        case Command.CMD_EVT_NOTIFY:
                            result = 0;
                            break;
                        case Command.CMD_GET_SUPPORTED_MOD:
                            // get support mod
                            result = getSupportMod();
                            break;
                        case Command.CMD_GET_SUPPORTED_MOD_NAME:
                            // get support mod name
                        	result = getSupportModName(data);
                            break;
                        case Command.CMD_GET_MOD_VAR_VALUE:
                            // get module variable value
                            result = getModVar(data);
                            break;
                        case Command.CMD_SET_CREATE_VAR_VALUE:
                            // Add/update module variable 
                        	result = setCreateVar(this, data);
                            break;
                        case Command.CMD_GET_MONITOR_CTLR_DATA:
                            // request monitored controllers
                            result = getControllerData(data);
                            break;
                        case Command.CMD_GET_RA_CONFIG:
                            // get Npc Config
                        	result = getNpcConfig();
                            break;
                        case Command.CMD_GET_MOD_STATUS:
                            // get module status
                            result = getModStatus(data);
                            break;
                        case Command.CMD_SET_MOD_STATUS:
                            // set module status
                            result = setModStatus(data);
                            break;
                        case Command.CMD_DEL_VAR:
                            // delete config value variable
                            result = deleteVar(this, data);
                            break;
                        case Command.CMD_CTLR_STAT_NOTIFY:
                            result = 0;
                            break;
                        case Command.CMD_SERVICE_CUSTOM_NOTIFY_MSG:
                        	result = handleRecvedServerCustomNotifyMessage(this, data);
                        	break;
                        case Command.CMD_GENERATE_DUMMY_EVT:
                        	result = generateDummyEvt();
                            break;
                        case Command.CMD_GET_CFG_KEY_VALUE:
                            // get key/value from cfg array
                            result = getKeyValue(data);
                            break;
                        case Command.CMD_SET_CFG_KEY_VALUE:
                            // set key/value to cfg array
                            result = setKeyValue(data);
                            break;
                        case Command.CMD_GET_PLUGIN_FILES:
                            // get plugin filenames
                            result = getPluginFilenames();
                            break;
                        case Command.CMD_CREATE_PLUGIN:
                            // create plugin
                            result = createPlugin(data);
                            break;
                        case Command.CMD_DEL_PLUGIN:
                            // delete plugin
                            result = deletePlugin(data);
                            break;
                        case Command.CMD_CREATE_PLUGIN_RECV:
                            // create plugin recv
                            result = createPluginRecv(data);
                            break;
                        case Command.CMD_DEL_PLUGIN_RECV:
                            // delete plugin recv
                            result = deletePluginRecv(data);
                            break;
                        case Command.CMD_GET_ALL_PLUGIN:
                            // get plugin data
                            result = getPluginData(data);
                            break;
                        case Command.CMD_GET_PLUGIN_RECVS:
                            // get plugin recvs
                            result = getPluginReceivers(data);
                            break;
                        default:
                    }
                    
        			// The packet is removed only after it has been handled; the list belongs to
        			// this connection's framer, and only this thread takes items off it.
        			recvList.remove(0);
        			
        			if( result == -1 )
        				break;

        		}
            }
    	}

        /**
         * However processRequest ends, the connection is closed and the handler leaves m_clients,
         * so later notifications skip it.
         */
        public void run() {

            try {
                processRequest();
            } catch (Exception e) {
                if(m_bNorClose)
                    System.out.println("ConfigUpdate.RequestHandler: Normal close socket");
                
                System.out.println(e);
            }

            terminate();

            // Remove this client list
            m_clients.remove(this);
        }

        /**
         * Closes the streams and the socket and interrupts the writer; IO errors while closing are
         * ignored.
         */
        void terminate() {
            try {
                String ip = socket.getInetAddress().getHostAddress();
                int port = socket.getPort();

                System.out.println("Client thread " + ip 
                    + ":" + port + " terminated");

                out.close();
                input.close();
                socket.close();
                thread.interrupt();
            } catch (IOException e) {
            }
        }
    } // end of RequestHandler class

    /**
     * Every client socket is closed while m_clients is held, and the handlers' own remove() calls
     * wait on the same lock, so the list cannot change during the walk. The listening socket is
     * closed last inside the lock, and then the discovery socket.
     */
    public void cleanup() {
    	synchronized( m_clients ) {
            RequestHandler handler;
            Iterator i = m_clients.iterator();
            
            while (i.hasNext()) {
                handler = (RequestHandler) i.next();
                handler.doNormalCloseSocket();
            }
            doNormalClose();
    	}
    	if (m_mcSocket != null) {
    		m_mcSocket.close();
    	}
    }

    /**
     * Blocks in accept() and starts a daemon handler thread for each connection. The interrupt
     * flag is checked only between accepts, so the loop ends in practice when cleanup() closes the
     * socket, and m_bNorClose then picks the quiet return.
     */
    public void run() {
        Socket s;
        
        try {
            // Accept clients until interrupted or the socket is closed by cleanup().
        	while (true) {
        		if(Thread.currentThread().isInterrupted()) { //if terminated.
        			break;	
        		}
        		s = m_socket.accept();
                System.out.println("New connection accepted "
                    + s.getInetAddress() + ":" + s.getPort());
            	
                
                try {
                    RequestHandler handler = new RequestHandler(s);
                    // The handler is listed before its thread starts, so notifications can reach
                    // it from the start and its own remove() at the end finds it.
                    m_clients.add(handler);

                    Thread t = new Thread(handler);
                    t.setDaemon(true);
                    t.start();
                } catch (Exception ee) {
                    System.out.println(ee);
                }
                
                // The 100 ms pause means at most about ten new connections are taken per second.
                Thread.currentThread().sleep(100);
            }
        } catch (Exception e) {
            if (m_bNorClose == true) {
                System.out.println("ConfigUpdate: Received cleanup() request, close IO");
                return;
            }
            e.printStackTrace();
            NpcMain.writeLog(e.toString());
        }
    }
    
    /**
     * Collects bytes in buf until the delimiter pair, then adds them, without the delimiter, to
     * recBuf as one packet. A delimiter split across two reads is caught at the start of the next
     * call. Example with delimiter bytes D0 and D1: reading [1, 2, D0] buffers all three, and the
     * next read [D1, 3] yields packet [1, 2] and leaves 3 buffered.
     */
    class ReadByteHandler {
		
		byte magicCode[];
		List recBuf = Collections.synchronizedList(new ArrayList());
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		
		public ReadByteHandler(byte delimiter[]) {
			// Only the first two delimiter bytes are kept; the matching logic below handles
			// exactly two.
			magicCode = new byte[2];
			magicCode[0] = delimiter[0];
			magicCode[1] = delimiter[1];
		}
		
		public List getReceiveList() {
			return recBuf;
		}
		
		public void	handleReadByte(byte data[])
		{
			if (data.length == 0)
				return;
			
			// Bytes still held from earlier reads that did not end in a complete delimiter.
			byte z_oriData[] = buf.toByteArray();

			int n_offset = 0;
			
			// delimiter split between the previous read and this one
			if( z_oriData.length > 0 &&
					(z_oriData[z_oriData.length-1] == magicCode[0] && 
					 data[0] == magicCode[1])
				) {
				// The last buffered byte is the first half of the delimiter, so it is cut off the
				// packet.
				int size = z_oriData.length - 1;
				byte[] buffer = new byte[size];
				System.arraycopy(z_oriData, 0, buffer, 0, size);
				recBuf.add(buffer);
				buf.reset();
				
				//jumper
				n_offset++;
			}

	
			for (int i = n_offset; i < data.length; i++)
			{
				if (data[i] != magicCode[0]) 
				{
					buf.write( data[i] & 0xFF );
				}
				else
				{
					// A first delimiter byte at the end of a read is buffered as data, so that the
					// split check on the next call can match it.
					if (i + 1 < data.length)
					{
						if (data[i + 1] == magicCode[1]) {					
							// Complete package without the delimiter
							
							recBuf.add(buf.toByteArray());
	
							buf.reset();
							// Jump to next
							i++;
						}
						else {
							// A first delimiter byte not followed by the second one is ordinary
							// data.
							buf.write( data[i] & 0xFF );
						}
					}
					else {
						buf.write( data[i] & 0xFF );
					}
				}
			}
		}
    } 
}// end of class
