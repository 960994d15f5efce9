// Replacement for the array-agent client library's controller page 1/8: model name at byte 0, controller name at byte 32 (32 bytes each, NUL padded).
package autoraidclass.data;

public class Page18 extends EIObject {
	public String getModelName() {
		return text(0);
	}

	public String getControllerName() {
		return text(32);
	}

	private String text(int off) {
		int n = 0;
		while (n < 32 && source[off + n] != 0)
			n++;
		return new String(source, off, n);
	}
}
