/*
 * Holds the table conventions used by the data access layer: the values written for logical true
 * and false, and the names of the convention columns. It also lists the tables exempt from the
 * conventions and says whether updates or deletes may run without a WHERE. Every setting has a
 * default and a setter, so it can be configured as a bean or left as is.
 */
package org.evranex.sql.dao.treaty;

import org.evranex.sql.dialect.DialectProcessor;

/**
 * 数据表约定：逻辑“是/否”的取值、约定字段（逻辑删除、版本、创建/修改/删除的人和时间）的字段名、
 * 不受约定处理的表，以及是否允许无条件的更新。可作为 Spring Bean 配置。
 */
public class DBTreaty {

	/**
	 * The defaults are the strings "1" and "0". They can be set to any object, such as an Integer
	 * or Boolean, and are read back as is.
	 */
	private Object trueValue = "1";
	private Object falseValue = "0";
	private String deletedField = "deleted";
	private String versionField = "version";
	private String createUserIdField = "create_by";
	private String createTimeField = "create_time";
	private String updateUserIdField = "update_by";
	private String updateTimeField = "update_time";
	private String deleteUserIdField = "delete_by";
	private String deleteTimeField = "delete_time";
	/**
	 * The Integer 0 by default.
	 */
	private Object initVersion = 0;
	/**
	 * Empty by default, so no table is excluded; isExcludeTable also treats null as none.
	 */
	private String[] excludeTables = new String[0];
	/**
	 * False by default.
	 */
	private boolean allowUpdateWithoutWhere = false;

	/**
	 * 全部约定字段的字段名
	 */
	public String[] getFields() {
		// Returns a new array on each call, always in this order. A field name set to null appears
		// as null.
		return new String[] { deletedField, versionField, createUserIdField, createTimeField, updateUserIdField, updateTimeField,
				deleteUserIdField, deleteTimeField };
	}

	/**
	 * 是否为不做约定处理的表（不区分大小写；SQL 中的引号不计）
	 */
	public boolean isExcludeTable(String table) {
		// A null list or a null name means the table is not excluded.
		if (excludeTables == null || table == null) {
			return false;
		}
		// Only the given name is simplified. The configured names are compared as they are,
		// ignoring case.
		table = new DialectProcessor().simplifyTableName(table);
		for (String t : excludeTables) {
			// A null entry in excludeTables never matches.
			if (table.equalsIgnoreCase(t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 逻辑“是”值
	 */
	public Object getTrueValue() {
		return trueValue;
	}

	public void setTrueValue(Object trueValue) {
		this.trueValue = trueValue;
	}

	/**
	 * 逻辑“否”值
	 */
	public Object getFalseValue() {
		return falseValue;
	}

	public void setFalseValue(Object falseValue) {
		this.falseValue = falseValue;
	}

	public String getDeletedField() {
		return deletedField;
	}

	public void setDeletedField(String deletedField) {
		this.deletedField = deletedField;
	}

	public String getVersionField() {
		return versionField;
	}

	public void setVersionField(String versionField) {
		this.versionField = versionField;
	}

	public String getCreateUserIdField() {
		return createUserIdField;
	}

	public void setCreateUserIdField(String createUserIdField) {
		this.createUserIdField = createUserIdField;
	}

	public String getCreateTimeField() {
		return createTimeField;
	}

	public void setCreateTimeField(String createTimeField) {
		this.createTimeField = createTimeField;
	}

	public String getUpdateUserIdField() {
		return updateUserIdField;
	}

	public void setUpdateUserIdField(String updateUserIdField) {
		this.updateUserIdField = updateUserIdField;
	}

	public String getUpdateTimeField() {
		return updateTimeField;
	}

	public void setUpdateTimeField(String updateTimeField) {
		this.updateTimeField = updateTimeField;
	}

	public String getDeleteUserIdField() {
		return deleteUserIdField;
	}

	public void setDeleteUserIdField(String deleteUserIdField) {
		this.deleteUserIdField = deleteUserIdField;
	}

	public String getDeleteTimeField() {
		return deleteTimeField;
	}

	public void setDeleteTimeField(String deleteTimeField) {
		this.deleteTimeField = deleteTimeField;
	}

	/**
	 * 新增记录时版本字段的初始值
	 */
	public Object getInitVersion() {
		return initVersion;
	}

	public void setInitVersion(Object initVersion) {
		this.initVersion = initVersion;
	}

	public String[] getExcludeTables() {
		return excludeTables;
	}

	/**
	 * The array is kept as given, not copied, and getExcludeTables returns that same array.
	 */
	public void setExcludeTables(String[] excludeTables) {
		this.excludeTables = excludeTables;
	}

	/**
	 * 是否允许没有 where 条件的更新(删除也使用该设置)
	 */
	public boolean isAllowUpdateWithoutWhere() {
		return allowUpdateWithoutWhere;
	}

	public void setAllowUpdateWithoutWhere(boolean allowUpdateWithoutWhere) {
		this.allowUpdateWithoutWhere = allowUpdateWithoutWhere;
	}
}
