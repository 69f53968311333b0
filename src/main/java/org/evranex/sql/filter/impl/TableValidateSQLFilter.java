package org.evranex.sql.filter.impl;

import java.util.List;

import org.evranex.sql.exception.SQLValidateException;
import org.evranex.sql.filter.SQLFilter;
import org.evranex.sql.filter.SQLFilterObject;
import org.evranex.sql.sql.parser.SQLParserUtil;

/**
 * SQL表名安全性检查，确保SQL中每个表都是在一个 <br>
 * 业务系统。规则校验后会产生 SQLValidateException <p>
 * 
 * 校验原理：表明明明规范一般都有 前缀_表名 ，校验过程即校验每个表的前缀是否相同 <br>
 * 该规则是强校验，所有SQL都必须满足此条件，请慎用！！！
 **/
public class TableValidateSQLFilter extends SQLFilter {

	public TableValidateSQLFilter(int priority) {
		super("TableValidateSQLFilter", priority);
	}
	
	/**
	 * 校验语句中所有表的前缀是否一致
	 */
	public SQLFilterObject doStatementFilter(SQLFilterObject sqlobj) {
		Boolean flag = true;

		List<String> tables = SQLParserUtil.getAllTables(sqlobj
				.getStatement(), sqlobj.getDbType());

		flag = true;
		String prefix = null;
		int loc = -1;
		// The first table name containing "_" fixes the prefix, e.g. "crm_user" gives "crm_", and
		// every later table must start with it. Names without "_" never set it, so they pass.
		for (String table : tables) {
			if( prefix== null ){
				loc = table.indexOf("_");
				if( loc != -1 )prefix = table.substring(0, loc + 1);
			}else {
				if (prefix != null && prefix.length() > 0
						&& !table.startsWith(prefix)) {
					flag = false;
				}
			}
		}
		if (!flag) {
			throw new SQLValidateException("SQL语句中部允许出现不同业务体系的表:\n"
					+ sqlobj.getStatement().toString());
		}
		return sqlobj;
	}
	
}
