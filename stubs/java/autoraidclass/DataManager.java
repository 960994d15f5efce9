// Replacement for the array-agent client library (autoraidclass); members only until its own issue.
package autoraidclass;

import java.util.ArrayList;

public class DataManager {
	public ArrayList getEIObjects(int type) {
		return new ArrayList();
	}
}
