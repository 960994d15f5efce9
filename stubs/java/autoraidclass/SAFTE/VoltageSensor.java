// Replacement for the array-agent client library's VoltageSensor: status 0 is within the safe range.
package autoraidclass.SAFTE;

public class VoltageSensor extends SAFTEDevice {
	public boolean isWithinSafeRange() {
		return source[1] == 0;
	}
}
