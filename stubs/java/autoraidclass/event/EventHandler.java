// Replacement for the array-agent client library's EventHandler: the agent whose events are parsed (none for saved logs).
package autoraidclass.event;

public class EventHandler {
	private Object agent;

	public EventHandler(Object agent) {
		this.agent = agent;
	}

	public void init(Object agent) {
		this.agent = agent;
	}
}
