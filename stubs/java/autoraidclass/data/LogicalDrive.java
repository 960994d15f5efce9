// Replacement for the array-agent client library (autoraidclass); members only until its own issue.
package autoraidclass.data;

public class LogicalDrive extends EIObject {
	public int getStatus() {
		return 0;
	}
}
