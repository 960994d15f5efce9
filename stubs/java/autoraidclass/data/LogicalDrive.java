// Replacement for the array-agent client library's LogicalDrive: byte 0 of the raw bytes is the status.
package autoraidclass.data;

public class LogicalDrive extends EIObject {
	public int getStatus() {
		return source[0] & 0xFF;
	}
}
