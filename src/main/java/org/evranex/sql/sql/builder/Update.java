/*
 * Builds an update from the ordered column map of SetterSQL and its own Where, rendered as the SET
 * list and then the where clause, so parameters follow the text. The factories choose which
 * columns to set from a SaveMode and fill the where clause through Utils.andPKs from the key's
 * original values, so a key changed in memory still finds its stored row. Entities never set their
 * id columns; records set a key column only when its value differs from a non-null original.
 */
package org.evranex.sql.sql.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.evranex.sql.dao.DAO;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.data.SaveMode;
import org.evranex.sql.dialect.SQLDialect;
import org.evranex.sql.entity.Entity;
import org.evranex.sql.entity.JPAReader;
import org.evranex.sql.meta.DBColumnMeta;
import org.evranex.sql.meta.DBTableMeta;

/**
 * An update: "update T set c1 = ?, c2 = ? where ...", the SET parameters before the WHERE ones.
 * The table name is printed as given, directly followed by the SET clause. A value that is an SQL
 * is written as its expression instead of "?".
 */
public class Update extends SetterSQL<Update>
{
    private Where where = new Where();

    public Update(String table)
    {
	this.table = table;
    }

    /**
     * Sets the non-id columns of the entity chosen by the save mode: ALL_FIELDS all of them,
     * NOT_NULL_FIELDS those with a value, DIRTY_FIELDS those changed. The where clause matches the
     * original id values (the current ones where an original is null), so a changed key updates its
     * old row.
     */
    public static Update fromEntity(Entity entity, SaveMode saveMode)
    {
	JPAReader reader = JPAReader.get(entity);
	Update update = new Update(reader.getTableName());
	for (String column : reader.getColumnNames())
	{
	    // Id columns are left to the where clause, so an update built from an entity never changes
	    // its key.
	    if (reader.isIdColumn(column)) continue;
	    Object value = entity.getValue(column);
	    if (saveMode == SaveMode.NOT_NULL_FIELDS && value == null) continue;
	    // Dirty field names are compared ignoring case through isDirty.
	    if (saveMode == SaveMode.DIRTY_FIELDS && !isDirty(entity.getDirtyFields(), column)) continue;
	    update.set(column, value);
	}
	Utils.andPKs(update.where, entity);
	return update;
    }

    /**
     * As fromEntity, for the columns of the table that the record has (names compared ignoring
     * case); the primary key comes from the table's metadata. A key column whose value changed is
     * set too: a record's original values are renewed when it is saved, so it then follows the
     * moved row.
     */
    public static Update fromRecord(Rcd r, SaveMode saveMode, String table, DAO dao)
    {
	DBTableMeta tm = dao.getTableMeta(table);
	Update update = new Update(table);
	for (DBColumnMeta cm : tm.getColumns())
	{
	    String column = cm.getColumn();
	    if (!Utils.hasField(r, column)) continue;
	    Object value = r.getValue(column);
	    if (tm.isPK(column))
	    {
		Object original = r.getOriginalValue(column);
		// Example: original id 5 and current id 7 set "id = ?" to 7 while the where clause keeps
		// "id = ?" with 5. With no original, or an unchanged value, the key is not set, and the
		// save mode is never applied to key columns.
		if (original == null || original.equals(value)) continue;
	    }
	    else if (saveMode == SaveMode.NOT_NULL_FIELDS && value == null
		    || saveMode == SaveMode.DIRTY_FIELDS && !r.isDirtyField(column)) continue;
	    update.set(column, value);
	}
	// The where clause uses original key values, so it matches the old row even when the SET list
	// moves the key.
	Utils.andPKs(update.where, r, tm);
	return update;
    }

    private static boolean isDirty(List<String> dirtyFields, String column)
    {
	for (String field : dirtyFields)
	{
	    if (field.equalsIgnoreCase(column)) return true;
	}
	return false;
    }

    /**
     * Replaces the target table.
     */
    public Update update(String table)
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
	for (Map.Entry<String, Object> kv : values.entrySet())
	{
	    // Example: values {a=1, b=SE("b + ?", 2)} render "a = ?, b = b + ?" with parameters 1 and
	    // 2, ahead of any where values.
	    items.add((quote ? Utils.quote(kv.getKey(), dialect) : kv.getKey()) + " = " + Utils.value(kv.getValue(), dialect, ps));
	}
	// isEmpty stays true while no column is set.
	String sql = "update " + (quote ? Utils.quote(table, dialect) : table) + " set " + String.join(", ", items);
	// The where clause is embedded after the SET list so that its parameters follow the SET
	// parameters.
	if (!where.isEmpty()) sql += " " + embed(where, dialect, ps);
	return sql;
    }
}
