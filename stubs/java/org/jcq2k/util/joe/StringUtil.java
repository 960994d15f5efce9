// Stands in for org.jcq2k.util.joe.StringUtil of the jcq2k library.
package org.jcq2k.util.joe;

public class StringUtil
{
	/** Control characters become '?'; null stays null. */
	public static String toPrintableString(String s)
	{
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s);
		for (int i = 0; i < sb.length(); i++)
			if (Character.isISOControl(sb.charAt(i)))
				sb.setCharAt(i, '?');
		return sb.toString();
	}
}
