// This file replaces the maker's separate commons library (org.evranex.commons): only the members
// this project calls, with real behaviour.
package org.evranex.commons.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflection helpers.
 */
public class ReflectUtil {

	private static final Map<String, Method> CACHE = new ConcurrentHashMap<String, Method>();

	/**
	 * Resolves an AspectJ long method signature, such as
	 * "public static a.T.In a.T.In.setName(a.T.In, byte[], java.lang.String[][])", to the method
	 * declared on that type or the nearest superclass. Nested classes written with '.' are loaded
	 * with '$'. With cache true the result is remembered per signature.
	 *
	 * @throws IllegalArgumentException when a type or the method cannot be found
	 */
	public static Method getMethod(String signature, boolean cache) {
		Method m = cache ? CACHE.get(signature) : null;
		if (m != null) return m;
		int open = signature.indexOf('(');
		String head = signature.substring(0, open).trim();
		String qualified = head.substring(head.lastIndexOf(' ') + 1);
		int dot = qualified.lastIndexOf('.');
		Class<?> type = loadClass(qualified.substring(0, dot));
		String name = qualified.substring(dot + 1);
		String params = signature.substring(open + 1, signature.lastIndexOf(')')).trim();
		List<Class<?>> types = new ArrayList<Class<?>>();
		if (params.length() > 0) {
			for (String p : params.split(",")) {
				types.add(loadClass(p.trim()));
			}
		}
		Class<?>[] pts = types.toArray(new Class<?>[types.size()]);
		for (Class<?> c = type; c != null && m == null; c = c.getSuperclass()) {
			try {
				m = c.getDeclaredMethod(name, pts);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		if (m == null) throw new IllegalArgumentException("方法不存在 : " + signature);
		if (cache) CACHE.put(signature, m);
		return m;
	}

	/**
	 * Loads a type written in source form: primitives, arrays "X[]" and nested classes with '.'.
	 */
	private static Class<?> loadClass(String name) {
		int dims = 0;
		while (name.endsWith("[]")) {
			name = name.substring(0, name.length() - 2).trim();
			dims++;
		}
		Class<?> c = primitive(name);
		if (c == null) {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) loader = ReflectUtil.class.getClassLoader();
			// Tries the name as written, then turns the last dots into '$' one by one:
			// a.T.In, a.T$In, a$T$In.
			String candidate = name;
			while (c == null) {
				try {
					c = Class.forName(candidate, false, loader);
				} catch (ClassNotFoundException e) {
					int i = candidate.lastIndexOf('.');
					if (i < 0) throw new IllegalArgumentException("类型不存在 : " + name);
					candidate = candidate.substring(0, i) + "$" + candidate.substring(i + 1);
				}
			}
		}
		for (int i = 0; i < dims; i++) {
			c = Array.newInstance(c, 0).getClass();
		}
		return c;
	}

	private static Class<?> primitive(String name) {
		switch (name) {
			case "int": return int.class;
			case "long": return long.class;
			case "short": return short.class;
			case "byte": return byte.class;
			case "char": return char.class;
			case "boolean": return boolean.class;
			case "float": return float.class;
			case "double": return double.class;
			case "void": return void.class;
			default: return null;
		}
	}
}
