// This file replaces the maker's separate commons library (org.evranex.commons): only the members
// this project calls, with real behaviour.
package org.evranex.commons.collection;

import java.util.HashMap;

/**
 * A plain HashMap (keys keep their case) with a builder from key, value pairs.
 */
public class TypedHashMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 4417290516472398187L;

	public TypedHashMap() {
		super();
	}

	/**
	 * The flag has no effect in this replacement: the map behaves as the no-arg one.
	 */
	public TypedHashMap(boolean flag) {
		super();
	}

	/**
	 * Builds a map from alternating key, value arguments; keys are turned into text. A last key
	 * without a value maps to null.
	 */
	public static TypedHashMap<String, Object> asMap(Object... keysAndValues) {
		TypedHashMap<String, Object> map = new TypedHashMap<String, Object>();
		map.putAll(MapUtil.asStringKeyMap(keysAndValues));
		return map;
	}
}
