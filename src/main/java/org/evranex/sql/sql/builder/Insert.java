/*
 * Builds an insert from the ordered column map kept by SetterSQL. The map is filled by set calls,
 * or by the factories from an entity mapping or from a record matched against table metadata.
 * Rendering walks the map once, writing each column name and either "?" with a parameter or an
 * embedded SQL expression, so parameter order follows column order. With quote enabled, the table
 * and every column pass through Utils.quote for the dialect being rendered.
 */
package org.evranex.sql.sql.builder;

import java.util.ArrayList;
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
public class Insert extends SetterSQL<Insert>
{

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
	    // When ignoreNulls is false, a null column still becomes "?" bound to null.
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
	// Columns come from the table metadata, not from the record, so record fields that are not
	// table columns are never inserted and names keep the metadata's case.
	for (DBColumnMeta cm : dao.getTableMeta(table).getColumns())
	{
	    // hasField compares names ignoring case, so a record field "NAME" matches the column
	    // "name".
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
	// Removes every key that matches ignoring case, e.g. both "Name" and "NAME" if both were set.
	values.keySet().removeIf(f -> f.equalsIgnoreCase(field));
	return this;
    }

    @Override
    protected String render(SQLDialect dialect, List<Object> ps)
    {
	List<String> columns = new ArrayList<String>();
	List<String> marks = new ArrayList<String>();
	for (Map.Entry<String, Object> kv : values.entrySet())
	{
	    columns.add(quote ? Utils.quote(kv.getKey(), dialect) : kv.getKey());
	    // Utils.value either adds the value to ps and returns "?" or embeds an SQL value, so
	    // columns and marks stay aligned one to one.
	    marks.add(Utils.value(kv.getValue(), dialect, ps));
	}
	return "insert into " + (quote ? Utils.quote(table, dialect) : table) + "(" + String.join(",", columns) + ") values("
		+ String.join(",", marks) + ")";
    }
}
