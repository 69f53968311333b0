/*
 * Only forwards its arguments to the SE constructors, so text, placeholders and rendering behave
 * exactly as in SE.
 */
package org.evranex.sql.sql.builder;

import java.util.Map;

/**
 * An SQL template, usually a statement read through SQLoader. The text is used as it is: the map
 * gives the values of its ":name" placeholders, and the params give the values of its "?"
 * placeholders in order, so SQLTpl(sql, map, params...) may carry both kinds. It renders and runs
 * like an SE.
 */
public class SQLTpl extends SE
{
    public SQLTpl(String sql, Map<String, Object> map, Object... params)
    {
	// Both kinds of placeholder are resolved in text order, so ":name" and "?" may be mixed in one
	// template.
	super(sql, map, params);
    }

    public SQLTpl(String sql, Object... params)
    {
	super(sql, params);
    }

    public SQLTpl(String sql, Map<String, Object> map)
    {
	super(sql, map);
    }
}
