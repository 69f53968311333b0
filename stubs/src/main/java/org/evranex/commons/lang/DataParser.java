// This file replaces the maker's separate commons library (org.evranex.commons): only the members
// this project calls, with real behaviour.
package org.evranex.commons.lang;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;

/**
 * Converts JDBC and Java values to a target type. Null input, and input that cannot be converted,
 * give null; no method throws.
 */
public class DataParser {

	private static final BigDecimal INT_MIN = BigDecimal.valueOf(Integer.MIN_VALUE);
	private static final BigDecimal INT_MAX = BigDecimal.valueOf(Integer.MAX_VALUE);
	private static final BigDecimal LONG_MIN = BigDecimal.valueOf(Long.MIN_VALUE);
	private static final BigDecimal LONG_MAX = BigDecimal.valueOf(Long.MAX_VALUE);

	/**
	 * Numbers, Booleans (1/0) and numeric text as a BigDecimal; null otherwise.
	 */
	private static BigDecimal toBigDecimal(Object v) {
		if (v == null) return null;
		if (v instanceof BigDecimal) return (BigDecimal) v;
		if (v instanceof BigInteger) return new BigDecimal((BigInteger) v);
		if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) return null;
			return new BigDecimal(v.toString());
		}
		if (v instanceof Number) return BigDecimal.valueOf(((Number) v).longValue());
		if (v instanceof Boolean) return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
		String s = v.toString().trim();
		if (s.length() == 0) return null;
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Drops any fraction; null when the value is outside the int range.
	 */
	public static Integer parseInteger(Object v) {
		if (v instanceof Integer) return (Integer) v;
		BigDecimal d = toBigDecimal(v);
		if (d == null || d.compareTo(INT_MIN) < 0 || d.compareTo(INT_MAX) > 0) return null;
		return d.intValue();
	}

	/**
	 * Drops any fraction; null when the value is outside the long range.
	 */
	public static Long parseLong(Object v) {
		if (v instanceof Long) return (Long) v;
		BigDecimal d = toBigDecimal(v);
		if (d == null || d.compareTo(LONG_MIN) < 0 || d.compareTo(LONG_MAX) > 0) return null;
		return d.longValue();
	}

	public static Double parseDouble(Object v) {
		if (v instanceof Double) return (Double) v;
		if (v instanceof Number) return ((Number) v).doubleValue();
		BigDecimal d = toBigDecimal(v);
		return d == null ? null : d.doubleValue();
	}

	public static BigDecimal parseBigDecimal(Object v) {
		return toBigDecimal(v);
	}

	/**
	 * Drops any fraction.
	 */
	public static BigInteger parseBigInteger(Object v) {
		if (v instanceof BigInteger) return (BigInteger) v;
		BigDecimal d = toBigDecimal(v);
		return d == null ? null : d.toBigInteger();
	}

	/**
	 * The text of the value; a byte[] is read as UTF-8.
	 */
	public static String parseString(Object v) {
		if (v == null) return null;
		if (v instanceof byte[]) return new String((byte[]) v, StandardCharsets.UTF_8);
		return v.toString();
	}

	/**
	 * True for Boolean true, a non-zero number and the text "1", "true", "y", "yes"; false for
	 * Boolean false, zero and the text "0", "false", "n", "no", "" (text is trimmed and compared
	 * ignoring case). Anything else gives null.
	 */
	public static Boolean parseBoolean(Object v) {
		if (v == null) return null;
		if (v instanceof Boolean) return (Boolean) v;
		if (v instanceof Number) {
			BigDecimal d = toBigDecimal(v);
			return d == null ? null : d.signum() != 0;
		}
		String s = v.toString().trim().toLowerCase();
		if (s.equals("1") || s.equals("true") || s.equals("y") || s.equals("yes")) return true;
		if (s.equals("0") || s.equals("false") || s.equals("n") || s.equals("no") || s.length() == 0) return false;
		return null;
	}

	/**
	 * A java.util.Date (or subclass) is returned as is; other accepted input becomes a plain
	 * java.util.Date. See parseTimestamp for the accepted input.
	 */
	public static Date parseDate(Object v) {
		if (v instanceof Date) return (Date) v;
		Timestamp ts = parseTimestamp(v);
		return ts == null ? null : new Date(ts.getTime());
	}

	/**
	 * Accepts java.util.Date and its subclasses, LocalDate, LocalDateTime, LocalTime, a number of
	 * milliseconds since 1970, and the text "yyyy-MM-dd HH:mm:ss[.S...]", "yyyy-MM-dd" or
	 * "HH:mm:ss".
	 */
	public static Timestamp parseTimestamp(Object v) {
		if (v == null) return null;
		if (v instanceof Timestamp) return (Timestamp) v;
		if (v instanceof Date) return new Timestamp(((Date) v).getTime());
		if (v instanceof LocalDateTime) return Timestamp.valueOf((LocalDateTime) v);
		if (v instanceof LocalDate) return Timestamp.valueOf(((LocalDate) v).atStartOfDay());
		if (v instanceof LocalTime) return new Timestamp(Time.valueOf((LocalTime) v).getTime());
		if (v instanceof Number) return new Timestamp(((Number) v).longValue());
		String s = v.toString().trim();
		try {
			return Timestamp.valueOf(s);
		} catch (IllegalArgumentException e) {
			// not date and time, try the next form
		}
		try {
			return new Timestamp(java.sql.Date.valueOf(s).getTime());
		} catch (IllegalArgumentException e) {
			// not a date, try the next form
		}
		try {
			return new Timestamp(Time.valueOf(s).getTime());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Accepts the same input as parseTimestamp; a Time is returned as is.
	 */
	public static Time parseTime(Object v) {
		if (v instanceof Time) return (Time) v;
		if (v instanceof LocalTime) return Time.valueOf((LocalTime) v);
		Timestamp ts = parseTimestamp(v);
		return ts == null ? null : new Time(ts.getTime());
	}

	/**
	 * Converts v to type: String, Integer/int, Long/long, Double/double, BigDecimal, BigInteger,
	 * Boolean/boolean, java.util.Date, Timestamp, Time; a byte[] target returns v as is. A value
	 * already of the type is returned unchanged; other types give null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T parse(Class<T> type, Object v) {
		if (v == null) return null;
		if (type == null || type.isInstance(v)) return (T) v;
		Object r = null;
		if (type == String.class) r = parseString(v);
		else if (type == Integer.class || type == int.class) r = parseInteger(v);
		else if (type == Long.class || type == long.class) r = parseLong(v);
		else if (type == Double.class || type == double.class) r = parseDouble(v);
		else if (type == BigDecimal.class) r = parseBigDecimal(v);
		else if (type == BigInteger.class) r = parseBigInteger(v);
		else if (type == Boolean.class || type == boolean.class) r = parseBoolean(v);
		else if (type == Timestamp.class) r = parseTimestamp(v);
		else if (type == Time.class) r = parseTime(v);
		else if (type == Date.class) r = parseDate(v);
		else if (type == byte[].class) r = v;
		return (T) r;
	}
}
