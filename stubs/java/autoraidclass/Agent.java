// Replacement for the array-agent client library (autoraidclass); members only until its own issue.
package autoraidclass;

import java.util.ArrayList;
import java.util.List;

public class Agent {
	public String ip;
	public int port;
	public boolean useSSL;
	public boolean IO_DOWN = true;
	public List devices = new ArrayList();
	public long curEvtIndex;

	public Agent(String ip, int port, byte ver, boolean ssl) {
		this.ip = ip;
		this.port = port;
		this.useSSL = ssl;
	}

	public void login() {
	}

	public void getAllComm() {
	}

	public void close() {
	}
}
