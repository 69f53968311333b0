/*
 * Base of the result sets, holding the bookkeeping the DAO fills in for each query: the connection
 * identity, the start time and the page counters. It also holds the plain and paged statements.
 * The start time is set by flagTimePoint and read by QueryMetaData to compute the query time.
 * Fields are package-private, so QueryMetaData reads the statements and time point directly; the
 * statements are transient and are null after deserialization.
 */
package org.evranex.sql.data;

import java.io.Serializable;

import org.evranex.sql.sql.builder.SQL;

/**
 * Common part of the query result sets (RcdSet, DataSet): the identity of the DAO connection that
 * produced the set, the time the query started, the page infos and the statements run.
 */
public abstract class AbstractSet implements Serializable {

	private static final long serialVersionUID = -3118306547325318811L;

	String dbConnectionIdentity = null;

	/**
	 * Start of the query in milliseconds, 0 when never flagged.
	 */
	long timePoint = 0;

	/**
	 * These defaults describe an unpaged set: size 0, page 1 of 1, no records.
	 */
	int pageSize = 0;
	int pageIndex = 1;
	int totalRecord = 0;
	int totalPage = 1;

	/**
	 * The un-paged statement. Statements are not serialized.
	 */
	transient SQL sql = null;

	/**
	 * The paged statement actually run, when the DAO paged the query itself.
	 */
	transient SQL pagedSQL = null;

	public void setDBConnectionIdentity(String identity) {
		this.dbConnectionIdentity = identity;
	}

	/**
	 * Marks the start of the query; the query time is measured from here.
	 */
	public void flagTimePoint() {
		this.timePoint = System.currentTimeMillis();
	}

	/**
	 * @param pageSize 0 when unpaged
	 * @param sql the un-paged statement
	 */
	public void setPageInfos(int pageSize, int pageIndex, int totalRecord, int totalPage, SQL sql) {
		// Values are stored as given, with no check that pageIndex lies within totalPage.
		this.pageSize = pageSize;
		this.pageIndex = pageIndex;
		this.totalRecord = totalRecord;
		this.totalPage = totalPage;
		this.sql = sql;
	}

	/**
	 * Kept apart from sql, so the statement as written and the one actually run can both be read
	 * back.
	 */
	public void setPagedSQL(SQL sql) {
		this.pagedSQL = sql;
	}

	/**
	 * 0 when the set is not paged.
	 */
	public int getPageSize() {
		return pageSize;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getTotalRecord() {
		return totalRecord;
	}

	public int getTotalPage() {
		return totalPage;
	}

	/**
	 * The row count, which each subclass gives from its own rows.
	 */
	public abstract int size();
}
