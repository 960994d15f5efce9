// Replacement for the array-agent client library (autoraidclass); members only until its own issue.
package autoraidclass.event;

import java.util.Vector;

import autoraidclass.Agent;

public class Event {
	public long index;
	public int evtType;
	public EventTime evtTime = new EventTime();
	public String evtString = "";

	public static Event getEvent(byte[] data, Agent agent, long index) {
		return new Event();
	}

	public static Event getEvent(byte[] data, EventHandler handler, long index) {
		return new Event();
	}

	public byte[] getSourceByte() {
		return new byte[0];
	}

	public long getTimeInMillSecs() {
		return 0;
	}

	public int getControllerEvtIndex() {
		return 0;
	}

	public int Event_getSource() {
		return 0;
	}

	public void appendEvtString(String s) {
		evtString += s;
	}

	public Vector toTableVector2() {
		return new Vector();
	}
}
