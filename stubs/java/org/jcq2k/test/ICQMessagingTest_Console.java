// Replacement for the ICQ client library (org.jcq2k); members only until its own issue.
package org.jcq2k.test;

public class ICQMessagingTest_Console {
}
