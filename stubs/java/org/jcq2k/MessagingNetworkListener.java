// Replacement for the ICQ client library (org.jcq2k); members only until its own issue.
package org.jcq2k;

public interface MessagingNetworkListener {
	void contactsReceived(byte networkId, String from, String to, String[] contactsUins, String[] contactsNicks);

	void messageReceived(byte networkId, String from, String to, String text);

	void statusChanged(byte networkId, String srcLoginId, String dstLoginId, int status, int reasonCategory, String reasonMessage);
}
