// Replacement for the array-agent client library (autoraidclass); members only until its own issue.
package autoraidclass.event;

public class EventTime {
	public int severity, year, month, day, hour, minute, second;
}
