/*
 * Abstract SQL filter that fills treaty-defined columns (delete flag, version, creator, create
 * time, updater, update time, deleter, delete time) on INSERT and UPDATE statements. Each filter
 * method reads the DBTreaty from getDAO(), skips excluded tables and tables qualified with a
 * schema other than the DAO's, and loads the table meta. For treaty fields present in the table,
 * it then creates the matching ValueHandler bound to this filter and calls process4Insert or
 * process4Update. Subclasses supply getLoginUserId, and DELETE statements are checked for a
 * missing WHERE clause but never rewritten.
 */
package org.evranex.sql.filter.impl.treaty;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.expr.SQLValuableExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;

import java.util.List;

import org.evranex.commons.lang.DataParser;
import org.evranex.commons.log.Logger;
import org.evranex.sql.dao.treaty.DBTreaty;
import org.evranex.sql.exception.SQLValidateException;
import org.evranex.sql.filter.SQLFilter;
import org.evranex.sql.filter.SQLFilterObject;
import org.evranex.sql.filter.impl.treaty.impl.CreateTimeValueHandler;
import org.evranex.sql.filter.impl.treaty.impl.CreateUserIdValueHandler;
import org.evranex.sql.filter.impl.treaty.impl.DeleteTimeValueHandler;
import org.evranex.sql.filter.impl.treaty.impl.DeleteUserIdValueHandler;
import org.evranex.sql.filter.impl.treaty.impl.DeletedValueHandler;
import org.evranex.sql.filter.impl.treaty.impl.UpdateTimeValueHandler;
import org.evranex.sql.filter.impl.treaty.impl.UpdateUserIdValueHandler;
import org.evranex.sql.filter.impl.treaty.impl.VersionValueHandler;
import org.evranex.sql.meta.DBColumnMeta;
import org.evranex.sql.meta.DBTableMeta;

/**
 * 字段默认值注入过滤规则 <p>
 *
 * <p><b>约定字段：</b>自动注入数据的字段由 DBTreaty（通过 DAO.setDBTreaty 设置）指定<p>
 * <b>自动注入值：</b>在约定字段存在于表中的情况下，<br>
 * 则根据规则 注入对应的默认值
 */
public abstract class TreatyValueSQLFilter extends SQLFilter {

	public TreatyValueSQLFilter(String name, int priority) {
		super(name, priority);
	}

	/**
	 * 获取当前用户 ID
	 */
	public abstract Object getLoginUserId();

	/**
	 * An INSERT without a column list or VALUES clause returns unchanged before the treaty null
	 * check runs, so such inserts pass even when no DBTreaty is set.
	 */
	public SQLFilterObject doInsertFilter(SQLFilterObject sqlobj) {
		DBTreaty treaty = getDAO().getDBTreaty();
		SQLInsertStatement ins = sqlobj.getInsertStatement();
		SQLInsertStatement.ValuesClause vc = ins.getValues();
		List<SQLExpr> cs = ins.getColumns();
		// 当insert没有指定column等时无法检查，直接跳出
		if( vc == null || cs == null || cs.size() == 0 )return sqlobj;
		SQLName tn = ins.getTableName();
		String table = tn.getSimpleName();
		if( treaty == null )throw new IllegalArgumentException("缺少DBTreaty对象，使用DAO.setDBTreaty设置");
		if( treaty.isExcludeTable(table) ){
			Logger.debug("表 "+table+ " 不在 DBTreaty 规则范围内");
			return sqlobj;
		}
		// For a qualified name such as s.t, the owner is simplified by the dialect and compared
		// case-insensitively with the DAO schema. A different schema is logged and left
		// unfiltered, and an unqualified name is treated as the current schema.
		String schema = null;
		if( tn instanceof SQLPropertyExpr ){
			schema = sqlobj.getDialect().getDialectProcessor().simplifyTableName(((SQLPropertyExpr)tn).getOwnernName());
		}
		if( schema != null && !schema.equalsIgnoreCase(getDAO().getSchema()) ){
			//不是当前Schema，暂不支持过滤
			Logger.warn(tn.toString()+",Schema "+schema+"  未配置 DBTreaty,尚不支持 TreatyValueSQLFilter");
			return sqlobj;
		}
		
		// Missing table meta raises SQLValidateException. Each treaty field name is then looked up
		// in it, and a null column means the table lacks that field, so its handler is not run.
		DBTableMeta tm = getDAO().getTableMeta(table);
		if(tm == null) throw new SQLValidateException("表"+table+"不存在");
		DBColumnMeta column = tm.getColumn(treaty.getDeletedField());
		if(column     != null)new DeletedValueHandler(this).process4Insert(column, treaty, sqlobj);
		
		column = tm.getColumn(treaty.getVersionField());
		if(column     != null)new VersionValueHandler(this).process4Insert(column, treaty, sqlobj);
		
		column = tm.getColumn(treaty.getCreateUserIdField());
		if(column     != null)new CreateUserIdValueHandler(this).process4Insert(column, treaty, sqlobj);
		
		column = tm.getColumn(treaty.getCreateTimeField());
		if(column     != null)new CreateTimeValueHandler(this).process4Insert(column, treaty, sqlobj);
		
		// On insert, update-user and update-time are filled only for NOT NULL columns; nullable
		// ones get no handler.
		column = tm.getColumn(treaty.getUpdateUserIdField());
		if(column     != null && !column.isNullable() )new UpdateUserIdValueHandler(this).process4Insert(column, treaty, sqlobj);
		
		column = tm.getColumn(treaty.getUpdateTimeField());
		if(column     != null && !column.isNullable() )new UpdateTimeValueHandler(this).process4Insert(column, treaty, sqlobj);
		
		return sqlobj;
	}
	
	public SQLFilterObject doUpdateFilter(SQLFilterObject sqlobj) {
		DBTreaty treaty = getDAO().getDBTreaty();
		SQLUpdateStatement update = sqlobj.getUpdateStatement();
		SQLName tn = update.getTableName();
		String table = tn.getSimpleName();
		if( treaty == null )throw new IllegalArgumentException("缺少DBTreaty对象，使用DAO.setDBTreaty设置");
		if( treaty.isExcludeTable(table) ){
			Logger.debug("表 "+table+ " 不在 DBTreaty 规则范围内");
			return sqlobj;
		}
		 
		// With updates without WHERE disallowed by the treaty, a bare UPDATE is rejected here,
		// before the schema check, so it fails even for a table in another schema; excluded tables
		// have already returned.
		SQLExpr wh = update.getWhere();
		//不允许忽略where条件
		if( !treaty.isAllowUpdateWithoutWhere() && wh == null ){
			throw new SQLValidateException("不允许执行没有 where 条件的 update 语句:"+sqlobj.getSql());
		}
		String schema = null;
		if( tn instanceof SQLPropertyExpr ){
			schema = sqlobj.getDialect().getDialectProcessor().simplifyTableName(((SQLPropertyExpr)tn).getOwnernName());
		}
		if( schema != null && !schema.equalsIgnoreCase(getDAO().getSchema()) ){
			//不是当前Schema，暂不支持过滤
			Logger.warn(tn.toString()+",Schema "+schema+"  未配置 DBTreaty,尚不支持 TreatyValueSQLFilter");
			return sqlobj;
		}
		 
		DBTableMeta tm = getDAO().getTableMeta(table);
		if(tm == null) throw new SQLValidateException("表"+table+"不存在");
		
		// Index of the SET item assigning the treaty delete field. A value of -1 means the update
		// does not touch it, so the else branch refreshes the updater, update time and version.
		int index = ValueHandler.getFieldIndexInItems(treaty.getDeletedField(), update.getItems(), sqlobj.getDialect());
		if( index > -1 ){
			//存在 delFlag 字段
			boolean onlyDelete = (update.getItems().size() == 1);	// 仅更新删除标记
			// Read from the SET value itself; when it parses as true, the deleter and delete-time
			// columns are filled as well.
			Boolean logicDelete = isLogicDelete(sqlobj, update, index);
			DBColumnMeta deletedColumn = tm.getColumn(treaty.getDeletedField());
			if( deletedColumn != null ){
				//更新删除字段
				new DeletedValueHandler(this).process4Update(deletedColumn, treaty, sqlobj, false);
			}
			if( logicDelete ){
				//逻辑删除更新，更新 删除用户 与 删除时间 字段
				DBColumnMeta column = tm.getColumn(treaty.getDeleteUserIdField());
				if( column != null )new DeleteUserIdValueHandler(this).process4Update(column, treaty, sqlobj, true);
				
				column = tm.getColumn(treaty.getDeleteTimeField());
				if( column != null )new DeleteTimeValueHandler(this).process4Update(column, treaty, sqlobj, true);
			}
			if( !onlyDelete ){
				//不仅仅删除字段，更新更新用户以及更新时间字段
				DBColumnMeta column = tm.getColumn(treaty.getUpdateUserIdField());
				if( column != null )new UpdateUserIdValueHandler(this).process4Update(column, treaty, sqlobj, true);

				column = tm.getColumn(treaty.getUpdateTimeField());
				if( column != null )new UpdateTimeValueHandler(this).process4Update(column, treaty, sqlobj, true);
				
				column = tm.getColumn(treaty.getVersionField());
				if( column != null )new VersionValueHandler(this).process4Update(column, treaty, sqlobj, true);
			}
		}else {
			//非删除标记更新，更新 更新用户、更新时间 与 版本 字段 
			DBColumnMeta column = tm.getColumn(treaty.getUpdateUserIdField());
			if( column != null )new UpdateUserIdValueHandler(this).process4Update(column, treaty, sqlobj, true);
			
			column = tm.getColumn(treaty.getUpdateTimeField());
			if( column != null )new UpdateTimeValueHandler(this).process4Update(column, treaty, sqlobj, true);
			
			column = tm.getColumn(treaty.getVersionField());
			if( column != null )new VersionValueHandler(this).process4Update(column, treaty, sqlobj, true);
		}
		
		return sqlobj;
	}
	/** 当前是否为逻辑删除 */
	private boolean isLogicDelete(SQLFilterObject sqlobj, SQLUpdateStatement update, int index) {
		// A literal is parsed with DataParser.parseBoolean. For a variable reference, the first
		// character of its name is dropped (":flag" becomes "flag") and the value is looked up in
		// sqlobj.getParams(). A null parse result, or any other expression kind such as a function
		// call, yields false.
		Boolean deleteFlag = false; // 默认为非逻辑删除
		SQLExpr expr = update.getItems().get(index).getValue();
		if (expr instanceof SQLValuableExpr) {
			deleteFlag = DataParser.parseBoolean(((SQLValuableExpr) expr).getValue());
			if (deleteFlag == null)
				deleteFlag = false;
		} else if (expr instanceof SQLVariantRefExpr) {
			String name = ((SQLVariantRefExpr) expr).getName();
			name = name.substring(1, name.length());
			Object val = sqlobj.getParams().get(name);
			deleteFlag = DataParser.parseBoolean(val);
			if (deleteFlag == null)
				deleteFlag = false;
		}
		return deleteFlag;
	}
	/**
	 * DELETE gets only the treaty presence, exclusion and WHERE checks, and the WHERE rule reuses
	 * isAllowUpdateWithoutWhere. The statement is returned unchanged, so physical deletes fill no
	 * treaty columns.
	 */
	public SQLFilterObject doDeleteFilter(SQLFilterObject sqlobj) {
		DBTreaty treaty = getDAO().getDBTreaty();
		SQLDeleteStatement delete = sqlobj.getDeleteStatement();
		SQLName tn = delete.getTableName();
		String table = tn.getSimpleName();
		if( treaty == null )throw new IllegalArgumentException("缺少DBTreaty对象，使用DAO.setDBTreaty设置");
		if( treaty.isExcludeTable(table) ){
			Logger.debug("表 "+table+ " 不在 DBTreaty 规则范围内");
			return sqlobj;
		}
		SQLExpr wh = delete.getWhere();
		//不允许忽略where条件
		if( !treaty.isAllowUpdateWithoutWhere() && wh == null ){
			throw new SQLValidateException("不允许执行没有 where 条件的 delete 语句:"+sqlobj.getSql());
		}
		
		//物理删除... 不处理
		return sqlobj;
	}
	
	
}
