// Replacement for the ICQ client library (org.jcq2k); members only until its own issue.
package org.jcq2k;

public interface MessagingNetwork {
	void init();

	void addMessagingNetworkListener(MessagingNetworkListener l);

	void login(String id, String password, String[] contacts, int status) throws MessagingNetworkException;

	void logout(String id);

	void sendMessage(String from, String to, String text);
}
