/*
 * Abstract value handler for date-time treaty columns. getDefaultValue starts from the treaty
 * default, using the modify default when isUpdate is true and the init default otherwise, and
 * keeps that default when no value is supplied. Otherwise it takes the statement's own value, runs
 * the result through castRawValue from ValueHandler, and returns it without rewrapping, so a
 * literal comes back as its plain Java value rather than a SQL node.
 */
package org.evranex.sql.filter.impl.treaty;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLValuableExpr;

import org.evranex.sql.dao.treaty.DBTreaty;
import org.evranex.sql.exception.SQLValidateException;
import org.evranex.sql.meta.DBColumnMeta;

/**
 * 日期时分秒字段 值处理器 <p>
 *
 */
public abstract class DateTimeValueHanlder extends ValueHandler {

	public DateTimeValueHanlder(TreatyValueSQLFilter filter){
		super(filter);
	}
	
	public Object getDefaultValue(DBColumnMeta cm, DBTreaty treaty, Object value, boolean isUpdate){
		Object raw = (isUpdate ? getDefaultRawModifyValue(treaty) : getDefaultRawInitValue(treaty));
		if( value == null )raw = (isUpdate ? getDefaultRawModifyValue(treaty) : getDefaultRawInitValue(treaty));
		else {
			// A parse-tree value is accepted in two forms: a literal, unwrapped to its value, or a
			// function call, kept as the node itself. Arithmetic, column identifiers and any other
			// node kind raise SQLValidateException naming table.column.
			if( value instanceof SQLExpr ){
				if( value instanceof SQLValuableExpr ){
					raw = ((SQLValuableExpr)value).getValue();
				} else if( value instanceof SQLMethodInvokeExpr ){
					raw = value;
				}else if( value instanceof SQLBinaryOpExpr ){
					throw new SQLValidateException(cm.getTable()+"."+cm.getColumn()+" 字段无需指定值, Treaty规则不允许使用表达式 "+value.toString());
				}else if( value instanceof SQLIdentifierExpr ){
					throw new SQLValidateException(cm.getTable()+"."+cm.getColumn()+" 字段无需指定值，Treaty规则不允使用标识值 "+value.toString());
				}else {
					throw new SQLValidateException(cm.getTable()+"."+cm.getColumn()+" 字段无需指定值，由Treaty规则自动指定默认值。Treaty规则不支持的值类型: "+value.getClass().getName()+" , "+value.toString());
				}
			}else raw = value;
		}
		raw = castRawValue(raw, treaty);
		return raw;
	}
	
}
