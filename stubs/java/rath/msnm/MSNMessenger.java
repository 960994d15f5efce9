// Replacement for the MSN client library (rath.msnm); members only until its own issue.
package rath.msnm;

import rath.msnm.event.MsnAdapter;

public class MSNMessenger {
	public MSNMessenger(String loginName, String password) {
	}

	public void login(String loginName, String password) {
	}

	public void logout() {
	}

	public boolean isLoggedIn() {
		return false;
	}

	public void addMsnListener(MsnAdapter l) {
	}

	public void setInitialStatus(String status) {
	}

	public SwitchboardSession findSwitchboardSession(String loginName) {
		return null;
	}

	public void doCall(String loginName) {
	}
}
