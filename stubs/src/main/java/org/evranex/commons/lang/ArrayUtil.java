// This file replaces the maker's separate commons library (org.evranex.commons): only the members
// this project calls, with real behaviour.
package org.evranex.commons.lang;

import java.util.ArrayList;
import java.util.List;

/**
 * Array helpers.
 */
public class ArrayUtil {

	/**
	 * Joins the text of the elements with ","; a null element gives "null".
	 */
	public static String join(Object[] arr) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arr.length; i++) {
			if (i > 0) sb.append(',');
			sb.append(arr[i]);
		}
		return sb.toString();
	}

	/**
	 * Returns a new array without the null entries, in the same order. Empty strings are kept.
	 */
	public static String[] removeEmptys(String[] arr) {
		List<String> list = new ArrayList<String>(arr.length);
		for (String s : arr) {
			if (s != null) list.add(s);
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Returns a new array with each element lower-cased; null elements stay null.
	 */
	public static String[] toLowerCase(String[] arr) {
		String[] result = new String[arr.length];
		for (int i = 0; i < arr.length; i++) {
			result[i] = arr[i] == null ? null : arr[i].toLowerCase();
		}
		return result;
	}

	/**
	 * Adds every element of every given array to the list.
	 */
	@SafeVarargs
	public static <T> void addToList(List<T> list, T[]... arrays) {
		for (T[] arr : arrays) {
			for (T e : arr) {
				list.add(e);
			}
		}
	}
}
