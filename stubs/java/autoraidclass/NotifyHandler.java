// Replacement for the array-agent client library (autoraidclass); members only until its own issue.
package autoraidclass;

public interface NotifyHandler {
	void notifyCall(int code, int type, int uid);

	void notifyCall(int code, int type, int uid, int value3, int value4, int value5, int value6);
}
