/*
 * Wraps one database operation with logging. A subclass supplies actualExecute, and execute logs
 * the statement with its named parameters, then the filtered statement if it is a different
 * object. It then logs the elapsed time with either the result or the failure message.
 */
package org.evranex.sql.dao;

import org.evranex.commons.log.Logger;
import org.evranex.sql.sql.builder.SQL;

/**
 * 输出SQL语句：执行前打印原始SQL与过滤后的SQL及参数，执行后打印耗时(ms)；数据库操作由 actualExecute 完成。
 */
public abstract class SQLPrinter<T> {

	private DAO printerDAO;
	private SQL originalSQL;
	private SQL filteredSQL;

	public SQLPrinter(DAO dao, SQL se, SQL resultSql) {
		this.printerDAO = dao;
		this.originalSQL = se;
		this.filteredSQL = resultSql;
	}

	/**
	 * 实际执行的数据库操作
	 */
	protected abstract T actualExecute();

	/**
	 * Calls actualExecute exactly once and returns its result; a runtime exception is logged with
	 * the elapsed time and rethrown.
	 */
	public T execute() {
		// The DAO's simple class name tags every log line of one execution, e.g. [MySqlDAO].
		String db = printerDAO.getClass().getSimpleName();
		Logger.info("[" + db + "] SQL : " + originalSQL.getNameParameterSQL() + " ; params : " + originalSQL.getNameParameters());
		// This compares references: a filtered statement that is a separate object is logged even
		// if its text matches the original.
		if (filteredSQL != null && filteredSQL != originalSQL) {
			Logger.info("[" + db + "] filtered SQL : " + filteredSQL.getNameParameterSQL() + " ; params : " + filteredSQL.getNameParameters());
		}
		long start = System.currentTimeMillis();
		try {
			T result = actualExecute();
			Logger.info("[" + db + "] " + (System.currentTimeMillis() - start) + " ms , result : " + result);
			return result;
		} catch (RuntimeException e) {
			Logger.info("[" + db + "] " + (System.currentTimeMillis() - start) + " ms , failed : " + e.getMessage());
			throw e;
		}
	}
}
