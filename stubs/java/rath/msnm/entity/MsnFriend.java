// Stands in for rath.msnm.entity.MsnFriend (MSN client library).
package rath.msnm.entity;

public class MsnFriend
{
	String loginName;

	public MsnFriend(String loginName)
	{
		this.loginName = loginName;
	}

	public String getLoginName()
	{
		return loginName;
	}
}
