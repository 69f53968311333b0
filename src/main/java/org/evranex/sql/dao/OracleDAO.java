/*
 * Saves data to Oracle and pages its queries. Paged reads wrap the caller's SQL in a ROWNUM
 * subquery and bind the row bounds either as named or as positional parameters. Records, entities
 * and POJOs are each saved with one MERGE statement keyed on the table's primary key columns. Each
 * merge builder renders an Update and an Insert against a placeholder table name, then cuts off
 * everything up to that placeholder and splices the rest into the WHEN MATCHED and WHEN NOT
 * MATCHED branches. Each save override runs its merge inside a try block and falls back to the
 * parent class's save on any exception.
 */
package org.evranex.sql.dao;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.evranex.commons.bean.BeanUtil;
import org.evranex.sql.dao.clob.IClobDAO;
import org.evranex.sql.dao.clob.OracleClobDAO;
import org.evranex.sql.data.AbstractSet;
import org.evranex.sql.data.DataResultSetExtractor;
import org.evranex.sql.data.DataRowMapper;
import org.evranex.sql.data.DataSet;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.data.RcdResultSetExtractor;
import org.evranex.sql.data.RcdRowMapper;
import org.evranex.sql.data.RcdSet;
import org.evranex.sql.data.SaveMode;
import org.evranex.sql.entity.Entity;
import org.evranex.sql.entity.JPAReader;
import org.evranex.sql.exception.DBMetaException;
import org.evranex.sql.meta.DBColumnMeta;
import org.evranex.sql.meta.DBTableMeta;
import org.evranex.sql.sql.builder.CE;
import org.evranex.sql.sql.builder.Insert;
import org.evranex.sql.sql.builder.SE;
import org.evranex.sql.sql.builder.Select;
import org.evranex.sql.sql.builder.Update;
import org.evranex.sql.sql.parser.SQLParserUtil;

public class OracleDAO extends SpringDAO {

	private static final String MERGE_MAIN_TABLE_NAME = "tab_main";
	private static final String MERGE_USING_TABLE_NAME = "tab_using";
	/**
	 * The word "table" in this marker is replaced by the real table name. The builders' SQL is
	 * then cut just after the first occurrence of the result, so the marker must not appear
	 * earlier in the rendered text.
	 */
	private final static String TABLE_KEY = "@$#_(.table.)_#@$z";

	@Override
	protected AbstractSet getPageSet(boolean fixed, final AbstractSet set, final String sql, int pageIndex, int pageSize, final Map<String, Object> params) {
		// A non-positive page index is treated as the first page.
		if (pageIndex <= 0) {
			pageIndex = 1;
		}
		// The row bounds are 1-based and inclusive: pageIndex 3 with pageSize 10 gives begin 21
		// and keeps ROWNUM 21 through 21 + 10 - 1 = 30.
		final int begin = (pageIndex - 1) * pageSize + 1;
		// Both bound values are put into the caller's own map, so that map leaves this call
		// holding these two extra keys.
		params.put("PAGED_QUERY_ROW_BEGIN", new Integer(begin));
		params.put("PAGESIZE", new Integer(pageSize));
		String querySql = "SELECT * FROM ( SELECT PAGED_QUERY.*,ROWNUM PAGED_QUERY_ROWNUM FROM ( " + sql + " ) PAGED_QUERY) "
				+ "WHERE PAGED_QUERY_ROWNUM <= :PAGED_QUERY_ROW_BEGIN + :PAGESIZE - 1 "
				+ "AND PAGED_QUERY_ROWNUM>=:PAGED_QUERY_ROW_BEGIN";
		// Only the RcdSet mapper receives begin as a row offset. A set that is neither an RcdSet
		// nor a DataSet is not queried, but it still gets its paged SQL recorded.
		if (set instanceof RcdSet) {
			njdbcTemplate().query(querySql, filterParameter(params), new RcdResultSetExtractor(new RcdRowMapper((RcdSet) set, begin, getQueryLimit())));
		} else if (set instanceof DataSet) {
			njdbcTemplate().query(querySql, filterParameter(params), new DataResultSetExtractor(new DataRowMapper((DataSet) set, getQueryLimit())));
		}
		set.setPagedSQL(new SE(querySql, params, new Object[0]));
		return set;
	}

	@Override
	protected AbstractSet getPageSet(boolean fixed, final AbstractSet set, final String sql, int pageIndex, int pageSize, final Object... params) {
		if (pageIndex <= 0) {
			pageIndex = 1;
		}
		final int begin = (pageIndex - 1) * pageSize + 1;
		// Three values are appended in the order of the three placeholders: begin, pageSize,
		// begin. Two caller parameters give an array of length 5.
		Object[] ps = new Object[params.length + 3];
		System.arraycopy(params, 0, ps, 0, params.length);
		ps[params.length] = begin;
		ps[params.length + 1] = pageSize;
		ps[params.length + 2] = begin;
		String querySql = "SELECT * FROM ( SELECT PAGED_QUERY.*,ROWNUM PAGED_QUERY_ROWNUM FROM ( " + sql + " ) PAGED_QUERY) "
				+ "WHERE PAGED_QUERY_ROWNUM <= ? + ? - 1 AND PAGED_QUERY_ROWNUM>=?";
		if (set instanceof RcdSet) {
			try {
				jdbcTemplate().query(querySql, filterParameter(ps), new RcdResultSetExtractor(new RcdRowMapper((RcdSet) set, begin, getQueryLimit())));
			} catch (DataAccessException e) {
				// ORA-02287: a sequence number is not allowed inside the paging subquery
				if (!e.getCause().getMessage().contains("ORA-02287")){
					throw e;
				}
				// a query on dual alone is run unpaged; on other tables the error stands
				List<String> tables = SQLParserUtil.getAllTables(sql, getDBType().getSQLDialect().getDruidType());
				// The fallback runs the unwrapped SQL with the caller's original parameters, so
				// the set receives every row up to the query limit instead of one page. The set
				// still records the wrapped SQL below.
				if (tables.size() ==1 &&"dual".equalsIgnoreCase(tables.get(0))) {
					try {
						jdbcTemplate().query(sql, filterParameter(params), new RcdResultSetExtractor(new RcdRowMapper((RcdSet) set, begin, getQueryLimit())));
					} catch (DataAccessException e1) {
						throw e1;
					}
				} else {
					throw e;
				}
			}
		} else if (set instanceof DataSet) {
			jdbcTemplate().query(querySql, filterParameter(ps), new DataResultSetExtractor(new DataRowMapper((DataSet) set, getQueryLimit())));
		}
		// The recorded statement carries the extended array, so its parameters line up with the
		// three bound placeholders.
		set.setPagedSQL(new SE(querySql, ps));
		return set;
	}

	@Override
	protected String getSchema(String url) {
		// The schema is taken to be the login user name; the URL is not consulted.
		return this.getUserName();
	}

	@Override
	public java.util.Date getDateTime() {
		// The time comes from the database server, not from the local clock.
		return queryDate("SELECT SYSDATE FROM DUAL");
	}

	@Override
	public IClobDAO getClobDAO() {
		// Created on first use and kept in the inherited field, so later calls return the same
		// instance.
		if (clobDAO == null) {
			clobDAO = new OracleClobDAO(this.getDataSource());
		}
		return clobDAO;
	}

	private boolean mergeRecord(Rcd r, String table, SaveMode saveMode) {
		DBTableMeta tm = getTableMeta(table);
		// An absent table raises IllegalArgumentException, while a table that exists but has no
		// metadata raises DBMetaException. Both are caught by the saveRecord overrides, which then
		// use the parent save.
		if (tm == null) {
			if (!isTableExists(table)) {
				throw new IllegalArgumentException("数据表[" + table + "]不存在");
			}
			throw new DBMetaException("未发现表" + table + "的Meta数据,请认定表名是否正确");
		}
		List<DBColumnMeta> pks = tm.getPKColumns();
		SE merge = buildMergeStatememt(r, table, saveMode, pks);
		// An empty insert means there is nothing to write, and the save is reported as successful
		// without touching the database.
		if (merge == null) {
			return true;
		} else {
			Integer i = execute(merge);
			// The merge counts as a save only if the executor reports at least one affected row; a
			// null count counts as failure.
			return i != null && i.intValue() > 0;
		}
	}

	/**
	 * The source of the MERGE is the union of every key tuple already in the table with the
	 * record's key tuple, selected from dual. UNION removes duplicates, so the record's key
	 * appears once even when it already exists. Rows are matched on equality of every primary key
	 * column.
	 */
	private SE buildMergeStatememt(Rcd r, String table, SaveMode saveMode, List<DBColumnMeta> pks) {
		String aliasMain = MERGE_MAIN_TABLE_NAME;
		String aliasUsing = MERGE_USING_TABLE_NAME;

		// placeholder table name, cut off below so only the SET / column-values part of each statement remains
		String tableKey = TABLE_KEY.replace("table", table);
		Update update = Update.fromRecord(r, saveMode, table, this);
		Insert insert = Insert.fromRecord(r, table, this,true);

		// Both builders target the placeholder, so their rendered SQL can be split at a known
		// point.
		update.update(tableKey);
		insert.into(tableKey);
		// An empty insert gives null, and mergeRecord then reports success without executing
		// anything.
		if (insert.isEmpty()) {
			return null;
		}
		SE merge = new SE("merge into " + table + " " + aliasMain + " using (");
		Select usingN = new Select();
		usingN.from(table);
		// The dual select supplies the record's own primary key values as a one-row source,
		// aliased to u_ plus the key column names, so the key columns in the update's where clause
		// name only the target table.
		Select usingD = new Select();
		usingD.from("dual");
		CE on = new CE();
		on.startWithSpace();
		String pkName = null;
		for (DBColumnMeta pk : pks) {
			pkName = pk.getColumn();
			usingN.select(new SE(pkName), "u_" + pkName);
			usingD.select(new SE("?", r.getValue(pkName)), "u_" + pkName);
			// With no primary key columns the ON condition stays empty.
			on.and(aliasMain + "." + pkName + " = " + aliasUsing + ".u_" + pkName);
		}
		merge = merge.append(usingN);
		merge = merge.append(" union ");
		merge = merge.append(usingD);
		merge = merge.append(") " + aliasUsing);
		// The key values bound in the dual select travel inside usingD. The ON condition's own
		// parameters are appended here, keeping the bind order equal to the order of the
		// placeholders in the text.
		merge = merge.append("on (" + on.getListParameterSQL() + ")", on.getListParameters());

		String updateSql = update.getListParameterSQL();
		String insertSql = insert.getListParameterSQL();

		int i = -1;
		// Whatever the builder rendered after the table name is kept, and a bare keyword is
		// prefixed, because MERGE branches name no table.
		i = updateSql.indexOf(tableKey);
		updateSql = "update " + updateSql.substring(i + tableKey.length());
		i = insertSql.indexOf(tableKey);
		insertSql = "insert " + insertSql.substring(i + tableKey.length());

		// Without an update part the merge only inserts a missing row.
		if (!update.isEmpty()) {
			merge = merge.append(" when matched then ");
			merge = merge.append(updateSql, update.getListParameters());
		}
		// The insert branch is always present, so a key that is not matched is always inserted.
		merge = merge.append(" when not matched then ");
		merge = merge.append(insertSql, insert.getListParameters());
		return merge;
	}

	@Override
	public boolean saveRecord(Rcd r, SaveMode saveMode) {
		// The record's owner set must map to exactly one table. The error for any other count is
		// thrown before the try block, so it reaches the caller instead of triggering the
		// fallback.
		String[] tables = r.getOwnerSet().getMetaData().getDistinctTableNames();
		if (tables.length != 1) {
			throw new DBMetaException("无法正确识别表名,无法识别表名,请调用带表名参数的 saveRecord 方法");
		}
		try {
			return mergeRecord(r, tables[0], saveMode);
		} catch (Exception e) {
			// Any failure of the merge, from missing metadata to an SQL error during execution, is
			// retried through the parent's save.
			return super.saveRecord(r, saveMode);
		}
	}

	@Override
	public boolean saveRecord(Rcd r, String table, SaveMode saveMode) {
		try {
			return mergeRecord(r, table, saveMode);
		} catch (Exception e) {
			return super.saveRecord(r, table, saveMode);
		}
	}
	/**
	 * Same MERGE layout as the record version; the update and insert come from the entity, and key
	 * values are read with entity.getValue under each key column's name.
	 */
	private SE buildMergeStatememt(Entity entity, String table, SaveMode saveMode, List<DBColumnMeta> pks) {
		String aliasMain = MERGE_MAIN_TABLE_NAME;
		String aliasUsing = MERGE_USING_TABLE_NAME;

		String tableKey = TABLE_KEY.replace("table", table);
		Update update = Update.fromEntity(entity, saveMode);
		Insert insert = Insert.fromEntity(entity,true);

		update.update(tableKey);
		insert.into(tableKey);
		if (insert.isEmpty()) {
			return null;
		}
		SE merge = new SE("merge into " + table + " " + aliasMain + " using (");
		Select usingN = new Select();
		usingN.from(table);
		Select usingD = new Select();
		usingD.from("dual");
		CE on = new CE();
		on.startWithSpace();
		String pkName = null;
		for (DBColumnMeta pk : pks) {
			pkName = pk.getColumn();
			usingN.select(new SE(pkName), "u_" + pkName);
			usingD.select(new SE("?", entity.getValue(pkName)), "u_" + pkName);
			on.and(aliasMain + "." + pkName + " = " + aliasUsing + ".u_" + pkName);
		}
		merge = merge.append(usingN);
		merge = merge.append(" union ");
		merge = merge.append(usingD);
		merge = merge.append(") " + aliasUsing);
		merge = merge.append("on (" + on.getListParameterSQL() + ")", on.getListParameters());

		String updateSql = update.getListParameterSQL();
		String insertSql = insert.getListParameterSQL();

		int i = -1;
		i = updateSql.indexOf(tableKey);
		updateSql = "update " + updateSql.substring(i + tableKey.length());
		i = insertSql.indexOf(tableKey);
		insertSql = "insert " + insertSql.substring(i + tableKey.length());

		if (!update.isEmpty()) {
			merge = merge.append(" when matched then ");
			merge = merge.append(updateSql, update.getListParameters());
		}
		merge = merge.append(" when not matched then ");
		merge = merge.append(insertSql, insert.getListParameters());
		return merge;
	}
	private boolean mergeEntity(Entity entity, SaveMode saveMode) {
		// The table name comes from the entity's JPA mapping and not from a caller argument.
		JPAReader reader = JPAReader.get(entity);
		String table = reader.getTableName();
		DBTableMeta tm = getTableMeta(table);
		if (tm == null) {
			if (!isTableExists(table)) {
				throw new IllegalArgumentException("数据表[" + table + "]不存在");
			}
			throw new DBMetaException("未发现表" + table + "的Meta数据,请认定表名是否正确");
		}
		List<DBColumnMeta> pks = tm.getPKColumns();
		SE merge = buildMergeStatememt(entity, table, saveMode, pks);
		if (merge == null) {
			return true;
		} else {
			Integer i = execute(merge);
			return i != null && i.intValue() > 0;
		}
	}

	@Override
	public boolean saveEntity(Entity entity, SaveMode saveMode) {
		try {
			return mergeEntity(entity, saveMode);
		} catch (Exception e) {
			// Any merge failure falls back to the parent's entity save.
			return super.saveEntity(entity, saveMode);
		}
	}
	@Override
	public boolean savePOJO(Object pojo, String table, boolean withNulls) {
		try {
			return mergePojo(pojo, table, withNulls);
		} catch (Exception e) {
			// Any merge failure falls back to the parent's POJO save.
			return super.savePOJO(pojo, table, withNulls);
		}
	}
	private boolean mergePojo(Object pojo, String table, boolean withNulls) {
		DBTableMeta tm = getTableMeta(table);
		if (tm == null) {
			if (!isTableExists(table)) {
				throw new IllegalArgumentException("数据表[" + table + "]不存在");
			}
			throw new DBMetaException("未发现表" + table + "的Meta数据,请认定表名是否正确");
		}
		List<DBColumnMeta> pks = tm.getPKColumns();
		// Missing metadata is handled as in mergeRecord; here the exceptions send savePOJO to its
		// fallback.
		SE merge = buildMergeStatememt(pojo, table, withNulls, pks);
		if (merge == null) {
			return true;
		} else {
			Integer i = execute(merge);
			return i != null && i.intValue() > 0;
		}
	}
	/**
	 * Same MERGE layout as the record version. withNulls reaches only the update builder, so the
	 * insert part is built the same way whatever its value.
	 */
	private SE buildMergeStatememt(Object pojo, String table, boolean withNulls, List<DBColumnMeta> pks) {
		String aliasMain = MERGE_MAIN_TABLE_NAME;
		String aliasUsing = MERGE_USING_TABLE_NAME;

		String tableKey = TABLE_KEY.replace("table", table);
		// The builders read the table's metadata, so they get the table and then the table key.
		Update update = createUpdate4POJO(pojo,table, withNulls);
		Insert insert = createInsert4POJO(pojo,table);
		update.update(tableKey);
		insert.into(tableKey);
		if (insert.isEmpty()) {
			return null;
		}
		SE merge = new SE("merge into " + table + " " + aliasMain + " using (");
		Select usingN = new Select();
		usingN.from(table);
		Select usingD = new Select();
		usingD.from("dual");
		CE on = new CE();
		on.startWithSpace();
		String pkName = null;
		for (DBColumnMeta pk : pks) {
			pkName = pk.getColumn();
			usingN.select(new SE(pkName), "u_" + pkName);
			// The key value is read from the POJO field whose name equals the key column name, so
			// a field named differently from its column is not found here.
			usingD.select(new SE("?", new Object[] { BeanUtil.getFieldValue(pojo, pkName) }), "u_" + pkName);
			on.and(aliasMain + "." + pkName + " = " + aliasUsing + ".u_" + pkName);
		}
		merge = merge.append(usingN);
		merge = merge.append(" union ");
		merge = merge.append(usingD);
		merge = merge.append(") " + aliasUsing);
		merge = merge.append("on (" + on.getListParameterSQL() + ")", on.getListParameters());

		String updateSql = update.getListParameterSQL();
		String insertSql = insert.getListParameterSQL();

		int i = -1;
		i = updateSql.indexOf(tableKey);
		updateSql = "update " + updateSql.substring(i + tableKey.length());
		i = insertSql.indexOf(tableKey);
		insertSql = "insert " + insertSql.substring(i + tableKey.length());

		if (!update.isEmpty()) {
			merge = merge.append(" when matched then ");
			merge = merge.append(updateSql, update.getListParameters());
		}
		merge = merge.append(" when not matched then ");
		merge = merge.append(insertSql, insert.getListParameters());
		return merge;
	}
}
