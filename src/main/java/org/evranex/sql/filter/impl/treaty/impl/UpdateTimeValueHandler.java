/*
 * Inherits every method from CreateTimeValueHandler, so update-time values get the same clock
 * default and Timestamp conversion.
 */
package org.evranex.sql.filter.impl.treaty.impl;

import org.evranex.sql.filter.impl.treaty.TreatyValueSQLFilter;

/**
 * 更新时间字段 值处理器 <p>
 *
 * The default is the current application time. A value given as an SQL function call (e.g. now())
 * is kept; other values are converted to a Timestamp.
 */
public class UpdateTimeValueHandler extends CreateTimeValueHandler {

	public UpdateTimeValueHandler(TreatyValueSQLFilter filter) {
		super(filter);
	}

}
