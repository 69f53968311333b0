package org.evranex.sql.sql.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.evranex.sql.dao.DAO;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.dialect.SQLDialect;
import org.evranex.sql.entity.Entity;
import org.evranex.sql.entity.JPAReader;
import org.evranex.sql.meta.DBColumnMeta;

/**
 * An insert: "insert into T(c1,c2) values(?,?)", columns in the order they were set. The table
 * name is printed as given, directly followed by the column list. A value that is an SQL is written
 * as its expression instead of "?".
 */
public class Insert extends SubSQL implements Setter<Insert>
{
    private String table = null;
    private Map<String, Object> values = new LinkedHashMap<String, Object>();
    private boolean quote = false;
    private DAO dao = null;

    public Insert()
    {
    }

    public Insert(String table)
    {
	this.table = table;
    }

    /**
     * Takes the table and columns from the entity mapping and the values from the entity;
     * ignoreNulls leaves out the columns whose value is null.
     */
    public static Insert fromEntity(Entity entity, boolean ignoreNulls)
    {
	JPAReader reader = JPAReader.get(entity);
	Insert insert = new Insert(reader.getTableName());
	for (String column : reader.getColumnNames())
	{
	    Object value = entity.getValue(column);
	    if (ignoreNulls && value == null) continue;
	    insert.set(column, value);
	}
	return insert;
    }

    /**
     * Sets each column of the table that the record has (names compared ignoring case) to the
     * record's value; ignorNulls leaves out null values.
     */
    public static Insert fromRecord(Rcd r, String table, DAO dao, boolean ignorNulls)
    {
	Insert insert = new Insert(table);
	for (DBColumnMeta cm : dao.getTableMeta(table).getColumns())
	{
	    if (!Utils.hasField(r, cm.getColumn())) continue;
	    Object value = r.getValue(cm.getColumn());
	    if (ignorNulls && value == null) continue;
	    insert.set(cm.getColumn(), value);
	}
	return insert;
    }

    /**
     * Sets or replaces the target table.
     */
    public Insert into(String table)
    {
	this.table = table;
	return this;
    }

    /**
     * Drops a column that was set, whatever the case of its name.
     */
    public Insert removeField(String field)
    {
	values.keySet().removeIf(f -> f.equalsIgnoreCase(field));
	return this;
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
    public Insert set(String field, Object value)
    {
	values.put(field, value);
	return this;
    }

    /**
     * Sets alternating field and value arguments: f1, v1, f2, v2 ...
     */
    @Override
    public Insert sets(Object... values)
    {
	for (int i = 0; i + 1 < values.length; i += 2)
	    set((String) values[i], values[i + 1]);
	return this;
    }

    @Override
    public Insert setsIf(Object... values)
    {
	for (int i = 0; i + 1 < values.length; i += 2)
	    setIf((String) values[i], values[i + 1]);
	return this;
    }

    /**
     * Sets the value unless it is null or empty.
     */
    @Override
    public Insert setIf(String field, Object value)
    {
	if (!Utils.isEmptyValue(value)) set(field, value);
	return this;
    }

    @Override
    public Insert set(String field, SQL sql)
    {
	values.put(field, sql);
	return this;
    }

    @Override
    public Insert setSE(String field, SE se)
    {
	return set(field, (SQL) se);
    }

    /**
     * Sets the expression unless it is null or blank, or all of its parameters are empty.
     */
    @Override
    public Insert setSEIf(String field, SE se)
    {
	if (se != null && !se.isEmpty() && (se.getListParameters().length == 0 || !se.isAllParamsEmpty())) setSE(field, se);
	return this;
    }

    @Override
    public Insert setSE(String field, String expr, Object... params)
    {
	return setSE(field, new SE(expr, params));
    }

    @Override
    public Insert setSEIf(String field, String expr, Object... params)
    {
	return setSEIf(field, new SE(expr, params));
    }

    /**
     * Wraps the table and column names in the quote characters of the dialect.
     */
    @Override
    public Insert quote(boolean enable)
    {
	quote = enable;
	return this;
    }

    @Override
    public Insert quote()
    {
	return quote(true);
    }

    @Override
    protected String render(SQLDialect dialect, List<Object> ps)
    {
	List<String> columns = new ArrayList<String>();
	List<String> marks = new ArrayList<String>();
	for (Map.Entry<String, Object> kv : values.entrySet())
	{
	    columns.add(quote ? Utils.quote(kv.getKey(), dialect) : kv.getKey());
	    marks.add(Utils.value(kv.getValue(), dialect, ps));
	}
	return "insert into " + (quote ? Utils.quote(table, dialect) : table) + "(" + String.join(",", columns) + ") values("
		+ String.join(",", marks) + ")";
    }

    @Override
    public Integer execute()
    {
	return getDAO().execute(this);
    }

    @Override
    public DAO getDAO()
    {
	return dao;
    }

    @Override
    public Insert setDAO(DAO dao)
    {
	this.dao = dao;
	return this;
    }
}
