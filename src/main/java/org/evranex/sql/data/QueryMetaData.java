/*
 * Holds the column metadata of an RcdSet as two parallel lists, column names and source tables,
 * where index i in one matches index i in the other. bind builds it from a table description and
 * install from a JDBC result; both install it on the set, and copy clones it for another set. The
 * statements are not stored here but read from the set on each call, so they reflect later
 * setPageInfos and setPagedSQL calls.
 */
package org.evranex.sql.data;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import org.evranex.sql.dao.DAO;
import org.evranex.sql.meta.DBColumnMeta;
import org.evranex.sql.meta.DBTableMeta;
import org.evranex.sql.sql.builder.SQL;

/**
 * Metadata of an RcdSet: the column names in order, the source table of each column (null when
 * unknown), the query time, and the statements of its set.
 */
public class QueryMetaData implements Serializable {

	private static final long serialVersionUID = 6202530848418069410L;

	/**
	 * columns and tables change only together, through addColumn and removeColumn, so they always
	 * have the same length.
	 */
	private ArrayList<String> columns = new ArrayList<String>();

	private ArrayList<String> tables = new ArrayList<String>();

	private long sqlTime = 0;

	/**
	 * The set this metadata is installed on; the statements are read from it.
	 */
	private RcdSet set;

	QueryMetaData(RcdSet set) {
		this.set = set;
	}

	/**
	 * Builds metadata from a table's columns, installs it on the set and points the set at the DAO.
	 * Afterwards the set's single table is tableMeta.getTable() and its columns are the table's.
	 */
	public static QueryMetaData bind(DBTableMeta tableMeta, RcdSet set, DAO dao) {
		QueryMetaData meta = new QueryMetaData(set);
		for (DBColumnMeta column : tableMeta.getColumns()) {
			// Every column gets the same table name.
			meta.addColumn(column.getColumn(), tableMeta.getTable());
		}
		set.setMetaData(meta);
		// Unlike install, bind also sets the connection identity and leaves sqlTime at 0.
		set.setDBConnectionIdentity(dao.getDBConnectionIdentity());
		return meta;
	}

	/**
	 * Builds metadata from a JDBC result (column labels, table names that are not blank) with the
	 * time since the set's time point, and installs it on the set.
	 */
	static QueryMetaData install(ResultSetMetaData md, RcdSet set) throws SQLException {
		QueryMetaData meta = new QueryMetaData(set);
		String table;
		for (int i = 1; i <= md.getColumnCount(); i++) {
			table = md.getTableName(i);
			// JDBC columns are 1-based. A null or blank table name is stored as null.
			meta.addColumn(md.getColumnLabel(i), table == null || table.trim().length() == 0 ? null : table);
		}
		// With no time point flagged, timePoint is still 0 and sqlTime stays 0.
		if (set.timePoint > 0) meta.sqlTime = System.currentTimeMillis() - set.timePoint;
		set.setMetaData(meta);
		return meta;
	}

	/**
	 * A copy with the same columns, tables and time, for another set.
	 */
	QueryMetaData copy(RcdSet target) {
		// The lists are new, so a later removeColumn on either copy leaves the other unchanged.
		QueryMetaData meta = new QueryMetaData(target);
		meta.columns.addAll(columns);
		meta.tables.addAll(tables);
		meta.sqlTime = sqlTime;
		return meta;
	}

	private void addColumn(String column, String table) {
		columns.add(column);
		tables.add(table);
	}

	/**
	 * Only the metadata changes; each record of the set needs the matching Rcd.removeColumn to
	 * stay aligned.
	 */
	void removeColumn(int index) {
		columns.remove(index);
		tables.remove(index);
	}

	int getColumnCount() {
		return columns.size();
	}

	String[] getColumns() {
		return columns.toArray(new String[columns.size()]);
	}

	/**
	 * The column index of name: the exact name first, then ignoring case; -1 when absent.
	 */
	public int name2index(String name) {
		// With columns [ID, Name], "Name" gives 1 by exact match and "id" gives 0 by the
		// case-insensitive scan. A null name gives -1 unless a column name is itself null.
		int i = columns.indexOf(name);
		if (i != -1 || name == null) return i;
		for (i = 0; i < columns.size(); i++) {
			if (name.equalsIgnoreCase(columns.get(i))) return i;
		}
		return -1;
	}

	/**
	 * The distinct, non-blank source tables of the columns, in column order.
	 */
	public String[] getDistinctTableNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (String t : tables) {
			// contains is case-sensitive, so T1 and t1 are both listed.
			if (t != null && !names.contains(t)) names.add(t);
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Milliseconds from the set's time point to the first result, 0 when unknown.
	 */
	public long getSqlTime() {
		return sqlTime;
	}

	/**
	 * The un-paged statement given to the set's setPageInfos, or null.
	 */
	public SQL getSQL() {
		return set.sql;
	}

	/**
	 * The paged statement given to the set's setPagedSQL, or null.
	 */
	public SQL getPagedSQL() {
		return set.pagedSQL;
	}
}
