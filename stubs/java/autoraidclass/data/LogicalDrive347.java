// Replacement for the array-agent client library (autoraidclass); members only until its own issue.
package autoraidclass.data;

public class LogicalDrive347 extends EIObject {
	public int getStatus() {
		return 0;
	}
}
