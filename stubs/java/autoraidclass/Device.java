// Replacement for the array-agent client library (autoraidclass); members only until its own issue.
package autoraidclass;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import autoraidclass.SAFTE.SAFTEDevice;
import autoraidclass.concurrent.ConcurrentHashMap;
import autoraidclass.data.EIObject;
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

	public Device(String ip, int port, int uid, int deviceID, byte ver, boolean ssl) {
		this.uid = uid;
		this.deviceID = deviceID;
		agent = new Agent(ip, port, ver, ssl);
	}

	public Agent getAgent() {
		return agent;
	}

	public int getUID() {
		return uid;
	}

	public String getModelName() {
		return "";
	}

	public String getControllerName() {
		return "";
	}

	public int getRedundantCfg() {
		return 0;
	}

	public int getControllerSlot() {
		return 0;
	}

	public Page18 getPage18() {
		return new Page18();
	}

	public EIObject getPage51() {
		return new EIObject();
	}

	public PeripheralDeviceStatus getPeripheralDeviceStatus() {
		return new PeripheralDeviceStatus();
	}

	public void initControllerPagesData(int[][] pages) {
	}

	public void initControllerPagesData() {
	}

	public void initPeripheralDevice() {
	}

	public void initAllChannels() {
	}

	public void initAllSAFTEDevices() {
	}

	public void initAllDisks() {
	}

	public void initAllLogicalDrives() {
	}

	public void refreshEIObjectData(EIObject o) {
	}

	public void getDeviceStatus(SAFTEDevice d) {
	}

	public void register() {
	}

	public boolean isAlive() {
		return false;
	}

	public void close() {
	}

	public void setNotifyHandler(NotifyHandler handler) {
	}

	public void addEvtListener(Observer o) {
	}

	public void removeAllEvtListener() {
	}

	public List getAllEvents() {
		return new ArrayList();
	}

	public Event getAnEvent(long index) {
		return null;
	}
}
