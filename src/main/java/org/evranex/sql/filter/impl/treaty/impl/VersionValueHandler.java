/*
 * Supplies version values: an insert starts at the treaty's initial version, an update writes an
 * expression that adds one to the version field, and castRawValue keeps SQL expressions and parses
 * every other value with DataParser.parseLong.
 */
package org.evranex.sql.filter.impl.treaty.impl;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;

import org.evranex.commons.lang.DataParser;
import org.evranex.sql.dao.treaty.DBTreaty;
import org.evranex.sql.filter.impl.treaty.NumberValueHanlder;
import org.evranex.sql.filter.impl.treaty.TreatyValueSQLFilter;

/**
 * 版本号字段 值处理器 <p>
 *
 * A new row starts at the treaty's initial version; every update sets the column to
 * "&lt;version&gt; + 1", an SQL expression written into the statement.
 */
public class VersionValueHandler extends NumberValueHanlder {

	public VersionValueHandler(TreatyValueSQLFilter filter) {
		super(filter);
	}

	@Override
	protected Object getDefaultRawInitValue(DBTreaty treaty) {
		return treaty.getInitVersion();
	}

	@Override
	protected Object getDefaultRawModifyValue(DBTreaty treaty) {
		// The expression names the treaty's version field, not the handled column; for a field
		// "ver" the SET item becomes "ver + 1", so the increment is computed by the database from
		// the row's stored value.
		return new SQLBinaryOpExpr(new SQLIdentifierExpr(treaty.getVersionField()), SQLBinaryOperator.Add, new SQLIntegerExpr(1));
	}

	@Override
	protected Object castRawValue(Object raw, DBTreaty treaty) {
		if (raw instanceof SQLExpr) return raw;
		return DataParser.parseLong(raw);
	}

}
