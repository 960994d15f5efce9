// Replacement for the array-agent client library's EIObject: an object read from the agent, kept as its raw bytes.
package autoraidclass.data;

public class EIObject {
	public byte[] source = new byte[0];
}
