// Replacement for the array-agent client library's Battery: status is its status byte (0x40: not installed).
package autoraidclass.SAFTE;

public class Battery extends SAFTEDevice {
	public int status;
}
