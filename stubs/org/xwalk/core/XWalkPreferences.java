/*
 * Stand-in for Crosswalk's XWalkPreferences (org.xwalk.core), a web engine that no registry
 * serves: it keeps the values that are set.
 */
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
	private static final Map<String, Boolean> values = new HashMap<String, Boolean>();

	public static synchronized void setValue(String key, boolean enabled) {
		// Stored values change nothing here, unlike Crosswalk.
		values.put(key, enabled);
	}
}
