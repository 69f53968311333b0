/*
 * Builds a delete for one table, with a Where that the caller fills or, in the factory methods,
 * Utils.andPKs fills from the key values of an entity or record. Rendering writes the table name
 * as given and embeds the where clause, so its parameters come out in text order. The statement
 * reports empty while it has no non-empty condition.
 */
package org.evranex.sql.sql.builder;

import java.util.List;

import org.evranex.sql.dao.DAO;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.dialect.SQLDialect;
import org.evranex.sql.entity.Entity;
import org.evranex.sql.entity.JPAReader;

/**
 * A delete: "delete from T where ...". It is empty while it has no where condition.
 */
public class Delete extends ExecutableSubSQL
{
    private String table = null;
    private Where where = new Where();

    public Delete()
    {
    }

    public Delete(String table)
    {
	this.table = table;
    }

    /**
     * Deletes the entity's row: its id columns equal their original values (the current ones where
     * an original is null).
     */
    public static Delete fromEntity(Entity entity)
    {
	Delete delete = new Delete(JPAReader.get(entity).getTableName());
	// andPKs writes to the private where field directly, which works because the builder and the
	// helper share a package.
	Utils.andPKs(delete.where, entity);
	return delete;
    }

    /**
     * Deletes the record's row: the table's primary-key columns equal the record's original values
     * (the current ones where an original is null).
     */
    public static Delete fromRecord(Rcd r, String table, DAO dao)
    {
	Delete delete = new Delete(table);
	Utils.andPKs(delete.where, r, dao.getTableMeta(table));
	return delete;
    }

    public Delete from(String table)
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

    /**
     * True when there is no where condition.
     */
    @Override
    public boolean isEmpty()
    {
	return where.isEmpty();
    }

    @Override
    protected String render(SQLDialect dialect, List<Object> ps)
    {
	// The table must be set by the constructor or by from before rendering; otherwise it is
	// printed as "null".
	String sql = "delete from " + table;
	// A Where whose conditions are all empty is left out, giving plain "delete from T".
	if (!where.isEmpty()) sql += " " + embed(where, dialect, ps);
	return sql;
    }
}
