// Replacement for the array-agent client library's Disk: byte 0 of the raw bytes is the drive status.
package autoraidclass.data;

public class Disk extends EIObject {
	public int getDriveStatus() {
		return source[0] & 0xFF;
	}

	/** Statuses 0x40 and above are failures, except 0x80-0x8E (no drive in the slot). */
	public boolean isGood() {
		int s = getDriveStatus();
		return s < 0x40 || (s >= 0x80 && s <= 0x8E);
	}
}
