// Replacement for the array-agent client library's AgentException: the agent connection failed or was lost.
package autoraidclass;

public class AgentException extends Exception {
	public AgentException(String msg) {
		super(msg);
	}
}
