/*
 * Loads the agent's settings into a properties table, keeps one static on/off flag per
 * notification module, and writes the settings back to a binary config file. LoadConfig must run
 * first. It seeds the inherited default table from the built-in text and picks the config file,
 * restoring from ./config1 or promoting ./config.new. It then reads the file through FileConverter
 * and copies each module's _ENABLED key into the static flags. IsEnabled and setEnabled read and
 * write those flags, IsFailed compares a flag with the stored property, and write2BinFile keeps a
 * copy with suffix 1 so that a failed write can be rolled back.
 */
package com.quadefen.Jnpc.utl;

import com.quadefen.Jnpc.NpcMain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ConfigHandler
	extends ConfigProperties
{
	/**
	 * Module codes used by the int overloads of IsEnabled and setEnabled; NPC has no flag, so both
	 * methods take their default branch for it and IsEnabled returns false.
	 */
	public static final int NPC         = 0;
	public static final int LOG         = 1;
	public static final int SNMP        = 2;
	public static final int EMAIL       = 3;
	public static final int BROADCAST   = 4;
	public static final int FAX         = 5;
	public static final int PAGER       = 6;
	public static final int ICQ         = 7;
	public static final int MSN         = 8;
	public static final int SMS         = 9;
	public static final int AUTODISCOVERY = 10;

	public static final int OFFICAL_MODULE_COUNT	= 11;

	public static final int SEVERITY_LEVEL	= 3;

	/**
	 * Static, so every ConfigHandler instance shares one set of running flags; LoadConfig fills
	 * them from the _ENABLED keys, and setEnabled changes them without touching the properties.
	 */
	static boolean m_log = false;
	static boolean m_trap = false;
	static boolean m_email = false;
	static boolean m_broadcast = false;
	static boolean m_fax = false;
	static boolean m_pager = false;
	static boolean m_icq = false;
	static boolean m_msn = false;
	static boolean m_sms = false;
	static boolean m_autoDiscovery = false;

	/**
	 * Holds the text last handed to load(); each LoadConfig call replaces it.
	 */
	ByteArrayInputStream m_is = null;
	NpcMain	m_NpcMain;

	/**
	 * Built-in settings in properties text form; initialize loads them as the fallback table, and
	 * LoadConfig writes them to ./config when no readable binary file exists.
	 */
	String m_strDefaultCfg =
		"#[NPC]\r\nAGENT_CFG_UPDATE_PORT=58634\r\nAGENT_ADMIN_PASSWORD=root\r\nAGENT_GUEST_PASSWORD=\r\n\r\n"
      + "#[MSN]\r\nMSN_ENABLED=Disable\r\nMSN_SEVERITY=1\r\n\r\n"
      + "#[ICQ]\r\nICQ_ENABLED=Disable\r\nICQ_SEVERITY=1\r\n\r\n"
      + "#[LOG]\r\nLOG_ENABLED=Disable\r\nLOG_SMTP=\r\nLOG_SENDER_MAIL_BOX=\r\nLOG_RECEIVER=\r\nLOG_SEND_PERIOD=1\r\n\r\n"
      + "#[SNMP_TRAP]\r\nSNMP_ENABLED=Disable\r\nSNMP_SEVERITY=1\r\nSNMP_COMMUNITY=public\r\n\r\n"

		+ "#--- For system integrators only, not for end users ---\r\n"
		+ "SNMP_CHANGE_NON_PRINTABLE_CHARACTER=1\r\n"
		+ "SNMP_LOCAL_HOST=127.0.0.1\r\n"
		+ "SNMP_SPECIFIC_TRAP_ID=1\r\n"
		+ "SNMP_ENTERPRISE_OID=1.3.6.1.4.1.1714\r\n"
		+ "SNMP_VARIABLE_OID=1.3.6.1.4.1.1714.1.2.3.1.1\r\n"
		+ "#------------------------------------------------------\r\n\r\n"

      + "#[EMAIL]\r\nEMAIL_ENABLED=Disable\r\nEMAIL_SEVERITY=1\r\nEMAIL_SUBJECT=RAID Event\r\nEMAIL_SENDER_MAIL_BOX=\r\nEMAIL_SMTP_SERVER=\r\n\r\n"
      + "#[BROADCAST]\r\nBROADCAST_ENABLED=Disable\r\nBROADCAST_SEVERITY=1\r\n\r\n"
      + "#[FAX]\r\nFAX_ENABLED=Disable\r\nFAX_SEVERITY=1\r\nFAX_MAXCONUT=1\r\nFAX_DEVICE=\r\nFAX_LOCAL_STATION_ID=\r\n\r\n"
      + "#[PAGER]\r\nPAGER_ENABLED=Disable\r\nPAGER_SEVERITY=1\r\n\r\n"
	  + "#[SMS]\r\nSMS_ENABLED=Disable\r\nSMS_SEVERITY=1\r\nSMS_COM_PORT=1\r\nSMS_PINCODE=\r\nSMS_SEND_PERIOD=5000\r\nSMS_RETRY_TIMES=3\r\n\r\n"
	  + "#[AUTODISCOVERY]\r\nAUTODISCOVERY_ENABLED=Disable\r\nAUTODISCOVERY_SEVERITY=3\r\nAUTODISCOVERY_RESCAN_TIME=0\r\n"
	  + "#[REDUNDANCY]\r\nREDUNDANCY_MOD_CURRENT_STATUS=\r\n"
	  + "#[USER_DEFINE]\r\n";

	public ConfigHandler( NpcMain npcMain )
	{
		m_NpcMain = npcMain;
	}

	/**
	 * Matches code exactly and case-sensitively; an unknown name such as "NPC" or "log" returns
	 * false, and a null code throws NullPointerException from compareTo.
	 */
	public boolean IsEnabled( String code )
	{
		boolean enable = false;

		if ( code.compareTo("LOG")==0 ){
			enable = m_log;
		} else if ( code.compareTo("SNMP")==0 ){
			enable = m_trap;
		} else if ( code.compareTo("EMAIL")==0 ){
			enable = m_email;
		} else if ( code.compareTo("BROADCAST")==0 ){
			enable = m_broadcast;
		} else if ( code.compareTo("FAX")==0 ){
			enable = m_fax;
		} else if ( code.compareTo("PAGER")==0 ){
			enable = m_pager;
		} else if ( code.compareTo("ICQ")==0 ){
			enable = m_icq;
		} else if ( code.compareTo("MSN")==0 ){
			enable = m_msn;
		} else if ( code.compareTo("SMS")==0 ){
			enable = m_sms;
		} else if ( code.compareTo("AUTODISCOVERY")==0 ){
			enable = m_autoDiscovery;
		}

		return enable;
	}

	/**
	 * Same lookup by numeric code; any value outside the listed cases, including NPC, gives false.
	 */
	public boolean IsEnabled( int code )
	{
		boolean enable = false;

		switch(code)
		{
			case LOG:
				enable = m_log;
				break;
			case SNMP:
				enable = m_trap;
				break;
			case EMAIL:
				enable = m_email;
				break;
			case BROADCAST:
				enable = m_broadcast;
				break;
			case FAX:
				enable = m_fax;
				break;
			case PAGER:
				enable = m_pager;
				break;
			case ICQ:
				enable = m_icq;
				break;
			case MSN:
				enable = m_msn;
				break;
			case AUTODISCOVERY:
				 enable = m_autoDiscovery;
				 break;
			case SMS:
				enable = m_sms;
				break;
			default:
				break;
		}

		return enable;
	}

	/**
	 * True when the cached flag, the service's running state, differs from its _ENABLED
	 * property, meaning the service failed to start or stop as configured.
	 */
	public boolean IsFailed( String code )
	{
		boolean bFailed = false;

		// Each branch reads the live property, so a key changed after LoadConfig shows up here;
		// when the key exists only in the defaults, reading it also saves it through NpcMain, and
		// an unknown code returns false.
		if ( code.compareTo("LOG")==0 ){
			bFailed = ( m_log != (LoadBooleanKey("LOG_ENABLED")) );
		} else if ( code.compareTo("SNMP")==0 ){
			bFailed = ( m_trap != (LoadBooleanKey("SNMP_ENABLED")) );
		} else if ( code.compareTo("EMAIL")==0 ){
			bFailed = ( m_email != (LoadBooleanKey("EMAIL_ENABLED")) );
		} else if ( code.compareTo("BROADCAST")==0 ){
			bFailed = ( m_broadcast != (LoadBooleanKey("BROADCAST_ENABLED")) );
		} else if ( code.compareTo("FAX")==0 ){
			bFailed = ( m_fax != (LoadBooleanKey("FAX_ENABLED")) );
		} else if ( code.compareTo("PAGER")==0 ){
			bFailed = ( m_pager != (LoadBooleanKey("PAGER_ENABLED")) );
		} else if ( code.compareTo("ICQ")==0 ){
			bFailed = ( m_icq != (LoadBooleanKey("ICQ_ENABLED")) );
		} else if ( code.compareTo("MSN")==0 ){
			bFailed = ( m_msn != (LoadBooleanKey("MSN_ENABLED")) );
		} else if ( code.compareTo("SMS")==0 ){
			bFailed = ( m_sms != (LoadBooleanKey("SMS_ENABLED")) );
		} else if ( code.compareTo("AUTODISCOVERY")==0 ){
				bFailed = ( m_autoDiscovery != (LoadBooleanKey("AUTODISCOVERY_ENABLED")) );
		}

		return (bFailed);
	}

  	/**
  	 * Only the exact strings "1" and "Enable" count as true; a missing or empty key, "Disable",
  	 * "0", "enable" or any other text gives false.
  	 */
  	public boolean LoadBooleanKey( String id )
	{
		String tmp = getProperty(id, "");
		if ( tmp.length()==0 ){
			return false;
		}
		if ( tmp.compareTo("1")==0 ){
			return true;
		} else if ( tmp.compareTo("Enable")==0 ){
			return true;
		} else if ( tmp.compareTo("Disable")==0 ){
			return false;
		} else {
			return false;
		}
	}

	public boolean LoadConfig()
	{
		// Must come before any property read, because getProperty falls back to the default table
		// and reports through m_NpcMain, and both are set here.
		initialize(m_NpcMain, m_strDefaultCfg);
		File f = new File("./config");
		// File.length returns 0 for a missing file as well as an empty one, so either case
		// restores ./config from ./config1, which write2BinFile creates before writing and deletes
		// only after a successful write.
		if ( f.length() == 0 ){
			f.delete();
			f = new File("./config1");
			if ( f.exists() ) {
				try {
					FileInputStream file = new FileInputStream("./config1");
					int j = file.available();
					byte[] r = new byte[j];
					file.read(r);
					file.close();
					FileOutputStream newFile = new FileOutputStream("./config");
					newFile.write(r);
					newFile.close();
				} catch (FileNotFoundException e) {

				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		}

		try {
			FileConverter convert = new FileConverter();

			// If there's a new config file (backup of the redundant unit),
			// delete the old config first, then rename the new config to it.
			File configFile = new File("./config.new");
			if ( configFile.exists() ) {
              	m_NpcMain.m_bRedundantBackupUnit = true;
				File oldConfigFile = new File("./config");
				if ( oldConfigFile.exists() ) {
					oldConfigFile.delete();
				}

				configFile.renameTo(oldConfigFile);
			}

			// When ReadBinFile returns false, the built-in text goes through FileConverter into a
			// fresh ./config; otherwise the decoded text of the file becomes m_is.
			if ( convert.ReadBinFile("./config") == false ){
				m_is = new ByteArrayInputStream( m_strDefaultCfg.getBytes() );
				convert.ReadInputStream( m_is );
				convert.Write2BinaryFile("./config");
			} else {
				String str = convert.getTextString();
				m_is = new ByteArrayInputStream( str.getBytes() );
			}
			load( m_is );
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// An IOException returns false before the flags are touched, so they keep their
			// previous values.
			return false;
		}

		// In this class the flags change only here and in setEnabled, so later property edits
		// don't reach IsEnabled until LoadConfig runs again.
		m_fax = LoadBooleanKey("FAX_ENABLED");
		m_email = LoadBooleanKey("EMAIL_ENABLED");
		m_broadcast = LoadBooleanKey("BROADCAST_ENABLED");
		m_log = LoadBooleanKey("LOG_ENABLED");
		m_pager = LoadBooleanKey("PAGER_ENABLED");
		m_trap = LoadBooleanKey("SNMP_ENABLED");
		m_msn = LoadBooleanKey("MSN_ENABLED");
		m_icq = LoadBooleanKey("ICQ_ENABLED");
		m_sms = LoadBooleanKey("SMS_ENABLED");
		m_autoDiscovery = LoadBooleanKey("AUTODISCOVERY_ENABLED");

		return true;
	}

	/**
	 * A missing or empty key gives 0, and non-numeric text gives -1 after a log line, so a stored
	 * -1 and a bad value look the same to callers. For example, "abc" logs and returns -1.
	 */
	public int LoadIntKey( String id )
	{
		int ret = 0;
		String tmp = getProperty(id, "");
		if ( tmp.length()==0 ){
			return ret;
		}
		try {
			ret = Integer.parseInt(tmp);
		} catch (NumberFormatException e) {
			NpcMain.writeLog( id + " value is not a valid integer!" );
			ret = -1;
		}

		return ret;
	}

	/**
	 * Scans AGENT_ADDR1, AGENT_ADDR2 and so on up to the first missing key. If devIp matched none
	 * of the earlier entries, it is stored under that free index, saved, and announced through
	 * NpcMain. For example, with AGENT_ADDR1 and AGENT_ADDR2 holding other addresses, devIp
	 * becomes AGENT_ADDR3; numbering stops at the first gap, so entries after a gap are never
	 * checked.
	 */
	public void addAgentIP( String devIp ) {
		String key;

		boolean ipExist = false;
		for ( int i =1; ; i++ ) {
			key = "AGENT_ADDR" + i;
			String str = getProperty(key);
			if ( str == null ) {
				if ( ipExist == false ) {
					m_NpcMain.setCfgVariable("AGENT_ADDR" + i, devIp );
					System.out.println("Add/Set variable: AGENT_ADDR" + i + ", value: " + devIp);
					m_NpcMain.saveCfg2BinFile();
					m_NpcMain.ConfigUpdate( "AGENT_ADDR"+ i, devIp, null );
				}
				break;
			} else {
				// Search the IPs that have been installed before
				// If installed, skip it
				if ( str.equals(devIp) ) {
					ipExist = true;
				}
			}
		}
	}//addAgentIP()

	/**
	 * Fills the two lists in parallel, one entry per index from 1 up to the first missing
	 * AGENT_ADDR key. Both lists are cleared first, so they come back empty when there are no
	 * agents.
	 */
	public void getNpcData( ArrayList ip, ArrayList port ) {
		String key;
		ip.clear();
		port.clear();
		int i = 0;
		while(true) {
			key = "AGENT_ADDR" + (i+1);
		 	String strIp = getProperty(key);
			if ( strIp == null ) {
				return;
			}
			ip.add(strIp);

			key = "AGENT_PORT" + (i+1);
			int nPort = LoadIntKey(key);
			// LoadIntKey returns 0 for a missing or empty port and -1 for non-numeric text; both
			// fall back to NpcMain.AGENT_PORT.
			if ( nPort == 0 || nPort == -1 ) {
				nPort = NpcMain.AGENT_PORT;
			}
			port.add( new Integer (nPort) );
			i++;
		}
	}//getNpcData()

	/**
	 * Changes only the static flag, not the _ENABLED property, so IsFailed reports true for that
	 * module until the property matches; NPC and unknown codes are ignored.
	 */
	public static void setEnabled( int code, boolean enable )
	{
		switch(code){
			case LOG:
				m_log = enable;
				break;
			case SNMP:
				m_trap = enable;
				break;
			case EMAIL:
				m_email = enable;
				break;
			case BROADCAST:
				m_broadcast = enable;
				break;
			case FAX:
				m_fax = enable;
				break;
			case PAGER:
				m_pager = enable;
				break;
			case ICQ:
				m_icq = enable;
				break;
			case MSN:
				m_msn = enable;
				break;
			case SMS:
				m_sms = enable;
				break;
			case AUTODISCOVERY:
				m_autoDiscovery = enable;
				break;
			default:
				break;
		}
	}

	/**
	 * Keeps a byte copy at binFile+"1" while the new content is written. On success the copy is
	 * deleted; on any exception binFile is deleted and rebuilt from the copy. LoadConfig also
	 * falls back to that copy when ./config is empty, and synchronized serializes writes made
	 * through the same instance.
	 */
	public synchronized void write2BinFile( String binFile )
	{
		FileConverter convert = new FileConverter();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();

		File f = null;

		try {
			f = new File( binFile + "1");
			if ( f.exists() ) {
				f.delete();
			}
			try {
				FileInputStream file = new FileInputStream(binFile);
				int j = file.available();
				byte[] r = new byte[j];
				file.read(r);
				file.close();
				FileOutputStream file2 = new FileOutputStream(binFile + "1" );
				file2.write(r);
				file2.close();
			} catch (FileNotFoundException e) {

			} catch (Exception ee) {
				ee.printStackTrace();
			}

			// store writes only the entries held in this table as properties text, so keys present
			// only in ConfigProperties' separate default table are not saved here.
			store(bo, null);
			convert.ReadInputStream( new ByteArrayInputStream( bo.toString().getBytes() ) );
			convert.Write2BinaryFile( binFile );
			bo.close();

			f = new File( binFile + "1");
			if ( f.exists() ) {
				f.delete();
			}
		}
		catch (Exception e) {
			// Rollback removes the partly written file first, so the copy replaces it entirely.
			f = new File( binFile );
			if ( f.exists() ) {
				f.delete();
			}
			try {
				FileInputStream file = new FileInputStream(binFile + "1");
				int j = file.available();
				byte[] r = new byte[j];
				file.read(r);
				file.close();
				FileOutputStream file2 = new FileOutputStream(binFile);
				file2.write(r);
				file2.close();

			} catch (FileNotFoundException ee) {

			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}
}
