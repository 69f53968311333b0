/*
 * Inherits every method from CreateUserIdValueHandler, so the delete-user column gets the filter's
 * login user id and keeps given ids unchanged.
 */
package org.evranex.sql.filter.impl.treaty.impl;

import org.evranex.sql.filter.impl.treaty.TreatyValueSQLFilter;

/**
 * 删除用户字段 值处理器 <p>
 *
 * The default is the filter's current user id (TreatyValueSQLFilter.getLoginUserId()). Values pass
 * as they are (a String or a Number id).
 */
public class DeleteUserIdValueHandler extends CreateUserIdValueHandler {

	public DeleteUserIdValueHandler(TreatyValueSQLFilter filter) {
		super(filter);
	}

}
