// Replacement for the array-agent client library's EventTime: severity (1-3) and local time of an event.
package autoraidclass.event;

public class EventTime {
	public int severity, year, month, day, hour, minute, second;
}
