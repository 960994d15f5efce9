/*
 * Holds the ip and uid that together name one log tab and locate its file.
 */
package jaldero;

public class LogName {
	String ip;
	int uid;
	
	public LogName(String ip,int uid)
	{
		this.ip=ip;
		this.uid=uid;
	}

}
