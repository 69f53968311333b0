/*
 * Holds raw SQL text with positional values, named values or both, and converts it on demand
 * through Utils. render passes the text, the name map and the positional values to
 * Utils.toListSQL, which turns each ":name" into "?" and emits all values in text order. The named
 * form goes through Utils.toNameSQL, which keeps ":name" and renames each "?" to ":p0", ":p1" and
 * so on. The append methods change the text and value list in place, so one SE can grow step by
 * step.
 */
package org.evranex.sql.sql.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.evranex.sql.dao.DAO;
import org.evranex.sql.dialect.SQLDialect;

/**
 * An SQL expression: text with its parameters. new SE(sql, Object...) takes "?" placeholders with
 * ordered values; new SE(sql, Map) takes ":name" placeholders with a map; both render in both
 * forms (see Utils.toListSQL and Utils.toNameSQL). In a positional SE ":name" is plain text. Bound
 * to a DAO (setDAO) it can be executed or queried.
 */
public class SE extends QueryableSubSQL
{
    private String sql;
    /**
     * The ":name" values; null for a positional SE.
     */
    private Map<String, Object> names = null;
    /**
     * The values of the "?" placeholders, in order.
     */
    private List<Object> ps = new ArrayList<Object>();

    public SE(String sql, Object... params)
    {
	// A null text becomes "", which isEmpty then reports as empty.
	this.sql = sql == null ? "" : sql;
	// A null varargs array, as in new SE(sql, (Object[]) null), adds no value.
	if (params != null) Collections.addAll(ps, params);
    }

    public SE(String sql, Map<String, Object> params)
    {
	this(sql, params, new Object[0]);
    }

    /**
     * Text with ":name" placeholders taken from the map and "?" placeholders taken from params in
     * order.
     */
    public SE(String sql, Map<String, Object> params, Object... listParams)
    {
	this(sql, listParams);
	// The map is copied into a new LinkedHashMap; any non-null map, even an empty one, turns on
	// ":name" scanning.
	names = params == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(params);
    }

    public static SE get(String sql, Map<String, Object> params)
    {
	return new SE(sql, params);
    }

    public static SE get(String sql, Object... params)
    {
	return new SE(sql, params);
    }

    /**
     * Appends the text after a single space when neither side has one.
     */
    public SE append(String sql)
    {
	if (sql == null || sql.length() == 0) return this;
	// Example: "select *" followed by "from t" gives "select * from t", while "a " followed by "b"
	// stays "a b" with no extra space.
	if (this.sql.length() > 0 && !Character.isWhitespace(this.sql.charAt(this.sql.length() - 1))
		&& !Character.isWhitespace(sql.charAt(0)))
	{
	    this.sql += " ";
	}
	this.sql += sql;
	return this;
    }

    /**
     * Appends text with "?" placeholders and their values.
     */
    public SE append(String sql, Object... params)
    {
	append(sql);
	// Values go after the earlier ones, so the order of "?" in the combined text has to match.
	if (params != null) Collections.addAll(ps, params);
	return this;
    }

    /**
     * Appends the "?" text of another SQL with its values.
     */
    public SE append(SQL sql)
    {
	List<Object> values = new ArrayList<Object>();
	// The other SQL is rendered in this SE's dialect and flattened to "?" text, so any ":name"
	// placeholders in it become "?" with their values here.
	String text = embed(sql, getSQLDialect(), values);
	return append(text, values.toArray());
    }

    @Override
    protected String render(SQLDialect dialect, List<Object> ps)
    {
	// Each ":name" takes its value from the map and each "?" takes the next positional value; a
	// "?" beyond the supplied values binds null.
	return Utils.toListSQL(sql, names, this.ps.toArray(), ps);
    }

    @Override
    public String getNameParameterSQL()
    {
	// The map filled during the conversion is discarded; only the text is returned.
	return Utils.toNameSQL(sql, names, ps.toArray(), new LinkedHashMap<String, Object>());
    }

    /**
     * The map of a named SE plus a generated name for each "?"; a new map on every call.
     */
    @Override
    public Map<String, Object> getNameParameters()
    {
	Map<String, Object> map = new LinkedHashMap<String, Object>();
	Utils.toNameSQL(sql, names, ps.toArray(), map);
	return map;
    }

    /**
     * True when the text is blank.
     */
    @Override
    public boolean isEmpty()
    {
	// Whitespace-only text counts as empty.
	return sql.trim().length() == 0;
    }
}
