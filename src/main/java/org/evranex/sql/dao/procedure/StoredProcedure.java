/*
 * Extends Spring's StoredProcedure with shortcuts that declare IN and OUT parameters by name and
 * SQL type. Declarations must follow the parameter order of the call, since the call is built from
 * them when the object compiles.
 */
package org.evranex.sql.dao.procedure;

import javax.sql.DataSource;

import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;

/**
 * 存储过程或存储函数的调用对象：按调用顺序声明参数后执行，IN 参数按名称取值，返回按名称的 OUT 参数值。
 * <p>
 * For a function, the caller declares the return value first with declareOutParameter. The call
 * is compiled on the first execute (Spring's execute(Map) compiles when not yet compiled).
 */
public class StoredProcedure extends org.springframework.jdbc.object.StoredProcedure {

	public StoredProcedure(DataSource ds, String name, boolean isFunction) {
		super(ds, name);
		// The function flag has to be in place before the first execute, because the call string
		// is built at compile time.
		setFunction(isFunction);
	}

	/**
	 * 声明 IN 参数
	 */
	public void declareParameter(String name, int sqlType) {
		// sqlType is a java.sql.Types constant.
		declareParameter(new SqlParameter(name, sqlType));
	}

	/**
	 * 声明 OUT 参数（函数的返回值也用它声明，并且最先声明）
	 */
	public void declareOutParameter(String name, int sqlType) {
		declareParameter(new SqlOutParameter(name, sqlType));
	}
}
