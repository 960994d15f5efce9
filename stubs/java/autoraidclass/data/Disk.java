// Replacement for the array-agent client library (autoraidclass); members only until its own issue.
package autoraidclass.data;

public class Disk extends EIObject {
	public int getDriveStatus() {
		return 0;
	}

	public boolean isGood() {
		return true;
	}
}
