/*
 * Inherits every method from CreateTimeValueHandler, so delete-time values get the same clock
 * default and Timestamp conversion.
 */
package org.evranex.sql.filter.impl.treaty.impl;

import org.evranex.sql.filter.impl.treaty.TreatyValueSQLFilter;

/**
 * 删除时间字段 值处理器 <p>
 *
 * The default is the current application time. A value given as an SQL function call (e.g. now())
 * is kept; other values are converted to a Timestamp.
 */
public class DeleteTimeValueHandler extends CreateTimeValueHandler {

	public DeleteTimeValueHandler(TreatyValueSQLFilter filter) {
		super(filter);
	}

}
