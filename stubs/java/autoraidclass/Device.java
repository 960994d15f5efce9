// Replacement for the array-agent client library's Device: one controller, read over its own agent connection.
package autoraidclass;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.WeakHashMap;

import autoraidclass.SAFTE.Battery;
import autoraidclass.SAFTE.SAFTEDevice;
import autoraidclass.SAFTE.SAFTEUnit;
import autoraidclass.SAFTE.TemperatureSensor;
import autoraidclass.SAFTE.VoltageSensor;
import autoraidclass.concurrent.ConcurrentHashMap;
import autoraidclass.concurrent.CopyOnWriteArrayList;
import autoraidclass.data.Disk;
import autoraidclass.data.EIObject;
import autoraidclass.data.LogicalDrive;
import autoraidclass.data.LogicalDrive347;
import autoraidclass.data.Page18;
import autoraidclass.data.PeripheralDeviceStatus;
import autoraidclass.event.Event;

public class Device {
	public int uid;
	public int deviceID;
	public boolean support347FW;
	public DataManager dataManager = new DataManager();
	public ConcurrentHashMap SAFTEDevices = new ConcurrentHashMap();

	private Agent agent;
	private Agent push;
	private int[][] pages = {};
	private Page18 page18;
	private EIObject page51;
	private PeripheralDeviceStatus periph;
	// loaded object -> its key on the agent
	private WeakHashMap keys = new WeakHashMap();
	private Vector listeners = new Vector();
	private Observable evtSource = new Observable();
	private NotifyHandler handler;
	private boolean closed;

	/** A controller as listed by the agent, without a connection of its own. */
	Device(Agent agent, int uid, int deviceID) {
		this.agent = agent;
		this.uid = uid;
		this.deviceID = deviceID;
	}

	/** A connection that fails here, or a controller the agent doesn't know, makes the requests throw. */
	public Device(String ip, int port, int uid, int deviceID, byte ver, boolean ssl) {
		this.uid = uid;
		this.deviceID = deviceID;
		agent = new Agent(ip, port, ver, ssl);
		try {
			agent.login();
			String[] t = agent.call("OPEN " + uid).split(" ");
			agent.curEvtIndex = Long.parseLong(t[0]);
			support347FW = t[1].equals("1");
		} catch (Exception e) {
			agent.close();
		}
	}

	public Agent getAgent() {
		return agent;
	}

	public int getUID() {
		return uid;
	}

	/** Empty until page 1/8 is loaded. */
	public String getModelName() {
		return page18 == null ? "" : page18.getModelName();
	}

	public String getControllerName() {
		return page18 == null ? "" : page18.getControllerName();
	}

	public int getRedundantCfg() {
		return page51 == null ? 0 : page51.source[0] & 0xFF;
	}

	public int getControllerSlot() {
		return page51 == null ? 0 : page51.source[1] & 0xFF;
	}

	public Page18 getPage18() {
		return page18;
	}

	public EIObject getPage51() {
		return page51;
	}

	public PeripheralDeviceStatus getPeripheralDeviceStatus() {
		return periph;
	}

	/** Rows are {page, subpage, size}; pages 1/8 and 5/1 are kept for getPage18 and getPage51. */
	public void initControllerPagesData(int[][] pages) throws AgentException, EIException {
		this.pages = pages;
		for (int i = 0; i < pages.length; i++) {
			String key = "page" + pages[i][0] + pages[i][1];
			EIObject o = key.equals("page18") ? new Page18() : new EIObject();
			load(o, key);
			if (o instanceof Page18)
				page18 = (Page18) o;
			else if (key.equals("page51"))
				page51 = o;
		}
	}

	public void initControllerPagesData() throws AgentException, EIException {
		initControllerPagesData(pages);
	}

	public void initPeripheralDevice() throws AgentException, EIException {
		periph = (PeripheralDeviceStatus) load(new PeripheralDeviceStatus(), "periph");
	}

	public void initAllChannels() throws AgentException, EIException {
		dataManager.put(new Integer(13), loadAll("ch"));
	}

	public void initAllSAFTEDevices() throws AgentException, EIException {
		ConcurrentHashMap map = new ConcurrentHashMap();
		String[] units = list("unit");
		for (int i = 0; i < units.length; i++) {
			SAFTEUnit unit = new SAFTEUnit();
			unit.typeCode = load(new EIObject(), units[i]).source[0];
			CopyOnWriteArrayList devs = new CopyOnWriteArrayList();
			devs.addAll(loadAll(units[i] + "/"));
			map.put(unit, devs);
		}
		SAFTEDevices = map;
	}

	public void initAllDisks() throws AgentException, EIException {
		dataManager.put(new Integer(11), loadAll("disk"));
	}

	public void initAllLogicalDrives() throws AgentException, EIException {
		dataManager.put(new Integer(support347FW ? 15 : 12), loadAll("ld"));
	}

	public void refreshEIObjectData(EIObject o) throws AgentException, EIException {
		load(o, (String) keys.get(o));
	}

	public void getDeviceStatus(SAFTEDevice d) throws AgentException, EIException {
		refreshEIObjectData(d);
	}

	/** Opens the event connection; each pushed event then reaches the listeners as a one-event batch. */
	public void register() throws AgentException, EIException {
		push = new Agent(agent.ip, agent.port, (byte) 4, agent.useSSL);
		push.login();
		push.call("OPEN " + uid);
		agent.curEvtIndex = Long.parseLong(push.call("REGISTER"));
		Thread t = new Thread("events " + agent.ip + ":" + uid) {
			public void run() {
				try {
					String line;
					while ((line = push.in.readLine()) != null) {
						String[] t = line.split(" ");
						long index = Long.parseLong(t[1]);
						List batch = new ArrayList();
						batch.add(Event.getEvent(hex(t[2]), agent, index));
						agent.curEvtIndex = index + 1;
						Object[] obs = listeners.toArray();
						for (int i = 0; i < obs.length; i++)
							try {
								((Observer) obs[i]).update(evtSource, batch);
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
					}
				} catch (Exception e) {
				}
				if (!closed && handler != null)
					handler.notifyCall(114, 6, uid);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Throws when the agent no longer answers. */
	public boolean isAlive() throws AgentException, EIException {
		agent.call("PING");
		return true;
	}

	public void close() {
		closed = true;
		agent.close();
		if (push != null)
			push.close();
	}

	public void setNotifyHandler(NotifyHandler handler) {
		this.handler = handler;
	}

	public void addEvtListener(Observer o) {
		listeners.add(o);
	}

	public void removeAllEvtListener() {
		listeners.clear();
	}

	public List getAllEvents() throws AgentException, EIException {
		String r = agent.call("EVENTS");
		String[] t = r.length() == 0 ? new String[0] : r.split(" ");
		List rc = new ArrayList();
		for (int i = 0; i < t.length; i++)
			rc.add(Event.getEvent(hex(t[i]), agent, i));
		return rc;
	}

	/** Null when the controller has no event with this index. */
	public Event getAnEvent(long index) throws AgentException, EIException {
		String r = agent.call("EVENT " + index);
		return r.length() == 0 ? null : Event.getEvent(hex(r), agent, index);
	}

	private EIObject load(EIObject o, String key) throws AgentException, EIException {
		return keep(o, key, hex(agent.call("GET " + key)));
	}

	private EIObject keep(EIObject o, String key, byte[] source) {
		o.source = source;
		keys.put(o, key);
		if (o instanceof Battery)
			((Battery) o).status = o.source[1] & 0xFF;
		return o;
	}

	private String[] list(String prefix) throws AgentException, EIException {
		String r = agent.call("KEYS " + prefix);
		return r.length() == 0 ? new String[0] : r.split(" ");
	}

	/** Loads every object under the prefix; enclosure devices get their class from their type code. */
	private ArrayList loadAll(String prefix) throws AgentException, EIException {
		String[] k = list(prefix);
		ArrayList rc = new ArrayList();
		for (int i = 0; i < k.length; i++) {
			EIObject o;
			if (prefix.equals("disk"))
				o = new Disk();
			else if (prefix.equals("ld"))
				o = support347FW ? (EIObject) new LogicalDrive347() : new LogicalDrive();
			else if (prefix.endsWith("/")) {
				byte[] source = hex(agent.call("GET " + k[i]));
				int type = source[0];
				o = type == 3 ? new TemperatureSensor() : type == 5 ? new VoltageSensor() : type == 11 ? new Battery() : new SAFTEDevice();
				((SAFTEDevice) o).typeCode = type;
				rc.add(keep(o, k[i], source));
				continue;
			} else
				o = new EIObject();
			rc.add(load(o, k[i]));
		}
		return rc;
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
