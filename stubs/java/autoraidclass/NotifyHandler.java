// Replacement for the array-agent client library's NotifyHandler: told of agent state changes (114 type 6: controller connection lost).
package autoraidclass;

public interface NotifyHandler {
	void notifyCall(int code, int type, int uid);

	void notifyCall(int code, int type, int uid, int value3, int value4, int value5, int value6);
}
