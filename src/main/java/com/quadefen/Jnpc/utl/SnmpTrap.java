/*
 * Sends queued events as SNMPv1 trap datagrams over UDP port 162. initialize reads the community,
 * local address, specific trap id and two dotted OIDs from configuration, records the start time
 * and starts the service thread. run then takes one event batch at a time from the queue and, for
 * each recipient, sends one trap per event at or above that recipient's severity. TrapGenerate
 * assembles each packet with hand-written BER encoders, building the innermost parts first because
 * every header needs the byte length of what it wraps. UpdateNotifyProc lets the community and
 * local address change while the thread runs.
 */
package com.quadefen.Jnpc.utl;

import autoraidclass.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SnmpTrap extends ServiceBase
{
    /**
     * SNMPv1 messages carry version 0 in their version field.
     */
    int SNMP_VERSION_1 = 0;
    /**
     * Generic trap 6 is enterpriseSpecific, so receivers take the trap's meaning from the specific
     * trap id in m_specTrapId.
     */
    int GENERIC_TRAP_TYPE = 6;

    /**
     * BER tag bytes, each written as the first byte of an encoded element.
     */
    int ASN_BOOLEAN = ( 0x01 );
    int ASN_INTEGER = ( 0x02 );
    int ASN_BIT_STR = ( 0x03 );
    int ASN_OCTET_STR = ( 0x04 );
    int ASN_OBJECT_ID = ( 0x06 );
    int ASN_PRINTABLE_STR = (0x13) ;
    int ASN_T61_STR = ( 0x14 );
    int ASN_SEQUENCE =  ( 0x30 );
    int ASN_SET =  ( 0x31 );
    int ASN_SEQUENCE_OF =  ASN_SEQUENCE;
    int ASN_SET_OF = ASN_SET;
    int ASN_CONTEXT =  ( 0x80 );
    int ASN_CONTEXT_CONSTRUCT = ( 0xa0 );
    int ASN_APPLICATION =  ( 0x40 );
    /**
     * Context-specific constructed tag 4 (0xa4) marks the SNMPv1 Trap-PDU; TimeTicks and IpAddress
     * are application tags 3 and 0, giving 0x43 and 0x40.
     */
    int ASN_TRAP_PDU_HEADER =  ( ASN_CONTEXT_CONSTRUCT |  4 );
    int ASN_TIME_TICKS =  ( ASN_APPLICATION |  3 );
    int ASN_IP_ADDR =  ( ASN_APPLICATION | 0 );


    /**
     * UDP destination port for every trap sent in run.
     */
    int SNMP_TRAP_PORT = 162;
    int PKT_BUF_SZ = 4096;
    /**
     * Sub-identifiers parsed from SNMP_VARIABLE_OID and SNMP_ENTERPRISE_OID; initialize must fill
     * both before TrapGenerate runs, and each needs at least two entries because Asn1MakeOid packs
     * the first two into one byte.
     */
    int [] m_VariableOid = null;
    int [] m_EnterpriseOid = null;
    int m_offset = 0;
    String m_strHostIP;
    String m_strCommunity;
    int m_maxReceiver = 0;
    int m_specTrapId;
    /**
     * Raw address bytes of the local host, sent as the trap's agent address; four bytes for an
     * IPv4 address.
     */
    byte [] m_ipValue;
    boolean m_chgNonPrtChar = false;
    boolean m_bUpdate = false;
    /**
     * Wall-clock milliseconds taken at the end of initialize, the zero point of each trap's time
     * stamp.
     */
    long m_initTime;
    /**
     * Message text of the trap being built; run resets it for each event.
     */
    String m_strContent = "";

    public SnmpTrap(NpcMain npcMain, Integer modId, String modString)
    {
        super(npcMain, modId, modString);
    }

    /**
     * Returns the tag byte followed by the BER length bytes for a body of iLen bytes, for example
     * tag 0x04 with length 200 gives 04 81 C8; the body is not included, so callers append it.
     * Returns null when Asn1MakeLen rejects the length.
     */
    byte[] Asn1MakeHeader(int bType,
                         int iLen) {
        byte[] pb = Asn1MakeLen(iLen);

        if (pb == null)
        {
            return null;
        }
        byte[] buf = new byte[pb.length + 1];
        buf[0] = (byte)bType;
        for(int i = 1; i < buf.length; i++)
        {
            buf[i] = pb[i-1];
        }
        m_offset += buf.length;
        return buf;
    }

    /**
     * Encodes a signed value as tag, length and the fewest big-endian two's-complement bytes that
     * keep its sign.
     */
    byte[] Asn1MakeInt32(int iVal, int bType) {
        int i, iSize, uiMask;
        byte [] pb;

        // A byte can be dropped when it and the sign bit of the next byte are all zeros or all
        // ones. The arithmetic shift keeps the mask's upper bits set, so each later test also
        // covers bytes already dropped. Trace: 6 passes every test and ends with i = 1, giving 02
        // 01 06; 128 fails at mask 0xffffff80 and keeps two bytes, 02 02 00 80; -1 shrinks to the
        // single byte ff.
        for (i = 4, uiMask = 0xff800000; i > 1; uiMask >>= 8, i--) {
            if ( ( ( iVal & uiMask) == 0)
                    || ( ( iVal & uiMask) == uiMask)) {
                continue;
            }
            else {
                break;
            }
        }

        iSize = i;

        pb = Asn1MakeHeader(bType, iSize);
        byte [] data = new byte[iSize+pb.length];
        System.arraycopy(pb, 0, data, 0, pb.length);
        int point = pb.length;

        // Fills the value bytes from the last one back, taking the low byte each time, which
        // yields big-endian order.
        while(i-- != 0) {
            data[point + i] = (byte)(0xff & iVal);
            iVal >>= 8;
        }

        return data;
    }

    /**
     * BER length: short form below 128, else 0x81 plus one byte or 0x82 plus two bytes, so 300
     * gives 82 01 2C; 65536 and above prints an error and returns null.
     */
    byte[] Asn1MakeLen(int iLen) {
        byte[] pb = null;

        if (iLen < 128) {

            pb = new byte[1];
            pb[0] = (byte)iLen;

        }
        else if (iLen < 256) {

            pb = new byte[2];
            pb[0] = (byte) 0x81;
            pb[1] = (byte) iLen;

        }
        else if (iLen < 65536) {

            pb = new byte[3];
            pb[0] = (byte) 0x82;
            pb[1] = (byte) (iLen >> 8);
            pb[2] = (byte) (iLen & 0xff);

        }
        else {
            System.err.println("Ans1MakeLen error");
        }

        return pb;
    }

    /**
     * Encodes the first iLen entries of puiOid as a BER object identifier, staging the body in a
     * 1024-byte buffer so its length is known before the header is made.
     */
    byte[] Asn1MakeOid(int bType,
                      int[] puiOid,
                      int iLen) {
        byte[] abOidBuf = new byte[1024];
        int bufPoint = 0,point = 0;
        int uiSubId, uiMask, uiTestMask, iBits, iTestBits;

        // the first two sub-identifiers are packed into one byte
        abOidBuf[bufPoint++] = (byte) ( (40 * puiOid[0]) + puiOid[1]);
        iLen -= 2;
        point +=2;


        while (iLen-- > 0)
        {
            uiSubId = puiOid[point++];

            // Values below 0x7f fit one byte with the high bit clear; larger ones are written as
            // base-128 groups.
            if (uiSubId < 0x7f) {
                abOidBuf[bufPoint++] = (byte)uiSubId;
            }else {
                uiMask = 0x7f;
                uiTestMask = 0x7f;
                iTestBits = 0;
                iBits = 0;

                // Finds the highest 7-bit group holding a set bit; uiMask and iBits end on that
                // group and its shift.
                do {
                    if ( (uiSubId & uiTestMask) != 0) {
                        uiMask = uiTestMask;
                        iBits = iTestBits;
                    }
                    uiTestMask <<= 7;
                    iTestBits += 7;
                } while (uiTestMask != 0);

                // Emits groups from the highest down with the 0x80 continuation bit, then the last
                // group without it. Trace for 300: the highest set group is bits 7-13, giving
                // 0x82, then 300 & 0x7f gives 0x2c.
                while (uiMask != 0x7f) {
                    if (uiMask == 0x1e00000) {
                        uiMask = 0xfe00000;
                    }

                    abOidBuf[bufPoint++] = (byte) ( ( (uiSubId & uiMask) >> iBits) |
                                              0x80);
                    uiMask >>= 7;
                    iBits -= 7;
                }
                abOidBuf[bufPoint++] = (byte) (uiSubId & uiMask);
            }
        }

        iLen = bufPoint;

        byte[] pb = Asn1MakeHeader(bType, iLen);
        byte [] data = new byte[iLen+pb.length];
        System.arraycopy(pb, 0, data, 0, pb.length);
        System.arraycopy(abOidBuf, 0, data, pb.length, iLen);
        return data;
    }

    /**
     * Tag and length followed by the raw bytes; used for the community string and the agent
     * address.
     */
    byte[] Asn1MakeStr(byte[] pbStr,
                      int bType) {

        int iLen = pbStr.length;
        byte[] pb = Asn1MakeHeader(bType, iLen);
        byte [] data = new byte[iLen+pb.length];
        System.arraycopy(pb, 0, data, 0, pb.length);
        System.arraycopy(pbStr, 0, data, pb.length, iLen);
        return data;
    }

    /**
     * Encodes the value as unsigned: the int's 32 bits are read without a sign.
     */
    byte[] Asn1MakeUint32(int uiVal,
                         int bType) {
        int i, iSize, uiMask;
        byte [] pb;

        // With the top bit set, a leading zero byte keeps the receiver from reading a negative
        // number, hence five bytes.
        if ( (uiVal & 0x80000000) != 0) {
            i = 5;
        }
        else {
            i = 4;
            // Otherwise drops high bytes while the checked byte and the next byte's top bit are
            // zero; for example 100 gives 43 01 64 and 200 gives 43 02 00 C8.
            uiMask = 0x7f800000;
            while (i > 1) {
                if ( (uiVal & uiMask) != 0) {
                    break;
                }
                uiMask >>= 8;
                i--;
            }
        }
        iSize = i;

        pb = Asn1MakeHeader(bType, iSize);
        byte [] data = new byte[iSize+pb.length];
        System.arraycopy(pb, 0, data, 0, pb.length);
        int point = pb.length;

        while (i-- != 0) {
            data[point + i] = (byte) (0xff & uiVal);
            // Logical shift, so the leading byte of the five-byte case comes out as zero.
            uiVal >>>= 8;
        }
        return data;
    }

    protected void EvtNotifyProc(Device dev,ArrayList data)
    {
    }

    /**
     * Parses SNMP_ENTERPRISE_OID, such as 1.3.6.1.4.1, into m_EnterpriseOid; an empty value or a
     * non-numeric part returns false, which makes initialize fail.
     */
    boolean InitEnterpriseOid()
    {
        String strVariable = NpcMain.cfgHandler().getProperty("SNMP_ENTERPRISE_OID", "");
        if (strVariable.length() == 0)
        {
            NpcMain.writeLog("SNMP_ENTERPRISE_OID is invalid");
            return false;
        }
        String[]values = StringUtl.split(strVariable, '.');

        m_EnterpriseOid = new int[values.length];

        try
        {
            for (int i = 0; i < values.length; i++)
            {
                m_EnterpriseOid[i] = Integer.parseInt(values[i]);
            }
        }
        catch (NumberFormatException ex)
        {
            NpcMain.writeLog(
                "InitEnterpriseOid() parse error: not a invalid number");
            return false;
        }
        return true;
    }

    /**
     * Same parsing as InitEnterpriseOid, for SNMP_VARIABLE_OID, the name paired with the message
     * in the trap's single variable binding.
     */
    boolean InitVariableOid()
    {
        String strVariable = NpcMain.cfgHandler().getProperty("SNMP_VARIABLE_OID",
            "");
        if (strVariable.length() == 0)
        {
            NpcMain.writeLog("SNMP_VARIABLE_OID is invalid");
            return false;
        }
        String[]values = StringUtl.split(strVariable, '.');

        m_VariableOid =  new int[values.length];
        try
        {
            for (int i = 0; i < values.length; i++)
            {
                m_VariableOid[i] = Integer.parseInt(values[i]);
            }
        }
        catch (NumberFormatException ex)
        {
            NpcMain.writeLog(
                "InitVariableOid() parse error: not a invalid number");
            return false;
        }
        return true;
    }

    /**
     * Builds SEQUENCE{version, community, Trap-PDU{enterprise, agent address, generic trap,
     * specific trap, time stamp, SEQUENCE{SEQUENCE{variable OID, message}}}}. Headers are made
     * inside out, each length taken from the running total of what it encloses, then all pieces
     * are copied out in wire order.
     */
    byte[] TrapGenerate(String sMsg)
    {

        // Byte length under the platform default charset, matching the bytes copied at the end, so
        // non-ASCII text still gets the right length.
        int strLen = sMsg.getBytes().length;
        byte[] bOctet = Asn1MakeHeader(ASN_OCTET_STR, strLen);
        byte[] bObjId = Asn1MakeOid(ASN_OBJECT_ID, m_VariableOid,
                                         m_VariableOid.length);
        // total is now the body of the single variable binding; bSeq1 wraps it, and bSeq2 wraps
        // bSeq1 as the binding list.
        int total = strLen+bOctet.length+bObjId.length;
        byte[] bSeq1 = Asn1MakeHeader(ASN_SEQUENCE,total);
        total+= bSeq1.length;
        byte[] bSeq2 = Asn1MakeHeader(ASN_SEQUENCE,total);
        // The timestamp is in hundredths of a second since initialize().
        byte[] bTimeTick = Asn1MakeUint32( (int) ( ( (new Date().getTime())-m_initTime)/10),ASN_TIME_TICKS);
        byte[] bInt = Asn1MakeInt32(m_specTrapId, ASN_INTEGER);
        byte[] bInt2 = Asn1MakeInt32(GENERIC_TRAP_TYPE, ASN_INTEGER);
        byte[] bIp = Asn1MakeStr(m_ipValue, ASN_IP_ADDR);
        byte[] bObjId2 = Asn1MakeOid(ASN_OBJECT_ID, m_EnterpriseOid,
                                         m_EnterpriseOid.length);
        // The PDU body is the binding list plus the five fields placed before it, in the same
        // order as they are copied below.
        total+= bSeq2.length+bTimeTick.length+bInt.length
            +bInt2.length+bIp.length
            +bObjId2.length;
        byte[] bTrapPduHeader= Asn1MakeHeader(ASN_TRAP_PDU_HEADER,total);
        byte[] bstrOctet = Asn1MakeStr(m_strCommunity.getBytes(), ASN_OCTET_STR);
        byte[] bVersion = Asn1MakeInt32(SNMP_VERSION_1, ASN_INTEGER);
        // The outer sequence body is version, community and the whole PDU; adding bSeq3 gives the
        // exact array size, so the copies fill it with no gap.
        total+=bTrapPduHeader.length+bstrOctet.length+bVersion.length;
        byte[] bSeq3 = Asn1MakeHeader(ASN_SEQUENCE, total);
        total+=bSeq3.length;
        byte[] data = new byte[total];
        int offset = 0;

        // Copy order is the wire order, the reverse of the build order above.
        System.arraycopy(bSeq3,0,data,0,bSeq3.length);
        offset = bSeq3.length;
        System.arraycopy(bVersion,0,data,offset,bVersion.length);
        offset+=bVersion.length;
        System.arraycopy(bstrOctet,0,data,offset,bstrOctet.length);
        offset+=bstrOctet.length;
        System.arraycopy(bTrapPduHeader,0,data,offset,bTrapPduHeader.length);
        offset+=bTrapPduHeader.length;
        System.arraycopy(bObjId2,0,data,offset,bObjId2.length);
        offset+=bObjId2.length;
        System.arraycopy(bIp,0,data,offset,bIp.length);
        offset+=bIp.length;
        System.arraycopy(bInt2,0,data,offset,bInt2.length);
        offset+=bInt2.length;
        System.arraycopy(bInt,0,data,offset,bInt.length);
        offset+=bInt.length;
        System.arraycopy(bTimeTick,0,data,offset,bTimeTick.length);
        offset+=bTimeTick.length;
        System.arraycopy(bSeq2,0,data,offset,bSeq2.length);
        offset+=bSeq2.length;
        System.arraycopy(bSeq1,0,data,offset,bSeq1.length);
        offset+=bSeq1.length;
        System.arraycopy(bObjId,0,data,offset,bObjId.length);
        offset+=bObjId.length;
        System.arraycopy(bOctet,0,data,offset,bOctet.length);
        offset+=bOctet.length;
        System.arraycopy(sMsg.getBytes(),0,data,offset,strLen);

        return data;
    }

    /**
     * Applies live changes to SNMP_COMMUNITY and SNMP_LOCAL_HOST and ignores other keys, returning
     * 0 for each; the next trap built picks up the new values.
     */
    protected int UpdateNotifyProc(String key,
                                   String value, String oldValue)
    {
        if(key.compareTo("SNMP_COMMUNITY")==0)
        {
            m_strCommunity = value;
        }
        else if(key.compareTo("SNMP_LOCAL_HOST")==0)
        {
            m_strHostIP = value;
            try
            {
                InetAddress addr = InetAddress.getByName(m_strHostIP);
                m_ipValue = addr.getAddress();
            }
            catch(UnknownHostException e)
            {

            }

        }
        return 0;
    }


    /**
     * Replaces each byte outside printable ASCII 32-126 with '.', working on default-charset
     * bytes, so a character encoded as two bytes becomes two dots; for example A, tab, B becomes
     * A.B.
     */
    String chgNonPrintChar(String strOrg)
    {
        String strResult = "";
        byte [] strBytes = strOrg.getBytes();
        for(int i = 0 ;i < strBytes.length;i++)
        {
            int value = strBytes[i] & 0xff;
            if(value >= 32 && value <= 126)
            {
                strResult = strResult + (char )(strBytes[i]);
            }
            else
                strResult = strResult + ".";
        }
        return strResult;
    }

    public void cleanup()
    {
        baseCleanUp();
    }


    void clearBuffer(byte[] buf)
    {
        for (int i = 0; i < buf.length; i++)
            buf[i] = 0;
    }

    public int configCheck(String key,String value,String oldValue)
    {
        return 0;
    }

    /**
     * Keeps the SNMP flag off until run sets it, reads the settings, and returns false without
     * starting the thread if the address lookup or either OID parse fails.
     */
    public boolean initialize()
    {
        ConfigHandler.setEnabled(ConfigHandler.SNMP, false);
        m_chgNonPrtChar = NpcMain.cfgHandler().
            LoadBooleanKey("SNMP_CHANGE_NON_PRINTABLE_CHARACTER");

        getRecipAndSeverity("SNMP","SNMP_RECIPIENT");

        m_strHostIP = NpcMain.cfgHandler().getProperty("SNMP_LOCAL_HOST","127.0.0.1");

        try
        {
            // An unset or loopback local host is replaced by this machine's address, which is also
            // saved to configuration so later starts reuse it.
            if(m_strHostIP.equals("127.0.0.1") || m_strHostIP.length()==0)
            {
                m_strHostIP = InetAddress.getLocalHost().getHostAddress();
                m_npcMain.setCfgVariable("SNMP_LOCAL_HOST",m_strHostIP);
                m_npcMain.saveCfg2BinFile();
            }
            m_ipValue = InetAddress.getByName(m_strHostIP).getAddress();
        }
        catch (UnknownHostException ex)
        {
            ex.printStackTrace();
            return false;
        }
        m_specTrapId = NpcMain.cfgHandler().LoadIntKey("SNMP_SPECIFIC_TRAP_ID");
        m_strCommunity = NpcMain.cfgHandler().getProperty("SNMP_COMMUNITY","public");

        if(!InitEnterpriseOid())
            return false;
        if(!InitVariableOid())
            return false;
        // Set just before start, so every trap counts its time stamp from here.
        m_initTime = (new Date()).getTime();

        start();

        return true;
    }

    /**
     * Polls the shared queue every 500 ms and handles one event batch per pass. A failed send
     * is printed and passed over; any other exception but an interrupt ends the loop and takes the
     * service offline.
     */
    public void run()
    {
        System.out.println("SNMP trap module start...");
        ConfigHandler.setEnabled(ConfigHandler.SNMP, true);
        m_npcMain.getDynCfgObj().
            serviceStatusChangeNotify(m_modId, ServiceBase.ONLINED, null);

        int i;
        // The head batch is read with get(0) and removed only after every recipient is served, so
        // if an exception ends the loop the batch stays queued.
        List queueOBj = getQueueObj();
        try
        {
            while (!Thread.currentThread().isInterrupted())
            {
                ArrayList evtDataList;
                if (queueOBj.size() > 0)
                {
                    EventBase evtBase;
                    evtBase = (EventBase) queueOBj.get(0);
                    evtDataList = evtBase.evtObjs;

                    // m_vRecipient and m_vSeverity are matched by index: recipient i gets the
                    // events whose severity is at least entry i.
                    for (i = 0; i < m_vRecipient.size(); i++)
                    {
                        String recip = (String) m_vRecipient.get(i);
                        if(recip.length() == 0)
                        {
                            continue;
                        }

                        int severity = ( ( Integer) m_vSeverity.get(i)).
                            intValue();
                        for (int j = 0; j < evtDataList.size(); j++)
                        {
                            // Cleared per event, so each qualifying event goes out as its own trap
                            // rather than being joined with others.
                            m_strContent = "";
                            EventObj evt = (EventObj) evtDataList.get(j);
                            int evtSeverity = evt.severity;
                            if (evtSeverity >= severity)
                            {
                                m_strContent += evt.fullEvtString;
                            }

                            // An event below the recipient's threshold leaves the content empty
                            // and sends nothing.
                            if (m_strContent.length() == 0)
                            {
                                continue;
                            }

                            if (m_chgNonPrtChar)
                            {
                                m_strContent = chgNonPrintChar(m_strContent);
                            }

                            byte[] buf = TrapGenerate(m_strContent);
                            // A host that cannot be resolved throws outside the inner catch, so it
                            // ends the loop through the outer handler.
                            InetAddress address = InetAddress.getByName(recip);
                            // Each trap gets a fresh socket, which is closed right after the send,
                            // also when the send fails.
                            DatagramSocket socket = new DatagramSocket();
                            DatagramPacket packet = new DatagramPacket(buf,
                                buf.length, address, SNMP_TRAP_PORT);
                            try
                            {
                                socket.send(packet);
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                            }
                            socket.close();
                        }
                    }

                    queueOBj.remove(0);
                }
                // Sleeps after each pass whether or not a batch was handled, so at most one batch
                // is handled per half second.
                sleep(500);
            }
        }
        catch (InterruptedException ex)
        {
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Reached after every exit from the loop, so cleanup and the status change happen once
        // whatever ended it.
        cleanup();
        System.out.println("SNMP module stop...");
        ConfigHandler.setEnabled(ConfigHandler.SNMP, false);
        m_npcMain.getDynCfgObj().
            serviceStatusChangeNotify(m_modId, ServiceBase.OFFLINED, null);
    }

}
