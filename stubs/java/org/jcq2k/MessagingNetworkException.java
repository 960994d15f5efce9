// Stands in for org.jcq2k.MessagingNetworkException of the jcq2k library.
package org.jcq2k;

public class MessagingNetworkException extends Exception
{
	public MessagingNetworkException(String message)
	{
		super(message);
	}
}
