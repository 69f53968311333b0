package org.evranex.sql.dao.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库配置：标注在 DAO 子类上，指定数据源、序列数据源、数据表约定、事务管理器的 Bean 名称以及 SQL 文件扫描的包。
 * Empty names are skipped (no bean is looked up; the transaction manager is then looked up by type).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataBase {

	/**
	 * 数据源 Bean 名称
	 */
	String dataSourceBean() default "";

	/**
	 * 序列数据源 Bean 名称，为空时使用 dataSourceBean
	 */
	String sequenceDataSourceBean() default "";

	/**
	 * 数据表约定(DBTreaty) Bean 名称
	 */
	String treatyBean() default "";

	/**
	 * 事务管理器 Bean 名称，为空时按类型查找
	 */
	String transactionManagerBean() default "";

	/**
	 * SQL 文件扫描的包
	 */
	String[] scanPackages() default {};
}
