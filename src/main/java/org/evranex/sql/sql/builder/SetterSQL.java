/*
 * Shared state of Insert and Update: the table, an insertion-ordered map from column to value, and
 * a quote flag that the subclasses read when rendering. Plain values and SQL expressions live in
 * the same map and are told apart at render time by Utils.value. The If variants skip empty input,
 * so callers can set optional columns without checking them first. Setting a column again keeps
 * its first position but takes the new value.
 */
package org.evranex.sql.sql.builder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of Insert and Update: the target table and the column values, in the order they were set.
 * A value that is an SQL is written as its expression instead of "?".
 *
 * @param <T> the builder, returned by every setter so calls can be chained
 */
public abstract class SetterSQL<T extends SetterSQL<T>> extends ExecutableSubSQL implements Setter<T>
{
    protected String table = null;
    /**
     * Keys are column names exactly as given, so "Name" and "name" are two separate entries.
     */
    protected Map<String, Object> values = new LinkedHashMap<String, Object>();
    protected boolean quote = false;

    @SuppressWarnings("unchecked")
    private T self()
    {
	return (T) this;
    }

    /**
     * True when at least one column is set.
     */
    public boolean hasValue()
    {
	return !values.isEmpty();
    }

    /**
     * True when no column is set.
     */
    @Override
    public boolean isEmpty()
    {
	return values.isEmpty();
    }

    @Override
    public T set(String field, Object value)
    {
	values.put(field, value);
	return self();
    }

    /**
     * Sets alternating field and value arguments: f1, v1, f2, v2 ...
     */
    @Override
    public T sets(Object... values)
    {
	// Arguments are read in pairs, and a trailing field with no value is ignored: sets("a", 1,
	// "b") sets only a. A field name that is not a String throws ClassCastException.
	for (int i = 0; i + 1 < values.length; i += 2)
	    set((String) values[i], values[i + 1]);
	return self();
    }

    @Override
    public T setsIf(Object... values)
    {
	for (int i = 0; i + 1 < values.length; i += 2)
	    setIf((String) values[i], values[i + 1]);
	return self();
    }

    /**
     * Sets the value unless it is null or empty.
     */
    @Override
    public T setIf(String field, Object value)
    {
	// An empty string, collection, map or array is skipped as well as null, but values such as 0
	// or false are set.
	if (!Utils.isEmptyValue(value)) set(field, value);
	return self();
    }

    @Override
    public T set(String field, SQL sql)
    {
	values.put(field, sql);
	return self();
    }

    @Override
    public T setSE(String field, SE se)
    {
	return set(field, se);
    }

    /**
     * Sets the expression unless it is null or blank, or it has parameters and all of them are
     * empty.
     */
    @Override
    public T setSEIf(String field, SE se)
    {
	// Example: setSEIf("n", "coalesce(?, n)", (Object) null) is skipped because its only parameter
	// is empty, while setSEIf("n", "now()") is set because it has no parameters.
	if (se != null && !se.isEmpty() && (se.getListParameters().length == 0 || !se.isAllParamsEmpty())) setSE(field, se);
	return self();
    }

    @Override
    public T setSE(String field, String expr, Object... params)
    {
	return setSE(field, new SE(expr, params));
    }

    @Override
    public T setSEIf(String field, String expr, Object... params)
    {
	return setSEIf(field, new SE(expr, params));
    }

    /**
     * Wraps the table and column names in the quote characters of the dialect.
     */
    @Override
    public T quote(boolean enable)
    {
	quote = enable;
	return self();
    }

    @Override
    public T quote()
    {
	return quote(true);
    }
}
