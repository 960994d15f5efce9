// Stands in for org.jcq2k.test.ICQMessagingTest_Console of the jcq2k library; Icq2k names its logger after it.
package org.jcq2k.test;

public class ICQMessagingTest_Console
{
}
