// Replacement for the MSN client library (rath.msnm); members only until its own issue.
package rath.msnm.entity;

public class MsnFriend {
	public String getLoginName() {
		return "";
	}
}
