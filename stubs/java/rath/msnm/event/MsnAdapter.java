// Stands in for rath.msnm.event.MsnAdapter (MSN client library): the callbacks, doing nothing until overridden.
package rath.msnm.event;

import rath.msnm.SwitchboardSession;
import rath.msnm.entity.MsnFriend;

public class MsnAdapter
{
	public void loginComplete(MsnFriend own) { }

	public void loginError(String code) { }

	public void logoutNotify() { }

	public void listOnline(MsnFriend friend) { }

	public void whoAddedMe(MsnFriend friend) { }

	public void buddyListModified() { }

	public void addFailed(int reason) { }

	public void allListUpdated() { }

	public void switchboardSessionStarted(SwitchboardSession session) { }

	public void switchboardSessionAbandon(SwitchboardSession session, String reason) { }

	public void whoJoinSession(SwitchboardSession session, MsnFriend friend) { }

	public void whoPartSession(SwitchboardSession session, MsnFriend friend) { }
}
