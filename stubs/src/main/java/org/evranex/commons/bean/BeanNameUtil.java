// This file replaces the maker's separate commons library (org.evranex.commons): only the members
// this project calls, with real behaviour.
package org.evranex.commons.bean;

/**
 * Converts Java field names to column-name form. Stateless, so one shared instance serves every
 * thread.
 */
public class BeanNameUtil {

	public BeanNameUtil() {
	}

	/**
	 * Splits a camelCase name into lower-case words joined by "_": userName gives user_name,
	 * userID gives user_id, Deleted gives deleted (a leading capital gets no leading "_").
	 */
	public String depart(String name) {
		if (name == null) return null;
		StringBuilder sb = new StringBuilder(name.length() + 4);
		char c;
		for (int i = 0; i < name.length(); i++) {
			c = name.charAt(i);
			if (Character.isUpperCase(c) && i > 0) {
				char prev = name.charAt(i - 1);
				boolean nextLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
				// A word starts after a lower-case letter or digit, or at the last capital of an
				// acronym followed by a lower-case letter (HTMLParser gives html_parser).
				if (Character.isLowerCase(prev) || Character.isDigit(prev) || (Character.isUpperCase(prev) && nextLower)) {
					sb.append('_');
				}
			}
			sb.append(Character.toLowerCase(c));
		}
		return sb.toString();
	}
}
