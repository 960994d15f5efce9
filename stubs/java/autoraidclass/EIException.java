// Replacement for the array-agent client library (autoraidclass); members only until its own issue.
package autoraidclass;

public class EIException extends Exception {
}
