// Replacement for the MSN client library (rath.msnm); members only until its own issue.
package rath.msnm.event;

import rath.msnm.SwitchboardSession;
import rath.msnm.entity.MsnFriend;

public class MsnAdapter {
	public void loginComplete(MsnFriend friend) {
	}

	public void loginError(String systemMessage) {
	}

	public void logoutNotify() {
	}

	public void listOnline(MsnFriend friend) {
	}

	public void whoAddedMe(MsnFriend friend) {
	}

	public void buddyListModified() {
	}

	public void addFailed(int reason) {
	}

	public void allListUpdated() {
	}

	public void switchboardSessionStarted(SwitchboardSession session) {
	}

	public void switchboardSessionAbandon(SwitchboardSession session, String msg) {
	}

	public void whoJoinSession(SwitchboardSession session, MsnFriend friend) {
	}

	public void whoPartSession(SwitchboardSession session, MsnFriend friend) {
	}
}
