package org.evranex.sql.sql.builder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.evranex.sql.dao.DAO;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.data.RcdSet;
import org.evranex.sql.dialect.SQLDialect;

/**
 * A query: "select c1,c2 from T where ...". Each select(...) adds one column (all columns, "*",
 * when none was added); the parameters of column expressions come before those of the where
 * clause. Without a table there is no from clause.
 */
public class Select extends SubSQL implements QueryableSQL
{
    private String table = null;
    private List<SQL> columns = new ArrayList<SQL>();
    /**
     * The alias of each column, null when it has none.
     */
    private List<String> aliases = new ArrayList<String>();
    private Where where = new Where();
    private DAO dao = null;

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
	String sql = "select " + (items.isEmpty() ? "*" : String.join(",", items));
	if (table != null) sql += " from " + table;
	if (!where.isEmpty()) sql += " " + embed(where, dialect, ps);
	return sql;
    }

    /**
     * True when neither a table nor a column was given.
     */
    @Override
    public boolean isEmpty()
    {
	return table == null && columns.isEmpty();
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
    public Select setDAO(DAO dao)
    {
	this.dao = dao;
	return this;
    }

    @Override
    public RcdSet query()
    {
	return getDAO().query(this);
    }

    @Override
    public RcdSet queryPage(int pageIndex, int pageSize)
    {
	return getDAO().queryPage(this, pageSize, pageIndex);
    }

    @Override
    public Rcd record()
    {
	return getDAO().queryRecord(this);
    }

    @Override
    public Integer intValue()
    {
	return getDAO().queryInteger(this);
    }

    @Override
    public String stringValue()
    {
	return getDAO().queryString(this);
    }

    @Override
    public Long longValue()
    {
	return getDAO().queryLong(this);
    }

    @Override
    public Date dateValue()
    {
	return getDAO().queryDate(this);
    }

    @Override
    public BigDecimal bigDecimalValue()
    {
	return getDAO().queryBigDecimal(this);
    }
}
