/*
 * Every text and parameter accessor here renders afresh into a new list, so nothing is cached and
 * each call reflects the builder's current state. getListParameters renders only to collect values
 * and getSQL renders only to get text, so render must produce matching text and values on every
 * call. The named forms rebuild the "?" form and then convert it.
 */
package org.evranex.sql.sql.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.evranex.sql.GlobalSettings;
import org.evranex.sql.dialect.SQLDialect;

/**
 * Base of the SQL builders: keeps the dialect and derives every form of the SQL from one
 * rendering, the "?" text with its ordered values (render). The ":name" form is converted from it
 * by Utils. Subclasses override render, or else both getSQL(SQLDialect) and getListParameters(),
 * as SelectFields does.
 */
public abstract class SubSQL implements SQL
{
    /**
     * Null means no dialect was chosen; getSQLDialect then falls back to the global default on
     * each call.
     */
    private SQLDialect dialect = null;

    @Override
    public SQL setSQLDialect(SQLDialect dialect)
    {
	this.dialect = dialect;
	return this;
    }

    /**
     * The dialect set on this object, or GlobalSettings.DEFAULT_SQL_DIALECT when none was set.
     */
    public SQLDialect getSQLDialect()
    {
	return dialect == null ? GlobalSettings.DEFAULT_SQL_DIALECT : dialect;
    }

    /**
     * Writes the "?" text for the dialect and adds its values to ps in placeholder order.
     */
    protected String render(SQLDialect dialect, List<Object> ps)
    {
	// This default is usable only when a subclass overrides both getListParameters and
	// getSQL(SQLDialect); otherwise those call render and render calls them, without end.
	Object[] values = getListParameters();
	if (values != null) Collections.addAll(ps, values);
	return getSQL(dialect);
    }

    /**
     * Embeds another SQL: its "?" text is returned and its values are added to ps.
     */
    protected static String embed(SQL sql, SQLDialect dialect, List<Object> ps)
    {
	// Builders render straight into the caller's list, so their values keep their place among the
	// outer statement's values; any other SQL is asked for its text and its values separately.
	if (sql instanceof SubSQL) return ((SubSQL) sql).render(dialect, ps);
	Object[] values = sql.getListParameters();
	if (values != null) Collections.addAll(ps, values);
	return sql.getListParameterSQL();
    }

    @Override
    public String getSQL()
    {
	return getSQL(getSQLDialect());
    }

    @Override
    public String getSQL(SQLDialect dialect)
    {
	return render(dialect, new ArrayList<Object>());
    }

    @Override
    public String getListParameterSQL()
    {
	return getSQL();
    }

    /**
     * A new array on every call, so callers may change it.
     */
    @Override
    public Object[] getListParameters()
    {
	List<Object> ps = new ArrayList<Object>();
	// The rendered text is discarded; only the collected values are kept.
	render(getSQLDialect(), ps);
	return ps.toArray();
    }

    @Override
    public String getNameParameterSQL()
    {
	// Passing null names leaves any ":name" text alone and turns only the "?" marks into ":p0",
	// ":p1" and so on.
	return Utils.toNameSQL(getListParameterSQL(), null, getListParameters(), new LinkedHashMap<String, Object>());
    }

    @Override
    public Map<String, Object> getNameParameters()
    {
	Map<String, Object> map = new LinkedHashMap<String, Object>();
	Utils.toNameSQL(getListParameterSQL(), null, getListParameters(), map);
	return map;
    }

    /**
     * True when every parameter value is null or empty, and when there is no parameter.
     */
    @Override
    public boolean isAllParamsEmpty()
    {
	// Example: the values {null, ""} give true, while {null, 0} give false.
	for (Object value : getListParameters())
	{
	    if (!Utils.isEmptyValue(value)) return false;
	}
	return true;
    }

    @Override
    public String toString()
    {
	return getSQL();
    }
}
