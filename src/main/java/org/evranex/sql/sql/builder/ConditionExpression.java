/*
 * Collects conditions and renders them as one chain joined by "and". Each and(...) call appends an
 * SQL to a list, and nothing is rendered until render runs through SubSQL. Rendering walks the
 * list, skips empty entries, and appends each part's parameters to the shared list in the same
 * order as the text. A nested ConditionExpression is flattened into the chain rather than wrapped.
 * The start mode only chooses the prefix, and it is dropped when no condition renders.
 */
package org.evranex.sql.sql.builder;

import java.util.ArrayList;
import java.util.List;

import org.evranex.sql.dialect.SQLDialect;

/**
 * Conditions joined with " and ", in the order they were added, each with its own parameters. A
 * condition containing " or " is wrapped in parentheses; an embedded ConditionExpression adds its
 * conditions as they are. By default only the conditions are
 * rendered; startWithWhere() puts "where " before them and startWithSpace() a single space. With
 * no condition the text is empty.
 * 
 * @param <T>
 *            the subclass, returned by every method so that chains keep its type
 */
public abstract class ConditionExpression<T extends ConditionExpression<T>> extends SubSQL
{
    private static final int PLAIN = 0;
    private static final int WHERE = 1;
    private static final int SPACE = 2;

    /**
     * Holds PLAIN, WHERE or SPACE; whichever of startWithWhere or startWithSpace was called last
     * decides the prefix.
     */
    private int start = PLAIN;

    /**
     * Each condition is kept as an SQL and rendered when the text is read.
     */
    private List<SQL> conditions = new ArrayList<SQL>();

    @SuppressWarnings("unchecked")
    private T self()
    {
	return (T) this;
    }

    /**
     * Adds a condition with "?" placeholders and their values; blank text adds nothing.
     */
    public T and(String sql, Object... params)
    {
	return and(new SE(sql, params));
    }

    /**
     * Adds another SQL (an SE, an In, a CE ...) as one condition; an empty SQL adds nothing.
     */
    public T and(SQL sql)
    {
	// A null is ignored here, but an empty SQL is still stored and only skipped at render time, so
	// isEmpty has to look through the whole list.
	if (sql != null) conditions.add(sql);
	return self();
    }

    public T startWithWhere()
    {
	start = WHERE;
	return self();
    }

    public T startWithSpace()
    {
	start = SPACE;
	return self();
    }

    /**
     * The conditions joined with " and ", without the leading keyword or space.
     */
    protected String renderConditions(SQLDialect dialect, List<Object> ps)
    {
	StringBuilder sb = new StringBuilder();
	for (SQL sql : conditions)
	{
	    if (sql.isEmpty()) continue;
	    String text;
	    if (sql instanceof ConditionExpression)
	    {
		// Its own conditions are already wrapped where needed.
		text = ((ConditionExpression<?>) sql).renderConditions(dialect, ps);
	    }
	    else
	    {
		text = embed(sql, dialect, ps);
		// The test runs on lowercased text, so "a = 1 OR b = 2" is wrapped as well, e.g. "x = ?
		// and (a = 1 OR b = 2)".
		if (text.toLowerCase().contains(" or ")) text = "(" + text + ")";
	    }
	    // The separator goes only between rendered parts, so a skipped empty condition leaves no
	    // doubled " and ".
	    if (sb.length() > 0) sb.append(" and ");
	    sb.append(text);
	}
	return sb.toString();
    }

    @Override
    protected String render(SQLDialect dialect, List<Object> ps)
    {
	String text = renderConditions(dialect, ps);
	// Testing the rendered text means a prefix is never written alone, so "where " never appears
	// with nothing after it.
	if (text.length() == 0) return text;
	if (start == WHERE) return "where " + text;
	if (start == SPACE) return " " + text;
	return text;
    }

    /**
     * True when there is no condition, or when every condition is empty.
     */
    @Override
    public boolean isEmpty()
    {
	for (SQL sql : conditions)
	{
	    if (!sql.isEmpty()) return false;
	}
	return true;
    }
}
