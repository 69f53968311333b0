/*
 * Abstract value handler for numeric treaty columns that hold number values, with the same flow as
 * the character-valued variant. getDefaultValue starts from the treaty default, choosing the
 * modify default when isUpdate is true and the init default otherwise, and keeps it when the
 * caller passes null.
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
 * 数字类型的 数字型值处理器 <p>
 *
 */
public abstract class NumberValueHanlder extends ValueHandler {

	public NumberValueHanlder(TreatyValueSQLFilter filter){
		super(filter);
	}
	
	public Object getDefaultValue(DBColumnMeta cm, DBTreaty treaty, Object value, boolean isUpdate){
		Object raw = (isUpdate ? getDefaultRawModifyValue(treaty) : getDefaultRawInitValue(treaty));
		boolean returnRaw = true;
		if( value == null )raw = (isUpdate ? getDefaultRawModifyValue(treaty) : getDefaultRawInitValue(treaty));
		else {
			// A plain Java value is kept and returned raw after casting. A parse-tree value must
			// be a literal or a function call, while arithmetic, identifiers and other node kinds
			// raise SQLValidateException with table.column in the message.
			if( value instanceof SQLExpr ){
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
		// Only values that arrived as SQL nodes are rebuilt after casting, as SQLCharExpr for text
		// or SQLNumberExpr for numbers. Defaults and plain objects go back unwrapped, and any
		// other cast result type fails.
		if( returnRaw )return raw;
		else {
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
