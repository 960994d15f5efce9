// Replacement for the ICQ client library (org.jcq2k); members only until its own issue.
package org.jcq2k;

public class MessagingNetworkException extends Exception {
	public MessagingNetworkException(String message) {
		super(message);
	}
}
