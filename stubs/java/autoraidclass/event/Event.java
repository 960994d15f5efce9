// Replacement for the array-agent client library's Event. Raw form, 152 bytes, little-endian: 0 severity, 1 type,
// 2-3 year, 4 month, 5 day, 6 hour, 7 minute, 8 second, 9 source (>0: secondary controller),
// 10-13 controller event index, 14-15 text length, 16-151 text.
package autoraidclass.event;

import java.util.GregorianCalendar;
import java.util.Vector;

import autoraidclass.Agent;

public class Event {
	public long index;
	public int evtType;
	public EventTime evtTime = new EventTime();
	public String evtString;
	private byte[] raw = new byte[152];

	public static Event getEvent(byte[] data, Agent agent, long index) {
		Event e = new Event();
		System.arraycopy(data, 0, e.raw, 0, Math.min(data.length, 152));
		e.index = index;
		e.evtType = e.raw[1] & 0xFF;
		EventTime t = e.evtTime;
		t.severity = e.raw[0] & 0xFF;
		t.year = e.num(2, 2);
		t.month = e.raw[4];
		t.day = e.raw[5];
		t.hour = e.raw[6];
		t.minute = e.raw[7];
		t.second = e.raw[8];
		e.evtString = new String(e.raw, 16, Math.min(e.num(14, 2), 136));
		return e;
	}

	public static Event getEvent(byte[] data, EventHandler handler, long index) {
		return getEvent(data, (Agent) null, index);
	}

	public byte[] getSourceByte() {
		return raw;
	}

	public long getTimeInMillSecs() {
		return new GregorianCalendar(evtTime.year, evtTime.month - 1, evtTime.day, evtTime.hour, evtTime.minute, evtTime.second).getTimeInMillis();
	}

	public int getControllerEvtIndex() {
		return num(10, 4);
	}

	public int Event_getSource() {
		return raw[9];
	}

	/** Longer texts are cut to the 136 bytes of the raw form. */
	public void appendEvtString(String s) {
		byte[] b = (evtString + s).getBytes();
		int n = Math.min(b.length, 136);
		evtString = new String(b, 0, n);
		java.util.Arrays.fill(raw, 16, 152, (byte) 0);
		System.arraycopy(b, 0, raw, 16, n);
		raw[14] = (byte) n;
		raw[15] = (byte) (n >> 8);
	}

	public Vector toTableVector2() {
		Vector v = new Vector();
		v.add(new Long(index));
		v.add(new Integer(evtTime.severity));
		v.add(new Integer(evtType));
		v.add(new Long(getTimeInMillSecs()));
		v.add(evtString);
		return v;
	}

	public String toString() {
		return "#" + index + " " + evtTime.year + "/" + evtTime.month + "/" + evtTime.day + " " + evtTime.hour + ":" + evtTime.minute + ":" + evtTime.second
				+ " severity " + evtTime.severity + " type " + evtType + ": " + evtString;
	}

	private int num(int off, int len) {
		int v = 0;
		for (int i = len - 1; i >= 0; i--)
			v = (v << 8) | (raw[off + i] & 0xFF);
		return v;
	}
}
