/*
 * Checked exception whose toString gives just the constructor's message.
 */
package Redundancy;

public class RedundantException extends Exception
{
	String excptMsg;
	public RedundantException(String msg)
	{
		excptMsg = msg;
	}

	public String toString()
	{
		return excptMsg;
	}
}
