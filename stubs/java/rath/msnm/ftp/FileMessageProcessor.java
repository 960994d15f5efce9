// Stands in for rath.msnm.ftp.FileMessageProcessor (MSN client library); the stand-in network carries no files.
package rath.msnm.ftp;

public class FileMessageProcessor
{
	static boolean autoReceive = true;

	public static void setAutoReceive(boolean receive)
	{
		autoReceive = receive;
	}
}
