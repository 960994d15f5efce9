// Replacement for the array-agent client library's peripheral device status: byte 0 of the raw bytes is the redundant status (0x11/0x12 fine).
package autoraidclass.data;

public class PeripheralDeviceStatus extends EIObject {
	public int getRedundantStatus() {
		return source[0] & 0xFF;
	}
}
