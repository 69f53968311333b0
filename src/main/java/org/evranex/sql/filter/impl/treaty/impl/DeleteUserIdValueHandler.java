package org.evranex.sql.filter.impl.treaty.impl;

import org.evranex.sql.dao.treaty.DBTreaty;
import org.evranex.sql.filter.impl.treaty.NumberCharsValueHanlder;
import org.evranex.sql.filter.impl.treaty.TreatyValueSQLFilter;

/**
 * 删除用户字段 值处理器 <p>
 *
 * The default is the filter's current user id (TreatyValueSQLFilter.getLoginUserId()). Values pass
 * as they are (a String or a Number id).
 */
public class DeleteUserIdValueHandler extends NumberCharsValueHanlder {

	public DeleteUserIdValueHandler(TreatyValueSQLFilter filter) {
		super(filter);
	}

	@Override
	protected Object getDefaultRawInitValue(DBTreaty treaty) {
		return getFilter().getLoginUserId();
	}

	@Override
	protected Object getDefaultRawModifyValue(DBTreaty treaty) {
		return getFilter().getLoginUserId();
	}

	@Override
	protected Object castRawValue(Object raw, DBTreaty treaty) {
		return raw;
	}

}
