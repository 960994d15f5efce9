// Replacement for the outside utility library's tool.Base64, handing on to java.util.Base64.
package tool;

public class Base64 {

	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}
}
