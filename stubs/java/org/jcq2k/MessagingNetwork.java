// Stands in for org.jcq2k.MessagingNetwork, the messaging client interface of the jcq2k library.
package org.jcq2k;

public interface MessagingNetwork
{
	void init() throws MessagingNetworkException;

	void addMessagingNetworkListener(MessagingNetworkListener listener);

	void login(String id, String password, String[] contacts, int status) throws MessagingNetworkException;

	void logout(String id) throws MessagingNetworkException;

	void sendMessage(String from, String to, String text) throws MessagingNetworkException;
}
