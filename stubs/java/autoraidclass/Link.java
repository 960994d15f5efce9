// Replacement for the array-agent client library: one text-line connection to the agent (protocol: agentstub.AgentStandIn).
package autoraidclass;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class Link {
	public boolean IO_DOWN = false;
	Socket so;
	BufferedReader in;
	Writer out;

	/** A failed connection sets IO_DOWN; requests then throw AgentException. */
	void open(String ip, int port, boolean ssl) {
		try {
			so = ssl ? SSLSocketFactory.getDefault().createSocket() : new Socket();
			so.connect(new InetSocketAddress(ip, port), 5000);
			if (ssl)
				((SSLSocket) so).startHandshake();
			in = new BufferedReader(new InputStreamReader(so.getInputStream(), "ISO-8859-1"));
			out = new OutputStreamWriter(so.getOutputStream(), "ISO-8859-1");
		} catch (IOException e) {
			IO_DOWN = true;
			in = null;
			shut();
		}
	}

	/** Sends one command line and returns the text after "OK"; an "ERR" answer throws EIException. */
	synchronized String call(String cmd) throws AgentException, EIException {
		String line;
		if (in == null) {
			IO_DOWN = true;
			throw new AgentException("not connected: " + cmd);
		}
		try {
			out.write(cmd + "\n");
			out.flush();
			line = in.readLine();
		} catch (IOException e) {
			line = null;
		}
		if (line == null) {
			IO_DOWN = true;
			throw new AgentException("connection lost: " + cmd);
		}
		if (!line.startsWith("OK"))
			throw new EIException(line);
		return line.substring(2).trim();
	}

	void shut() {
		try {
			so.close();
		} catch (Exception e) {
		}
	}
}
