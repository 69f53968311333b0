package org.evranex.sql.entity.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.evranex.sql.meta.DBTypeCategery;

/**
 * Describes a column on its getter: display label, comment, whether it is an internal (treaty)
 * column, and its type category. Read at runtime through JPAReader.getColumnDesc.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ColumnDesc {
	/**
	 * 显示名
	 */
	String label() default "";

	/**
	 * 详细说明
	 */
	String comment() default "";

	/**
	 * True for the columns of the DAO treaty (deleted, version, create_by ...).
	 */
	boolean internal() default false;

	/**
	 * The type category; bool makes Entity.setValue store the logic values.
	 */
	DBTypeCategery type();
}
