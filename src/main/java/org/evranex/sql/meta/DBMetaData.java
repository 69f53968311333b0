/*
 * Reads table structure from JDBC DatabaseMetaData and caches it per connection identity.
 * getTableMetaData simplifies the table name and looks in the DAO's cache under the lower-case
 * name; on a miss, read borrows a connection through Spring's DataSourceUtils (joining a
 * transaction-bound connection if there is one), finds the table, collects its columns in ordinal
 * order via column and marks primary keys in key order. invalid drops a DAO's whole cache.
 */
package org.evranex.sql.meta;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;
import org.evranex.sql.dao.DAO;
import org.evranex.sql.exception.DBMetaException;

/**
 * 数据库元数据：按 DAO（连接标识）缓存从 JDBC DatabaseMetaData 读取的表结构，invalid 清除缓存。
 * <p>
 * MySQL/MariaDB pass the DAO schema as the catalog (and as the schema, for drivers set to the
 * schema term); the other databases pass it as the schema. Table names are matched without regard
 * to case.
 */
public class DBMetaData {

	/**
	 * connection identity -> (lower-case table name -> table metadata)
	 */
	private static final ConcurrentHashMap<String, ConcurrentHashMap<String, DBTableMeta>> CACHE = new ConcurrentHashMap<>();

	/**
	 * The DAO's connection identity, or a per-instance key when the identity is unknown (e.g. a
	 * SQLite data source has no user name).
	 */
	private static String key(DAO dao) {
		String id = dao.getDBConnectionIdentity();
		return id != null ? id : "@" + System.identityHashCode(dao);
	}

	private static ConcurrentHashMap<String, DBTableMeta> tables(DAO dao) {
		// computeIfAbsent creates each DAO's inner map atomically, so concurrent first calls share
		// one map.
		return CACHE.computeIfAbsent(key(dao), k -> new ConcurrentHashMap<>());
	}

	/**
	 * 清除该DAO的元数据缓存
	 */
	public static void invalid(DAO dao) {
		CACHE.remove(key(dao));
	}

	/**
	 * 获取表的元数据，表不存在时返回 null
	 */
	public static DBTableMeta getTableMetaData(DAO dao, String table) {
		if (table == null) {
			return null;
		}
		table = dao.getSQLDialect().getDialectProcessor().simplifyTableName(table);
		ConcurrentHashMap<String, DBTableMeta> map = tables(dao);
		DBTableMeta tm = map.get(table.toLowerCase());
		if (tm == null) {
			// A null from read is not stored, so a missing table is queried again on every call
			// and a table created later is found without invalid.
			tm = read(dao, table);
			if (tm != null) {
				map.put(table.toLowerCase(), tm);
			}
		}
		return tm;
	}

	/**
	 * 获取字段的元数据，表或字段不存在时返回 null
	 */
	public static DBColumnMeta getDBColumn(DAO dao, String table, String column) {
		DBTableMeta tm = getTableMetaData(dao, table);
		return tm == null ? null : tm.getColumn(column);
	}

	/**
	 * 当前 schema 下全部数据表的名称
	 */
	public static String[] getAllTableNames(DAO dao) {
		List<String> names = new ArrayList<>();
		DataSource ds = dao.getDataSource();
		Connection conn = DataSourceUtils.getConnection(ds);
		try {
			DatabaseMetaData md = conn.getMetaData();
			// "%" matches every table name and a null type array does not narrow by type, so
			// ordinary tables are picked out by TABLE_TYPE below.
			try (ResultSet rs = md.getTables(catalog(dao), dao.getSchema(), "%", null)) {
				while (rs.next()) {
					// H2 2.x reports ordinary tables as "BASE TABLE"
					String type = rs.getString("TABLE_TYPE");
					if ("TABLE".equalsIgnoreCase(type) || "BASE TABLE".equalsIgnoreCase(type)) {
						names.add(rs.getString("TABLE_NAME"));
					}
				}
			}
		} catch (SQLException e) {
			throw new DBMetaException("读取数据表清单失败: " + e.getMessage());
		} finally {
			// Released in finally so the connection is returned even when reading fails;
			// releaseConnection leaves a transaction-bound connection open.
			DataSourceUtils.releaseConnection(conn, ds);
		}
		return names.toArray(new String[0]);
	}

	private static String catalog(DAO dao) {
		// Only MYSQL sends the schema as catalog; every other type sends null, which JDBC treats
		// as not narrowing the search by catalog.
		return dao.getDBType() == DBType.MYSQL ? dao.getSchema() : null;
	}

	/**
	 * Reads one table from the JDBC metadata, trying the name as given, then upper and lower case.
	 * Returns null when no table matches.
	 */
	private static DBTableMeta read(DAO dao, String table) {
		DataSource ds = dao.getDataSource();
		Connection conn = DataSourceUtils.getConnection(ds);
		try {
			DatabaseMetaData md = conn.getMetaData();
			String catalog = catalog(dao);
			String schema = dao.getSchema();
			DBTableMeta tm = null;
			// Trying the name as given, then upper case, then lower case finds a table stored in
			// either case whatever case the caller used: "Users" is tried as "Users", "USERS",
			// "users", stopping at the first match.
			for (String name : new String[] { table, table.toUpperCase(), table.toLowerCase() }) {
				try (ResultSet rs = md.getTables(catalog, schema, name, null)) {
					while (rs.next()) {
						// the name is a LIKE pattern ('_' matches any char), so compare it again
						if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
							tm = new DBTableMeta(rs.getString("TABLE_NAME"), rs.getString("REMARKS"));
							break;
						}
					}
				}
				if (tm != null) {
					break;
				}
			}
			if (tm == null) {
				return null;
			}
			try (ResultSet rs = md.getColumns(catalog, schema, tm.getTable(), null)) {
				List<Object[]> cols = new ArrayList<>();
				while (rs.next()) {
					// getColumns also treats the name as a LIKE pattern, so rows of other tables
					// whose names merely match it are skipped by comparing the exact stored name.
					if (!rs.getString("TABLE_NAME").equals(tm.getTable())) {
						continue;
					}
					cols.add(new Object[] { rs.getInt("ORDINAL_POSITION"), column(dao, tm.getTable(), rs) });
				}
				// Rows are placed by ORDINAL_POSITION rather than the order the driver returns
				// them; positions 2, 1, 3 are added as 1, 2, 3.
				cols.sort((a, b) -> Integer.compare((Integer) a[0], (Integer) b[0]));
				for (Object[] c : cols) {
					tm.addColumn((DBColumnMeta) c[1]);
				}
			}
			try (ResultSet rs = md.getPrimaryKeys(catalog, schema, tm.getTable())) {
				List<Object[]> pks = new ArrayList<>();
				while (rs.next()) {
					pks.add(new Object[] { rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME") });
				}
				pks.sort((a, b) -> Integer.compare((Integer) a[0], (Integer) b[0]));
				for (Object[] pk : pks) {
					DBColumnMeta cm = tm.getColumn((String) pk[1]);
					if (cm != null) {
						cm.pk = true;
						tm.addPKColumn(cm);
					}
				}
			}
			return tm;
		} catch (SQLException e) {
			throw new DBMetaException("读取数据表[" + table + "]元数据失败: " + e.getMessage());
		} finally {
			DataSourceUtils.releaseConnection(conn, ds);
		}
	}

	/**
	 * One column from a getColumns row. Character types get a length, numeric types a precision
	 * and scale; absent values stay null.
	 */
	private static DBColumnMeta column(DAO dao, String table, ResultSet rs) throws SQLException {
		DBColumnMeta cm = new DBColumnMeta();
		cm.setTable(table);
		cm.setColumn(rs.getString("COLUMN_NAME"));
		cm.setComment(rs.getString("REMARKS"));
		cm.dbType = rs.getString("TYPE_NAME");
		cm.nullable = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
		cm.autoIncrease = "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"));
		// getInt returns 0 for SQL NULL, so wasNull is checked to keep an absent size as null
		// rather than 0.
		Integer size = rs.getInt("COLUMN_SIZE");
		if (rs.wasNull()) {
			size = null;
		}
		Integer digits = rs.getInt("DECIMAL_DIGITS");
		if (rs.wasNull()) {
			digits = null;
		}
		switch (rs.getInt("DATA_TYPE")) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
			cm.dataLength = size;
			break;
		case Types.BIT:
		case Types.BOOLEAN:
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			// For DECIMAL(10,2) the row carries size 10 and digits 2, giving precision 10 and
			// scale 2; a VARCHAR(50) gets dataLength 50 and leaves both null.
			cm.precision = size;
			cm.scale = digits;
			break;
		default:
			break;
		}
		// the category takes the bare type name: "INT UNSIGNED" -> int, "DOUBLE PRECISION" -> double
		String typeName = cm.dbType.trim().split("[ (]")[0];
		// The length given to the category is dataLength for character types, precision for
		// numeric types, and null for others.
		Integer len = cm.dataLength != null ? cm.dataLength : cm.precision;
		cm.dbTypeCatagery = DBTypeCategery.parseFromDBType(dao.getDBType(), typeName, len, cm.scale);
		return cm;
	}
}
