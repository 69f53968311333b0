/*
 * Holds one table's metadata: name, comment, columns in table order and the primary-key columns.
 * The constructor and add methods are package-private, so the object is filled from within the
 * package, as DBMetaData does; callers then use the case-insensitive lookups and the primary-key
 * check.
 */
package org.evranex.sql.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据表的元数据：表名、注释、按表中顺序排列的字段以及主键字段。字段名的查找不区分大小写。
 */
public class DBTableMeta {

	private String table;
	private String comments;
	private List<DBColumnMeta> columns = new ArrayList<>();
	private List<DBColumnMeta> pkColumns = new ArrayList<>();

	DBTableMeta(String table, String comments) {
		this.table = table;
		this.comments = comments;
	}

	void addColumn(DBColumnMeta column) {
		columns.add(column);
	}

	void addPKColumn(DBColumnMeta column) {
		pkColumns.add(column);
	}

	/**
	 * 数据库中保存的表名
	 */
	public String getTable() {
		return table;
	}

	/**
	 * 表注释，可能为空
	 */
	public String getComments() {
		return comments;
	}

	/**
	 * 全部字段，按表中顺序
	 */
	public List<DBColumnMeta> getColumns() {
		return columns;
	}

	/**
	 * 主键字段，按主键中的顺序；没有主键时为空列表
	 */
	public List<DBColumnMeta> getPKColumns() {
		return pkColumns;
	}

	public int getPKColumnCount() {
		return pkColumns.size();
	}

	/**
	 * Case-insensitive lookup; null when the column is absent or the name is null.
	 */
	public DBColumnMeta getColumn(String column) {
		if (column == null) {
			return null;
		}
		for (DBColumnMeta cm : columns) {
			if (cm.getColumn().equalsIgnoreCase(column)) {
				return cm;
			}
		}
		return null;
	}

	public boolean isColumnExists(String column) {
		return getColumn(column) != null;
	}

	public boolean isPK(String column) {
		DBColumnMeta cm = getColumn(column);
		return cm != null && cm.isPK();
	}

	/**
	 * True when the fields are exactly the primary key columns (in any order, case-insensitive).
	 */
	public boolean checkPK(String[] fields) {
		// An empty field array also gives false, since no key column is then counted.
		if (fields == null || pkColumns.isEmpty()) {
			return false;
		}
		// Two checks: every key column must appear among the fields, and every field must be a key
		// column. With key (id, type), {"ID", "type"} passes; {"id"} fails the count, 1 of 2;
		// {"id", "type", "name"} fails because name is not a key.
		int n = 0;
		for (DBColumnMeta pk : pkColumns) {
			for (String f : fields) {
				if (pk.getColumn().equalsIgnoreCase(f)) {
					n++;
					break;
				}
			}
		}
		if (n != pkColumns.size()) {
			return false;
		}
		for (String f : fields) {
			if (!isPK(f)) {
				return false;
			}
		}
		return true;
	}
}
