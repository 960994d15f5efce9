// Replacement for the array-agent client library's SAFTEDevice: raw bytes are type code, status (0: fine), index.
package autoraidclass.SAFTE;

import autoraidclass.data.EIObject;

public class SAFTEDevice extends EIObject {
	public int typeCode;

	public boolean isFail() {
		return (source[1] & 0x3F) != 0;
	}
}
