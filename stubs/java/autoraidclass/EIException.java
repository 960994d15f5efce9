// Replacement for the array-agent client library's EIException: the agent refused a request.
package autoraidclass;

public class EIException extends Exception {
	public EIException(String msg) {
		super(msg);
	}
}
