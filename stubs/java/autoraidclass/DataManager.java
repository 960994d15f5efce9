// Replacement for the array-agent client library's data manager of a Device: loaded objects by kind.
package autoraidclass;

import java.util.ArrayList;
import java.util.HashMap;

public class DataManager extends HashMap {
	/** Kinds: 11 Disk, 12 LogicalDrive, 15 LogicalDrive347, 13 channels; null when never loaded. */
	public ArrayList getEIObjects(int type) {
		return (ArrayList) get(new Integer(type));
	}
}
