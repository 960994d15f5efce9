// Replacement for the ICQ client library (org.jcq2k); members only until its own issue.
package org.jcq2k.util.joe;

public class StringUtil {
	public static String toPrintableString(String s) {
		return s;
	}
}
