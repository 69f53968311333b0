package org.evranex.sql.filter.impl.treaty.impl;

import java.sql.Timestamp;

import com.alibaba.druid.sql.ast.SQLExpr;

import org.evranex.commons.lang.DataParser;
import org.evranex.sql.dao.treaty.DBTreaty;
import org.evranex.sql.filter.impl.treaty.DateTimeValueHanlder;
import org.evranex.sql.filter.impl.treaty.TreatyValueSQLFilter;

/**
 * 删除时间字段 值处理器 <p>
 *
 * The default is the current application time. A value given as an SQL function call (e.g. now())
 * is kept; other values are converted to a Timestamp.
 */
public class DeleteTimeValueHandler extends DateTimeValueHanlder {

	public DeleteTimeValueHandler(TreatyValueSQLFilter filter) {
		super(filter);
	}

	@Override
	protected Object getDefaultRawInitValue(DBTreaty treaty) {
		return new Timestamp(System.currentTimeMillis());
	}

	@Override
	protected Object getDefaultRawModifyValue(DBTreaty treaty) {
		return new Timestamp(System.currentTimeMillis());
	}

	@Override
	protected Object castRawValue(Object raw, DBTreaty treaty) {
		if (raw instanceof SQLExpr) return raw;
		return DataParser.parseTimestamp(raw);
	}

}
