/*
 * Inherits every method from CreateUserIdValueHandler, so the update-user column gets the filter's
 * login user id and keeps given ids unchanged.
 */
package org.evranex.sql.filter.impl.treaty.impl;

import org.evranex.sql.filter.impl.treaty.TreatyValueSQLFilter;

/**
 * 更新用户字段 值处理器 <p>
 *
 * The default is the filter's current user id (TreatyValueSQLFilter.getLoginUserId()). Values pass
 * as they are (a String or a Number id).
 */
public class UpdateUserIdValueHandler extends CreateUserIdValueHandler {

	public UpdateUserIdValueHandler(TreatyValueSQLFilter filter) {
		super(filter);
	}

}
