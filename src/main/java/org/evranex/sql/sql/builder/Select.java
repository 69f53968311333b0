/*
 * Builds a select from a list of column expressions, each with an optional alias at the same
 * index, plus an optional table and a Where. Rendering embeds the columns first and the where
 * clause last, so parameters are gathered in the order their placeholders appear.
 */
package org.evranex.sql.sql.builder;

import java.util.ArrayList;
import java.util.List;

import org.evranex.sql.dialect.SQLDialect;

/**
 * A query: "select c1,c2 from T where ...". Each select(...) adds one column (all columns, "*",
 * when none was added); the parameters of column expressions come before those of the where
 * clause. Without a table there is no from clause.
 */
public class Select extends QueryableSubSQL
{
    private String table = null;
    /**
     * columns and aliases are parallel lists; only select(SQL, String) adds to them, and it always
     * adds to both, which keeps their indexes equal.
     */
    private List<SQL> columns = new ArrayList<SQL>();
    /**
     * The alias of each column, null when it has none.
     */
    private List<String> aliases = new ArrayList<String>();
    private Where where = new Where();

    public Select()
    {
    }

    public Select(String table)
    {
	this.table = table;
    }

    public Select select(String column)
    {
	return select(new SE(column), null);
    }

    /**
     * Adds an expression column, rendered as "expr alias".
     */
    public Select select(SQL expr, String alias)
    {
	columns.add(expr);
	aliases.add(alias);
	return this;
    }

    public Select from(String table)
    {
	this.table = table;
	return this;
    }

    /**
     * The same Where on every call.
     */
    public Where where()
    {
	return where;
    }

    @Override
    protected String render(SQLDialect dialect, List<Object> ps)
    {
	List<String> items = new ArrayList<String>();
	for (int i = 0; i < columns.size(); i++)
	{
	    String alias = aliases.get(i);
	    items.add(embed(columns.get(i), dialect, ps) + (alias == null ? "" : " " + alias));
	}
	// Example: select("id") and select(new SE("count(?)", 1), "n") on table t give "select
	// id,count(?) n from t" with parameter 1.
	String sql = "select " + (items.isEmpty() ? "*" : String.join(",", items));
	if (table != null) sql += " from " + table;
	// The where clause is left out when all of its conditions are empty.
	if (!where.isEmpty()) sql += " " + embed(where, dialect, ps);
	return sql;
    }

    /**
     * True when neither a table nor a column was given.
     */
    @Override
    public boolean isEmpty()
    {
	// A Select with only a where condition still counts as empty.
	return table == null && columns.isEmpty();
    }
}
