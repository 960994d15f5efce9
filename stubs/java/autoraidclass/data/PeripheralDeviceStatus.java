// Replacement for the array-agent client library (autoraidclass); members only until its own issue.
package autoraidclass.data;

public class PeripheralDeviceStatus extends EIObject {
	public int getRedundantStatus() {
		return 0;
	}
}
