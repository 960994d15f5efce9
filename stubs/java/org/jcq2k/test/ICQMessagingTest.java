// Replacement for the ICQ client library (org.jcq2k); members only until its own issue.
package org.jcq2k.test;

public class ICQMessagingTest {
	public String REQPARAM_MESSAGING_NETWORK_IMPL_CLASS_NAME = "";
	public String REQPARAM_CONTACT_LIST_LOGIN_IDS = "";
}
