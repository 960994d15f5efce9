// Replacement for the array-agent client library's LogicalDrive347 (firmware 3.47 logical drive): byte 0 of the raw bytes is the status.
package autoraidclass.data;

public class LogicalDrive347 extends EIObject {
	public int getStatus() {
		return source[0] & 0xFF;
	}
}
