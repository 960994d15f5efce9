// Stands in for org.jcq2k.test.ICQMessagingTest_Console of the jcq2k library; Icq2k only loads it by name for its logger name.
package org.jcq2k.test;

public class ICQMessagingTest_Console
{
}
