/*
 * Shared helpers for the builders. The core is scan, a single pass over SQL text that copies
 * quoted strings and comments untouched and hands each placeholder to a callback. toListSQL and
 * toNameSQL are two callbacks over scan: one produces "?" with an ordered value list, the other
 * ":name" with a map. The other helpers bind values, test emptiness, quote names and add key
 * conditions to a Where.
 */
package org.evranex.sql.sql.builder;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.evranex.sql.data.Rcd;
import org.evranex.sql.dialect.SQLDialect;
import org.evranex.sql.entity.Entity;
import org.evranex.sql.entity.JPAReader;
import org.evranex.sql.meta.DBColumnMeta;
import org.evranex.sql.meta.DBTableMeta;

/**
 * Helpers of the builders: parameter values for JDBC, the one converter between the "?" and the
 * ":name" forms of a statement, empty-value tests, name quoting and primary-key conditions.
 */
public class Utils
{

    /**
     * Converts a value JDBC cannot bind into one it can: a plain java.util.Date becomes a
     * java.sql.Timestamp; everything else is returned unchanged.
     */
    public static Object parseParmeterValue(Object value)
    {
	// java.sql.Date, Time and Timestamp extend java.util.Date, so they are excluded to keep their
	// own JDBC types; only a plain Date is converted, keeping its milliseconds.
	if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)
		&& !(value instanceof java.sql.Timestamp))
	{
	    return new java.sql.Timestamp(((java.util.Date) value).getTime());
	}
	return value;
    }

    /**
     * Called for each placeholder found: name is the ":name" without the colon, or null for "?".
     * Returns the text written in its place.
     */
    private interface Placeholder
    {
	String replace(String name);
    }

    /**
     * Walks the text once, skipping text in single, double or back quotes and comments ("--" to the
     * end of the line, and block comments). Each "?" and, when names is true, each ":name" is
     * replaced through p.
     */
    private static String scan(String sql, boolean names, Placeholder p)
    {
	// Sized a little over the input, since replacements such as ":p10" for "?" can lengthen the
	// text.
	StringBuilder sb = new StringBuilder(sql.length() + 16);
	int n = sql.length();
	for (int i = 0; i < n; i++)
	{
	    char c = sql.charAt(i);
	    if (c == '\'' || c == '"' || c == '`')
	    {
		// "it''s" closes and reopens the quote, which keeps the scan right.
		int j = sql.indexOf(c, i + 1);
		// An unclosed quote runs to the end of the text, so nothing after it is scanned for
		// placeholders.
		if (j == -1) j = n - 1;
		sb.append(sql, i, j + 1);
		i = j;
	    }
	    else if ((c == '-' || c == '/') && sql.startsWith(c == '-' ? "--" : "/*", i))
	    {
		int j = c == '-' ? sql.indexOf('\n', i) : sql.indexOf("*/", i + 2) + 1;
		if (j <= 0) j = n - 1;
		sb.append(sql, i, j + 1);
		i = j;
	    }
	    else if (c == '?')
	    {
		sb.append(p.replace(null));
	    }
	    else if (c == ':' && names && i + 1 < n && Character.isJavaIdentifierStart(sql.charAt(i + 1)))
	    {
		// Example: in "id = :id2 and" the name read is "id2", and i moves to its last character so
		// the loop's i++ resumes at the space; a ":" not followed by an identifier start stays
		// text.
		int j = i + 1;
		while (j < n && Character.isJavaIdentifierPart(sql.charAt(j)))
		    j++;
		sb.append(p.replace(sql.substring(i + 1, j)));
		i = j - 1;
	    }
	    else
	    {
		sb.append(c);
	    }
	}
	return sb.toString();
    }

    /**
     * The "?" form: each ":name" (only when names is not null) becomes "?" with the value of that
     * name, and each "?" takes the next value of ps. Values are added to out in placeholder order.
     */
    public static String toListSQL(String sql, final Map<String, Object> names, final Object[] ps, final List<Object> out)
    {
	// A one-element array lets the lambda advance a counter shared across calls.
	final int[] k = { 0 };
	return scan(sql, names != null, name -> {
	    // A name missing from the map binds null, as does a "?" beyond the supplied values.
	    out.add(name != null ? names.get(name) : (k[0] < ps.length ? ps[k[0]++] : null));
	    return "?";
	});
    }

    /**
     * The ":name" form: ":name" placeholders stay, and the i-th "?" becomes ":p<i>" with the i-th
     * value of ps. out receives the names (when not null) and the generated ones.
     */
    public static String toNameSQL(String sql, Map<String, Object> names, final Object[] ps, final Map<String, Object> out)
    {
	// Named values are copied in first, then each generated key is added as its "?" is reached.
	if (names != null) out.putAll(names);
	final int[] k = { 0 };
	return scan(sql, names != null, name -> {
	    if (name != null) return ":" + name;
	    // Example: "a = ? and b = ?" with values {1, 2} gives "a = :p0 and b = :p1" with p0=1 and
	    // p1=2.
	    String key = "p" + k[0];
	    out.put(key, k[0] < ps.length ? ps[k[0]] : null);
	    k[0]++;
	    return ":" + key;
	});
    }

    /**
     * Null, an empty string, an empty collection or map, and an empty array are empty.
     */
    public static boolean isEmptyValue(Object value)
    {
	if (value == null) return true;
	if (value instanceof CharSequence) return ((CharSequence) value).length() == 0;
	if (value instanceof Collection) return ((Collection<?>) value).isEmpty();
	if (value instanceof Map) return ((Map<?, ?>) value).isEmpty();
	// Reflection measures any array, so arrays of primitives are covered as well.
	if (value.getClass().isArray()) return java.lang.reflect.Array.getLength(value) == 0;
	return false;
    }

    /**
     * Wraps each dot-separated part of the name in the quote characters of the dialect.
     */
    public static String quote(String name, SQLDialect dialect)
    {
	String open = "\"";
	String close = "\"";
	// Any other dialect, including null, uses double quotes.
	if (dialect == SQLDialect.MySQL)
	{
	    open = "`";
	    close = "`";
	}
	else if (dialect == SQLDialect.SQLServer)
	{
	    open = "[";
	    close = "]";
	}
	StringBuilder sb = new StringBuilder();
	// Example: "s.t" gives "\"s\".\"t\"" by default, or "[s].[t]" for SQLDialect.SQLServer; the
	// name is split at every dot.
	for (String part : name.split("\\."))
	{
	    if (sb.length() > 0) sb.append(".");
	    sb.append(open).append(part).append(close);
	}
	return sb.toString();
    }

    /**
     * Adds "id = ?" for each id column of the entity, with its original value, or its current
     * value when the original is null.
     */
    static void andPKs(Where where, Entity entity)
    {
	// Id columns are added in the order JPAReader returns them, each as its own "and" condition
	// with its own parameter.
	for (String id : JPAReader.get(entity).getIdColumnNames())
	{
	    Object value = entity.getOriginalValue(id);
	    if (value == null) value = entity.getValue(id);
	    where.and(id + " = ?", value);
	}
    }

    /**
     * Adds "pk = ?" for each primary-key column of the table, with the record's original value, or
     * its current value when the original is null.
     */
    static void andPKs(Where where, Rcd r, DBTableMeta tm)
    {
	for (DBColumnMeta pk : tm.getPKColumns())
	{
	    Object value = r.getOriginalValue(pk.getColumn());
	    if (value == null) value = r.getValue(pk.getColumn());
	    where.and(pk.getColumn() + " = ?", value);
	}
    }

    /**
     * A SET or VALUES item: "?" with the value added to ps, or the expression of an SQL value.
     */
    static String value(Object value, SQLDialect dialect, List<Object> ps)
    {
	// An SQL value is embedded in place with its own parameters, so an expression such as "b + ?"
	// is written into the statement instead of being bound.
	if (value instanceof SQL) return SubSQL.embed((SQL) value, dialect, ps);
	// A null value is still bound, giving "?" with null.
	ps.add(value);
	return "?";
    }

    /**
     * True when the record has the column, whatever the case of its name.
     */
    static boolean hasField(Rcd r, String column)
    {
	for (String field : r.getFields())
	{
	    if (field.equalsIgnoreCase(column)) return true;
	}
	return false;
    }
}
