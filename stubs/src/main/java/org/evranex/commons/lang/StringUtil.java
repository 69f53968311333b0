// This file replaces the maker's separate commons library (org.evranex.commons): only the members
// this project calls, with real behaviour.
package org.evranex.commons.lang;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * True for null or a string of only whitespace.
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * True when the string is neither null nor "" (whitespace counts as content).
	 */
	public static boolean hasContent(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * Removes one leading occurrence of prefix, if the string starts with it.
	 */
	public static String removeFirst(String s, String prefix) {
		if (s != null && s.startsWith(prefix)) return s.substring(prefix.length());
		return s;
	}

	/**
	 * Removes one trailing occurrence of suffix, if the string ends with it.
	 */
	public static String removeLast(String s, String suffix) {
		if (s != null && s.endsWith(suffix)) return s.substring(0, s.length() - suffix.length());
		return s;
	}
}
