// Stands in for org.jcq2k.test.ICQMessagingTest of the jcq2k library: its parameters, read from ./icq.properties.
package org.jcq2k.test;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ICQMessagingTest
{
	public String REQPARAM_MESSAGING_NETWORK_IMPL_CLASS_NAME;
	public String REQPARAM_CONTACT_LIST_LOGIN_IDS;
	public String REQPARAM_SERVER_HOST;
	public String REQPARAM_SERVER_PORT;

	public ICQMessagingTest()
	{
		Properties p = new Properties();
		try
		{
			FileInputStream file = new FileInputStream("icq.properties");
			p.load(file);
			file.close();
		}
		catch (IOException e)
		{
			throw new IllegalStateException("cannot read icq.properties: " + e.getMessage());
		}
		REQPARAM_MESSAGING_NETWORK_IMPL_CLASS_NAME = p.getProperty("REQPARAM_MESSAGING_NETWORK_IMPL_CLASS_NAME");
		REQPARAM_CONTACT_LIST_LOGIN_IDS = p.getProperty("REQPARAM_CONTACT_LIST_LOGIN_IDS", "");
		REQPARAM_SERVER_HOST = p.getProperty("REQPARAM_SERVER_HOST", "127.0.0.1");
		REQPARAM_SERVER_PORT = p.getProperty("REQPARAM_SERVER_PORT", "1863");
	}
}
