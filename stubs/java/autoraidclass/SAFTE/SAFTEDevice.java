// Replacement for the array-agent client library (autoraidclass); members only until its own issue.
package autoraidclass.SAFTE;

public class SAFTEDevice {
	public int typeCode;

	public boolean isFail() {
		return false;
	}
}
