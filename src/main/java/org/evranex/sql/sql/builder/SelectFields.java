/*
 * Builds a comma-separated select list from a table's column metadata, fetched through a DAO. Each
 * column can be prefixed with atlas and followed by an alias. Exclusion rules (exact names,
 * substrings, prefixes, suffixes, and the columns of other tables) build up through chained calls
 * before getSQL assembles the list. The fragment binds no parameters.
 */
package org.evranex.sql.sql.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

import org.evranex.commons.lang.ArrayUtil;
import org.evranex.sql.dao.DAO;
import org.evranex.sql.dialect.SQLDialect;
import org.evranex.sql.meta.DBColumnMeta;
import org.evranex.sql.meta.DBTableMeta;

public class SelectFields extends SubSQL implements SQL
{
    private DBTableMeta meta = null;
    private DAO dao = null;
    private String atlas = null;

    public SelectFields(DAO dao, String table)
    {

	this.dao = dao;
	// Table metadata is fetched once in the constructor, so dao must not be null.
	this.meta = dao.getTableMeta(table);
    }

    public SelectFields(DAO dao, String table, String atlas)
    {
	this.dao = dao;
	this.meta = dao.getTableMeta(table);
	this.atlas = atlas;
    }

    /**
     * If the column has an alias, the alias is tested instead of the column name. After
     * alias("USER_NAME","un"), excludes("un") drops the column but excludes("user_name") does not.
     */
    protected boolean isExcludeField(String f)
    {
	f = f.toLowerCase();
	String alias = this.alias.get(f);
	if (alias != null) f = alias;

	if (excludes.contains(f)) return true;
	for (String part : excludesLike)
	{
	    if (f.indexOf(part) != -1) return true;
	}

	for (String prefix : this.excludesStartWith)
	{
	    if (f.startsWith(prefix)) return true;
	}

	for (String suffix : this.excludesEndsWith)
	{
	    if (f.endsWith(suffix)) return true;
	}

	return false;
    }

    @Override
    public String getSQL(SQLDialect dialect)
    {
	// The output follows the column order given by the metadata.
	List<DBColumnMeta> columns = this.meta.getColumns();
	String sql = "";
	String t = "";
	if (!StringUtil.isBlank(atlas)) t = atlas + ".";
	String alias = null;
	for (DBColumnMeta dbColumnMeta : columns)
	{
	    if (this.isExcludeField(dbColumnMeta.getColumn())) continue;
	    alias = this.alias.get(dbColumnMeta.getColumn().toLowerCase());
	    // With atlas "t" and column NAME aliased to "n", this appends "t.NAME n,"; the alias is
	    // looked up by the lowercased column name.
	    sql += t + dbColumnMeta.getColumn() + (alias == null ? "" : " " + alias) + ",";
	}
	// Strips the trailing comma; when every column is excluded, the result is an empty string.
	if (sql.length() > 1) sql = sql.substring(0, sql.length() - 1);
	return sql;
    }

    @Override
    public String getListParameterSQL()
    {
	return getSQL();
    }

    @Override
    public Object[] getListParameters()
    {
	// No bind parameters exist, and null is returned rather than an empty array.
	return null;
    }

    @Override
    public String getNameParameterSQL()
    {
	return getSQL();
    }

    @Override
    public Map<String, Object> getNameParameters()
    {
	return null;
    }

    @Override
    public boolean isEmpty()
    {
	// Always reports the fragment as non-empty, whatever exclusions apply.
	return false;
    }

    @Override
    public boolean isAllParamsEmpty()
    {
	return true;
    }

    @Override
    public String toString()
    {
	return this.getSQL();
    }

    /**
     * Every exclusion list stores lowercased entries, so matching ignores the case of column
     * names.
     */
    private ArrayList<String> excludes = new ArrayList<>();

    public SelectFields excludes(String... f)
    {
	f = ArrayUtil.toLowerCase(f);
	ArrayUtil.addToList(excludes, new String[][] { f });
	return this;
    }

    private ArrayList<String> excludesLike = new ArrayList<>();

    public SelectFields excludeLike(String... f)
    {
	f = ArrayUtil.toLowerCase(f);
	ArrayUtil.addToList(excludesLike, new String[][] { f });
	return this;
    }

    private ArrayList<String> excludesStartWith = new ArrayList<>();

    public SelectFields excludeStartsWith(String... f)
    {
	f = ArrayUtil.toLowerCase(f);
	ArrayUtil.addToList(excludesStartWith, new String[][] { f });
	return this;
    }

    private ArrayList<String> excludesEndsWith = new ArrayList<>();

    public SelectFields excludeEndsWith(String... f)
    {
	f = ArrayUtil.toLowerCase(f);
	ArrayUtil.addToList(excludesEndsWith, new String[][] { f });
	return this;
    }

    /**
     * Adds every column name of each listed table to the exact-name excludes, so a column with an
     * alias in this list escapes this rule.
     */
    public SelectFields excludeTableFileds(String... table)
    {
	for (String name : table)
	{
	    DBTableMeta tm = dao.getTableMeta(name);
	    for (DBColumnMeta cm : tm.getColumns())
	    {
		excludes.add(cm.getColumn().toLowerCase());
	    }
	}
	return this;
    }

    private HashMap<String, String> alias = new HashMap<>();

    public SelectFields alias(String field, String alias)
    {
	// The key is lowercased to make lookup case-insensitive; the alias text is kept as given.
	this.alias.put(field.toLowerCase(), alias);
	return this;
    }

}
