// Replacement for the array-agent client library (autoraidclass); members only until its own issue.
package autoraidclass.data;

public class EIObject {
	public byte[] source = new byte[0];
}
