// Replacement for the array-agent client library (autoraidclass); members only until its own issue.
package autoraidclass.data;

public class Page18 extends EIObject {
	public String getModelName() {
		return "";
	}

	public String getControllerName() {
		return "";
	}
}
