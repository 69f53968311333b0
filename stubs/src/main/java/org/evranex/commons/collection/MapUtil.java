// This file replaces the maker's separate commons library (org.evranex.commons): only the members
// this project calls, with real behaviour.
package org.evranex.commons.collection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map helpers.
 */
public class MapUtil {

	/**
	 * Builds a map from alternating key, value arguments; keys are turned into text. A last key
	 * without a value maps to null.
	 */
	public static Map<String, Object> asStringKeyMap(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(String.valueOf(keysAndValues[i]), i + 1 < keysAndValues.length ? keysAndValues[i + 1] : null);
		}
		return map;
	}
}
