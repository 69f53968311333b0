/*
 * Holds the metadata of one table column. The type, size, key and nullability fields are
 * package-private so DBMetaData can fill them while reading JDBC metadata, with pk set afterwards
 * when the primary keys are read; outside the package only table, column and comment can be set,
 * and getLabel and getShortComment derive display text from the comment.
 */
package org.evranex.sql.meta;

/**
 * 数据表字段的元数据：名称、注释、类型、长度、精度、是否主键、是否自增、是否可空。
 * <p>
 * Filled by DBMetaData from the JDBC metadata; DefaultColumnMetas users build instances with the
 * no-arg constructor and the table, column and comment setters.
 */
public class DBColumnMeta {

	private String table;
	private String column;
	private String comment;
	String dbType;
	Integer dataLength;
	Integer precision;
	Integer scale;
	/**
	 * Defaults for an instance built by hand: nullable, not a key, not auto-increment.
	 */
	boolean nullable = true;
	boolean pk = false;
	boolean autoIncrease = false;
	DBTypeCategery dbTypeCatagery;

	public DBColumnMeta() {
	}

	/**
	 * 所属表名，为 null 时表示不限定表
	 */
	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	/**
	 * 字段注释，格式: 显示名;详细说明
	 */
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * The display name: the part of the comment before ';' (or the whole comment), cleaned like
	 * getShortComment. A blank comment gives the column name.
	 */
	public String getLabel() {
		String s = getShortComment();
		int i = s.indexOf(';');
		if (i > -1) {
			s = s.substring(0, i).trim();
		}
		// Example: comment "User name;login name\nmore" gives the short comment "User name;login
		// name" and the label "User name"; a comment ";details" leaves an empty part, so the
		// column name is returned.
		return s.length() == 0 ? column : s;
	}

	/**
	 * The first line of the comment without quotes or backslashes, so it can be pasted into a Java
	 * string literal; "" when there is no comment.
	 */
	public String getShortComment() {
		if (comment == null) {
			return "";
		}
		// Trimming comes first so a leading line break does not cut the text down to nothing.
		String s = comment.trim();
		int i = s.indexOf('\n');
		if (i > -1) {
			s = s.substring(0, i);
		}
		return s.replace("\"", "").replace("\\", "").replace("\r", "").replace("\n", "").trim();
	}

	/**
	 * 数据库中的类型名称，如 VARCHAR
	 */
	public String getDbType() {
		return dbType;
	}

	/**
	 * 字符类型的长度，其它类型为 null
	 */
	public Integer getDataLength() {
		return dataLength;
	}

	/**
	 * 数字类型的精度，其它类型为 null
	 */
	public Integer getPrecision() {
		return precision;
	}

	/**
	 * 数字类型的小数位数，没有时为 null
	 */
	public Integer getScale() {
		return scale;
	}

	public boolean isNullable() {
		return nullable;
	}

	public boolean isPK() {
		return pk;
	}

	public boolean isAutoIncrease() {
		return autoIncrease;
	}

	public DBTypeCategery getDBTypeCatagery() {
		return dbTypeCatagery;
	}
}
