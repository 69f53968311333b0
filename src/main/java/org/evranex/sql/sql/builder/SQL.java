/*
 * Common contract of every statement and fragment: the two placeholder forms, dialect selection
 * and emptiness tests, plus joinSQLs for building scripts.
 */
package org.evranex.sql.sql.builder;

import java.util.Map;

import org.evranex.sql.dialect.SQLDialect;

/**
 * A statement or a piece of one, readable in two forms: with "?" placeholders and an ordered
 * parameter array, or with ":name" placeholders and a parameter map.
 */
public interface SQL
{
    public SQL setSQLDialect(SQLDialect dialect);

    /**
     * The text in the dialect set on this object, or the default dialect when none was set.
     */
    public String getSQL();

    public String getSQL(SQLDialect dialect);

    public String getListParameterSQL();

    public Object[] getListParameters();

    public String getNameParameterSQL();

    public Map<String, Object> getNameParameters();

    public boolean isEmpty();

    public boolean isAllParamsEmpty();

    /**
     * Joins several statements into one script, one statement per line, each ended by ";".
     */
    public static String joinSQLs(String[] sqls)
    {
	StringBuilder sb = new StringBuilder();
	for (String sql : sqls)
	{
	    // Null or blank entries are skipped, so they leave no lone ";" lines.
	    if (sql == null || sql.trim().length() == 0) continue;
	    sql = sql.trim();
	    // Example: {"select 1", " drop t; "} gives "select 1;\ndrop t;\n"; each entry is trimmed
	    // and gets a ";" only where one is missing.
	    sb.append(sql).append(sql.endsWith(";") ? "" : ";").append("\n");
	}
	return sb.toString();
    }
}
