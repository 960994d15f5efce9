// Replacement for the array-agent client library's Agent: a TCP client of the array agent (stand-in: agentstub.AgentStandIn).
package autoraidclass;

import java.util.ArrayList;
import java.util.List;

public class Agent extends Link {
	public String ip;
	public int port;
	public boolean useSSL;
	public List devices = new ArrayList();
	public long curEvtIndex;

	public Agent(String ip, int port, byte ver, boolean ssl) {
		this.ip = ip;
		this.port = port;
		this.useSSL = ssl;
		open(ip, port, ssl);
	}

	public void login() throws AgentException, EIException {
		call("LOGIN");
	}

	/** Fills devices with the agent's controllers, not connected, and sets curEvtIndex. */
	public void getAllComm() throws AgentException, EIException {
		String[] t = call("LIST").split(" ");
		List list = new ArrayList();
		curEvtIndex = Long.parseLong(t[0]);
		for (int i = 1; i < t.length; i++) {
			String[] c = t[i].split(":");
			list.add(new Device(this, Integer.parseInt(c[0]), Integer.parseInt(c[1])));
		}
		devices = list;
	}

	public void close() {
		shut();
	}
}
