// Stands in for org.jcq2k.MessagingNetworkListener of the jcq2k library.
package org.jcq2k;

public interface MessagingNetworkListener
{
	void contactsReceived(byte networkId, String from, String to, String[] contactsUins, String[] contactsNicks);

	void messageReceived(byte networkId, String from, String to, String text);

	/** status: 1 online, 2 busy, 3 offline. */
	void statusChanged(byte networkId, String srcLoginId, String dstLoginId, int status, int reasonCategory, String reasonMessage);
}
