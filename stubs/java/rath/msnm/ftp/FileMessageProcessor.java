// Replacement for the MSN client library (rath.msnm); members only until its own issue.
package rath.msnm.ftp;

public class FileMessageProcessor {
	public static void setAutoReceive(boolean on) {
	}
}
