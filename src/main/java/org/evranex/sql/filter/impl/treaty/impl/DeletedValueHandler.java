/*
 * Keeps the logical-delete flag to the two values the treaty defines: new rows and null values get
 * the false value, and any given value is mapped onto the true or false value by castRawValue.
 */
package org.evranex.sql.filter.impl.treaty.impl;

import org.evranex.commons.lang.DataParser;
import org.evranex.sql.dao.treaty.DBTreaty;
import org.evranex.sql.filter.impl.treaty.NumberCharsValueHanlder;
import org.evranex.sql.filter.impl.treaty.TreatyValueSQLFilter;

/**
 * 逻辑删除标记字段 值处理器 <p>
 *
 * A new row is not deleted (the treaty's false value). Any given value is read as a boolean and
 * written as the treaty's true or false value; a value that is not a boolean counts as false.
 */
public class DeletedValueHandler extends NumberCharsValueHanlder {

	public DeletedValueHandler(TreatyValueSQLFilter filter) {
		super(filter);
	}

	@Override
	protected Object getDefaultRawInitValue(DBTreaty treaty) {
		return treaty.getFalseValue();
	}

	/**
	 * Used only when the SET value is null.
	 */
	@Override
	protected Object getDefaultRawModifyValue(DBTreaty treaty) {
		return treaty.getFalseValue();
	}

	@Override
	protected Object castRawValue(Object raw, DBTreaty treaty) {
		Boolean b = DataParser.parseBoolean(raw);
		// The null test runs before b is unboxed, so an unreadable value falls to the false value
		// instead of throwing a NullPointerException.
		return (b != null && b) ? treaty.getTrueValue() : treaty.getFalseValue();
	}

}
