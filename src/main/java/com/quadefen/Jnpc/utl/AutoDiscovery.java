/*
 * Probes configured IPv4 ranges with a fixed 8-byte UDP datagram and registers each host whose
 * reply carries the expected header as a device agent. initialize has to run first: it writes the
 * local IPv4 address into the probe, reads the range and rescan interval, starts the
 * ThreadDiscoveryMonitor listener and then this service thread. In run, each round sends one probe
 * per address to port 58640 and then waits, while the daemon listener on port 58641 checks replies
 * and passes each sender's address to the config handler. With a rescan interval, the listener is
 * stopped after the wait and a new one is started before the next round; with an interval of zero
 * or an empty range, run ends and reports a status message.
 */
package com.quadefen.Jnpc.utl;

import autoraidclass.Device;

import com.quadefen.Jnpc.NpcMain;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AutoDiscovery extends ServiceBase {
    /**
     * Rescan interval in milliseconds; 0 means one round and then shutdown.
     */
    int m_rescanTime = 0;
    /**
     * Comma-separated "from:to" IPv4 entries, each an inclusive range; an empty string makes run
     * stop before sending any probe.
     */
    String rangeValue;
    /**
     * Status message sent with the OFFLINED notification; it stays empty when run leaves through
     * an exception.
     */
    String m_outString;
    /**
     * Set by the listener when a recognised reply arrives, and cleared before each new listener is
     * started.
     */
    boolean bFounded = false;
    /**
     * Probe payload: bytes 0 and 1 are the header that the listener also expects in replies, and
     * initialize puts the local IPv4 address in bytes 4 to 7.
     */
    byte[] msg = new byte[8];

    public AutoDiscovery(NpcMain parent, Integer paramModId, String paramModName) {
        super(parent, paramModId, paramModName);
        msg[0] = -6;
        msg[1] = -82;
        m_outString = "";
    }

    /**
     * A rescan time given in minutes is stored in milliseconds, so "5" becomes 300000; run uses
     * the new value at its next sleep. If the number is bad, the old value stays. The method
     * always returns 0.
     */
    protected int UpdateNotifyProc(String key, String value, String oldValue) {

        if (key.equals("AUTODISCOVERY_RESCAN_TIME")) {
            try {
                // configured in minutes, kept in milliseconds
                m_rescanTime = Integer.parseInt(value) * 60 * 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (key.equals("AUTODISCOVERY_RANGE")) {
            try {
                rangeValue = value;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    protected void EvtNotifyProc(Device dev, ArrayList events) {
    }

    DatagramSocket ds = null;
    InetAddress server = null;
    ThreadDiscoveryMonitor threadMonitor = null;

    /**
     * Stops the listener, interrupts this service thread and closes the current send socket; run
     * calls it on every exit path.
     */
    public void cleanup() {
        baseCleanUp();
        stopDiscoveryThread();
        if (!isInterrupted()) {
            interrupt();
        }
        if (ds != null) {
            ds.close();
        }
    }

    /**
     * Returns false only when the local IP can't be resolved. A non-numeric stored rescan time
     * throws NumberFormatException out of this method.
     */
    public boolean initialize() {
        try {
            InetAddress clientaddr = InetAddress.getByName(m_npcMain.getLocalIP());
            System.arraycopy(clientaddr.getAddress(), 0, msg, 4, 4);
        } catch (UnknownHostException e) {
            NpcMain.writeLog("AutaoDiscvoery: No IP address for the host could be found.");
            return false;
        }
        // The service stays marked disabled until run marks it enabled.
        ConfigHandler.setEnabled(ConfigHandler.AUTODISCOVERY, false);

        rangeValue = m_npcMain.cfgHandler().getProperty("AUTODISCOVERY_RANGE", "");
        String rescanTime = m_npcMain.cfgHandler().getProperty("AUTODISCOVERY_RESCAN_TIME");
        if (rescanTime != null) {
            m_rescanTime = Integer.parseInt(rescanTime) * 60 * 1000;
        } else {
            // If the key is absent, the current value (0 unless set earlier) is saved, so by
            // default no rescans happen.
            m_npcMain.setCfgVariable("AUTODISCOVERY_RESCAN_TIME", Integer.toString(m_rescanTime));
            System.out.println("Add variable: AUTODISCOVERY_RESCAN_TIME, value: " + m_rescanTime);
            m_npcMain.saveCfg2BinFile();
        }
        // The listener starts before the service thread so that replies to the first probes can be
        // received.
        startDiscoveryThread();
        try {
            start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Wait in milliseconds after each round; the rescan sleep subtracts it, so a full cycle lasts
     * m_rescanTime.
     */
    int timeout = 30000;

    public void run() {
        System.out.println("AutoDiscovery module start...");
        ConfigHandler.setEnabled(ConfigHandler.AUTODISCOVERY, true);
        this.m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.ONLINED, null);
        List queueOBj = getQueueObj();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // Each pass removes one queued item, if there is one, without reading it.
                if (queueOBj.size() > 0) {
                    queueOBj.remove(0);
                }
                try {
                    InetAddress server = null;
                    int scanCnt = 0;
                    ds = new DatagramSocket();
                    if (rangeValue.length() == 0) {
                        m_outString = "SVRMSG:svrMsg10_10";
                        break;
                    }
                    String[] entrys = rangeValue.split(",");
                    if (entrys.length > 0) {
                        for (int i = 0; i < entrys.length; i++) {
                            if (entrys[i].length() == 0) continue;
                            // Entries without exactly one colon send no probes, but a scanned
                            // count is still printed.
                            String[] entry = entrys[i].split(":");
                            if (entry.length == 2) {
                                double count;
                                int[] fromIp = new int[4];
                                int[] toIp = new int[4];
                                // If an address fails to parse, the octets read so far are kept
                                // and the rest stay 0.
                                try {
                                    String[] tmp = entry[0].split("[.]");
                                    fromIp[0] = Integer.parseInt(tmp[0]);
                                    fromIp[1] = Integer.parseInt(tmp[1]);
                                    fromIp[2] = Integer.parseInt(tmp[2]);
                                    fromIp[3] = Integer.parseInt(tmp[3]);
                                    tmp = entry[1].split("[.]");
                                    toIp[0] = Integer.parseInt(tmp[0]);
                                    toIp[1] = Integer.parseInt(tmp[1]);
                                    toIp[2] = Integer.parseInt(tmp[2]);
                                    toIp[3] = Integer.parseInt(tmp[3]);
                                } catch (Exception e) {

                                }
                                count = ((double) (toIp[0] - fromIp[0])) * Math.pow(256, 3) + ((double) (toIp[1] - fromIp[1])) * Math.pow(256, 2) + ((double) (toIp[2] - fromIp[2])) * Math.pow(256, 1) + ((double) (toIp[3] - fromIp[3])) + 1;

                                int octet0 = fromIp[0], octet1 = fromIp[1], octet2 = fromIp[2], octet3 = fromIp[3];
                                for (int ii = 0; ii < count; ii++) {
                                    String target = octet0 + "." + octet1 + "." + octet2 + "." + octet3;
                                    octet3++;
                                    if (octet3 > 255) {
                                        octet3 = 0;
                                        octet2++;
                                    }
                                    if (octet2 > 255) {
                                        octet2 = 0;
                                        octet1++;
                                    }
                                    if (octet1 > 255) {
                                        octet1 = 0;
                                        octet0++;
                                    }
                                    // The first octet is held at 255 rather than wrapping.
                                    if (octet0 > 255) {
                                        octet0 = 255;
                                    }
                                    // A failed send is logged and the scan moves on to the next
                                    // address.
                                    try {
                                        server = InetAddress.getByName(target);
                                        ds.send(new DatagramPacket(msg, msg.length, server, 58640));
                                    } catch (IOException e) {
                                        NpcMain.writeLog("AutoDiscovery: no probe sent to " + target + ": " + e);
                                    }
                                    scanCnt++;
                                    // Pause of 10 ms between probes, so a range of 256 addresses
                                    // takes at least about 2.5 s.
                                    Thread.sleep(10);
                                }
                            }
                            System.out.println("AutoDiscovery had scanned " + scanCnt + " IP(s)");
                            scanCnt = 0;
                        }
                    }
                } catch (IOException e) {

                } catch (InterruptedException e) {
                    // a stop: the sleep below ends the service
                    interrupt();
                }
                ds.close();
                // The listener collects replies during this wait.
                Thread.sleep(timeout);
                if (m_rescanTime == 0) {
                    m_outString = "SVRMSG:svrMsg10_1";
                    break;
                }
                // With a 5-minute interval, the listener is stopped for 300000 - 30000 = 270000
                // ms, and then a new listener is started for the next round.
                stopDiscoveryThread();
                Thread.sleep(m_rescanTime - timeout);
                bFounded = false;
                startDiscoveryThread();
            }
        } catch (InterruptedException e) {

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every exit ends here: cleanup, the disabled flag, then OFFLINED with m_outString.
        cleanup();
        System.out.println("AutoDiscovery module stop...");
        ConfigHandler.setEnabled(ConfigHandler.AUTODISCOVERY, false);
        this.m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.OFFLINED, m_outString);
    }

    /**
     * Listener thread. Its constructor binds port 58641, so if that port is taken,
     * startDiscoveryThread prints the exception and runs without a listener.
     */
    static class ThreadDiscoveryMonitor extends Thread {
        DatagramSocket ds;
        InetAddress server;
        private final AutoDiscovery owner;

        ThreadDiscoveryMonitor(AutoDiscovery owner) throws SocketException, UnknownHostException {
            this.owner = owner;
            ds = new DatagramSocket(58641);
            server = InetAddress.getLocalHost();
        }

        public void run() {
            // One buffer is reused for all replies and zeroed before each receive.
            byte[] ans = new byte[1024];

            try {
                while (true) {
                    Arrays.fill(ans, (byte) 0);
                    DatagramPacket dp = new DatagramPacket(ans, ans.length);
                    ds.receive(dp);
                    // A reply counts only if it begins with the probe's two header bytes and is
                    // longer than 8 bytes. Bytes 2 to 5 give the IPv4 address that is printed, but
                    // the datagram's source address is the one registered.
                    if (ans[0] == -6 && ans[1] == -82 && dp.getLength() > 8) {
                        owner.bFounded = true;
                        byte[] byteIp = new byte[4];
                        System.arraycopy(dp.getData(), 2, byteIp, 0, byteIp.length);
                        String rootAgent = Integer.toString(byteIp[0] & 0xff) + "." + Integer.toString(byteIp[1] & 0xff) + "." + Integer.toString(byteIp[2] & 0xff) + "." + Integer.toString(byteIp[3] & 0xff);

                        String devIp = dp.getAddress().getHostAddress();
                        System.out.println("auto-discovery monitor find device agent " + devIp + " for " + rootAgent);
                        NpcMain.cfgHandler().addAgentIP(devIp);
                    }
                }
            } catch (Exception e) {
                // Closing the socket in setStop makes receive throw, and the loop ends here.
                e.printStackTrace();
            }
        }

        /**
         * An interrupt alone doesn't unblock DatagramSocket.receive, but closing the socket does.
         */
        public void setStop() {
            interrupt();
            if (ds != null) {
                ds.close();
            }
        }
    }

    @Override
    public int configCheck(String key, String value, String oldValue) {
        return 0;
    }

    void startDiscoveryThread() {
        try {
            threadMonitor = new ThreadDiscoveryMonitor(this);
            threadMonitor.setDaemon(true);
            threadMonitor.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called both from run and from cleanup; the null check makes a second call do nothing.
     */
    synchronized void stopDiscoveryThread() {
        if (threadMonitor == null) return;
        threadMonitor.setStop();
        threadMonitor.interrupt();
        threadMonitor = null;
    }
}
