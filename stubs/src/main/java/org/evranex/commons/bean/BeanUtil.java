// This file replaces the maker's separate commons library (org.evranex.commons): only the members
// this project calls, with real behaviour.
package org.evranex.commons.bean;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.evranex.commons.lang.DataParser;

/**
 * Reads and writes POJO fields by name through reflection.
 * <p>
 * A name is matched against the non-static fields of the class and its superclasses (any access
 * level), trying in turn: the exact name; the name ignoring case; the name and field name with
 * "_" removed, ignoring case (user_name finds userName); "is" or "if" followed by the name,
 * ignoring case (Deleted finds isDeleted).
 */
public class BeanUtil {

	/**
	 * Returns the value of the named field, or null when the bean has no such field.
	 */
	public static Object getFieldValue(Object bean, String name) {
		Field f = findField(bean.getClass(), name);
		if (f == null) return null;
		try {
			f.setAccessible(true);
			return f.get(bean);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the value to the named field, converted to the field's type (a Long written to an int
	 * or String field, for example). Does nothing when the bean has no such field.
	 */
	public static void setFieldValue(Object bean, String name, Object value) {
		Field f = findField(bean.getClass(), name);
		if (f == null) return;
		try {
			f.setAccessible(true);
			f.set(bean, DataParser.parse(f.getType(), value));
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the named field of every element, converted to type, into an array of that type.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] getFieldValueArray(Collection<?> list, String property, Class<T> type) {
		T[] arr = (T[]) Array.newInstance(type, list.size());
		int i = 0;
		for (Object e : list) {
			arr[i++] = e == null ? null : DataParser.parse(type, getFieldValue(e, property));
		}
		return arr;
	}

	private static Field findField(Class<?> type, String name) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) fields.add(f);
			}
		}
		for (Field f : fields) {
			if (f.getName().equals(name)) return f;
		}
		for (Field f : fields) {
			if (f.getName().equalsIgnoreCase(name)) return f;
		}
		String bare = name.replace("_", "");
		for (Field f : fields) {
			if (f.getName().replace("_", "").equalsIgnoreCase(bare)) return f;
		}
		for (Field f : fields) {
			if (f.getName().equalsIgnoreCase("is" + name) || f.getName().equalsIgnoreCase("if" + name)) return f;
		}
		return null;
	}
}
