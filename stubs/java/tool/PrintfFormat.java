// Replacement for the outside utility library's tool.PrintfFormat, handing on to String.format.
package tool;

public class PrintfFormat {
	private String format;

	public PrintfFormat(String format) {
		this.format = format;
	}

	public String sprintf(int value) {
		return String.format(format, value);
	}
}
