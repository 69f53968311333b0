/*
 * Abstract value handler for numeric treaty columns that hold character values. getDefaultValue
 * picks the treaty default (the modify default on update, the init default otherwise) or the
 * supplied value, and runs it through castRawValue. How it returns the result depends on where the
 * value came from. A default or a plain Java value is returned raw, while a value taken from a SQL
 * node is wrapped back into a Druid literal node.
 */
package org.evranex.sql.filter.impl.treaty;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.expr.SQLValuableExpr;

import org.evranex.sql.dao.treaty.DBTreaty;
import org.evranex.sql.exception.SQLValidateException;
import org.evranex.sql.meta.DBColumnMeta;

/**
 * 数字类型的 字符型值处理器 <p>
 *
 */
public abstract class NumberCharsValueHanlder extends ValueHandler {

	public NumberCharsValueHanlder(TreatyValueSQLFilter filter){
		super(filter);
	}
	
	public Object getDefaultValue(DBColumnMeta cm, DBTreaty treaty, Object value, boolean isUpdate){
		Object raw = (isUpdate ? getDefaultRawModifyValue(treaty) : getDefaultRawInitValue(treaty));
		boolean returnRaw = true;
		if( value == null )raw = (isUpdate ? getDefaultRawModifyValue(treaty) : getDefaultRawInitValue(treaty));
		else {
			if( value instanceof SQLExpr ){
				// Marks the result for rewrapping after the cast; the literal and function-call
				// branches keep going, and the other node kinds are rejected outright.
				returnRaw = false;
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
			}else {
				returnRaw = true;
				raw = value;
			}
		}
		raw = castRawValue(raw, treaty);
		if( returnRaw )return raw;
		else {
			// A text result becomes SQLCharExpr and a Number becomes SQLNumberExpr. For example, a
			// literal 5 unwrapped, then cast to 5, yields SQLNumberExpr(5), so a node input gives
			// a node output, and any other result type raises SQLValidateException.
			if( raw instanceof CharSequence ){
				raw = new SQLCharExpr(raw.toString());
			}else if( raw instanceof Number ){
				raw = new SQLNumberExpr((Number)raw);
			}else {
				throw new SQLValidateException("不支持的数值类型:"+raw.getClass().getName());
			}
		}
		return raw;
	}	
}
