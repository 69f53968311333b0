/*
 * Configures id generation for one column; the string constants are the values that type accepts.
 */
package org.evranex.sql.entity.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares how Entity.generateId fills an id column, on the column's getter. type is NONE,
 * SNOWFLAKE, SUID, UUID or the name of a SequenceType; for a sequence, name is the sequence, and
 * length and fetchSize are used when the sequence is created.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IdGenerator {
	/**
	 * type is a String, not an enum, so it can also name a SequenceType; these constants are the
	 * fixed choices.
	 */
	String NONE = "NONE";
	String SNOWFLAKE = "SNOWFLAKE";
	String SUID = "SUID";
	String UUID = "UUID";
	// one constant per SequenceType, valued with its exact name
	String NUMBER = "NUMBER";
	/**
	 * E.g. with length 6, a PAD sequence value 42 becomes 000042.
	 */
	String PAD = "PAD";

	String type() default NONE;

	/**
	 * 序列名称
	 */
	String name() default "";

	/**
	 * 序列值长度 (digits a PAD value is zero-padded to; 0 pads nothing)
	 */
	int length() default 0;

	/**
	 * 每次从数据库取出的序列值个数
	 */
	int fetchSize() default 4;
}
