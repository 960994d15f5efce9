// Replacement for the MSN client library (rath.msnm); members only until its own issue.
package rath.msnm;

import rath.msnm.msg.MimeMessage;

public class SwitchboardSession {
	public void close() {
	}

	public void sendMessage(MimeMessage msg) {
	}
}
