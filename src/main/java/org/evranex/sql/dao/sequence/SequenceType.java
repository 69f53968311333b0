package org.evranex.sql.dao.sequence;

/**
 * 序列类型：决定序列存储过程(NEXT_VAL)如何把数值格式化为序列值；LENGTH 为补零后的数字位数。
 * The names are stored in SYS_SEQUENCE.TYPE and mirrored by the IdGenerator type constants.
 */
public enum SequenceType {
	/**
	 * 普通数字，如 123
	 */
	NUMBER,
	/**
	 * 左侧补零到 LENGTH 位的数字，如 LENGTH 6 时为 000123；超过 LENGTH 位时不截断
	 */
	PAD
}
