package ValvaNix;

import java.util.ArrayList;

/**
 * The error texts collected while reading.
 */
class ErrorList extends ArrayList<String> {
	int count() {
		// Same as size().
		return size();
	}
}
