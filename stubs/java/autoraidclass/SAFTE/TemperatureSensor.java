// Replacement for the array-agent client library's TemperatureSensor: status 0 is within the safe range.
package autoraidclass.SAFTE;

public class TemperatureSensor extends SAFTEDevice {
	public boolean isWithinSafeRange() {
		return source[1] == 0;
	}
}
