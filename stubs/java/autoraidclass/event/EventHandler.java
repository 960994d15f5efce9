// Replacement for the array-agent client library (autoraidclass); members only until its own issue.
package autoraidclass.event;

public class EventHandler {
	public EventHandler(Object owner) {
	}

	public void init(Object source) {
	}
}
