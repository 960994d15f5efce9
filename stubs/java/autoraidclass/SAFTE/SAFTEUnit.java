// Replacement for the array-agent client library's SAFTEUnit: an enclosure unit (type code 2: controller enclosure).
package autoraidclass.SAFTE;

public class SAFTEUnit {
	public int typeCode;
}
