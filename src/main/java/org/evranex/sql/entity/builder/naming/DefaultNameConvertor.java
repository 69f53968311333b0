/*
 * Derives package, class, property and accessor names and join ids from table and column names
 * using only string rules. getClassName, getPropertyName and the accessor names all go through
 * toClassNameStyle, so a change there renames every generated member.
 */
package org.evranex.sql.entity.builder.naming;

import org.evranex.sql.meta.DBTypeCategery;

/**
 * 默认命名转换器. Names are split at every character that is not a letter or digit, e.g. table
 * "crm_user_role" gives class "CrmUserRole" in the short package "crm" (the part before the first
 * '_', or "common" when the table name has none); column "user_id" gives property "userId",
 * getter "getUserId" ("isUserId" for bool columns) and setter "setUserId". It has no state, so the
 * code generator and Joinner compute the same join ids.
 */
public class DefaultNameConvertor implements INameConvertor {

	public DefaultNameConvertor() {
	}

	@Override
	public String getPackageName(String tableName) {
		int i = tableName.indexOf('_');
		// i <= 0 also covers a name that starts with '_', e.g. "_tmp" gives common.
		if (i <= 0) {
			return "common";
		}
		// The prefix is lower-cased and reduced to letters and digits, e.g. "Crm-X_user" gives
		// "crmx".
		return tableName.substring(0, i).toLowerCase().replaceAll("[^a-z0-9]", "");
	}

	/**
	 * Each part between non-alphanumeric characters starts upper case; a part written all in upper
	 * case is lower-cased first, e.g. "USER_ID" and "user_id" give "UserId", "userId" gives "UserId".
	 * A leading digit gets a "_" prefix.
	 */
	@Override
	public String toClassNameStyle(String name) {
		StringBuilder sb = new StringBuilder();
		// The regex treats a run of separators as one split, so "a__b" gives "AB"; a leading
		// separator yields an empty first part, which is skipped.
		for (String part : name.split("[^A-Za-z0-9]+")) {
			if (part.length() == 0) continue;
			// A part with no lower-case letters counts as upper case; a digit-only part such as
			// "2" is left as it is.
			if (part.equals(part.toUpperCase())) {
				part = part.toLowerCase();
			}
			sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		// E.g. "2fa_code" builds "2faCode" and returns "_2faCode".
		if (sb.length() > 0 && Character.isDigit(sb.charAt(0))) {
			sb.insert(0, '_');
		}
		return sb.toString();
	}

	@Override
	public String getClassName(String tableName) {
		return toClassNameStyle(tableName);
	}

	@Override
	public String getPropertyName(String columnName) {
		String name = toClassNameStyle(columnName);
		// An empty result, e.g. from a name made only of separators, is returned as it is rather
		// than failing on charAt(0).
		if (name.length() == 0) return name;
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	@Override
	public String getSetMethodName(String columnName, DBTypeCategery type) {
		// The type is ignored, so setters are named the same way for every column type.
		return "set" + toClassNameStyle(columnName);
	}

	@Override
	public String getGetMethodName(String columnName, DBTypeCategery type) {
		if (type == DBTypeCategery.bool) {
			return "is" + toClassNameStyle(columnName);
		}
		return "get" + toClassNameStyle(columnName);
	}

	/**
	 * Rcd reads every type through getValue.
	 */
	@Override
	public String getRcdGetMethodName(DBTypeCategery type) {
		return "getValue";
	}

	/**
	 * The lower-cased table and fields, e.g. ("Role", {"id",null}, {null,"id"}, {"user_id","role_id"})
	 * gives "role:id,:,id:user_id,role_id". A null entry is written as empty, and null or empty
	 * relation fields give the same id.
	 */
	@Override
	public String getJoinId(String tableName, String[] fieldsA, String[] fieldsB, String[] relationFields) {
		return tableName.toLowerCase() + ":" + join(fieldsA) + ":" + join(fieldsB) + ":" + join(relationFields);
	}

	private String join(String[] fields) {
		if (fields == null) return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) sb.append(",");
			if (fields[i] != null) sb.append(fields[i].trim().toLowerCase());
		}
		return sb.toString();
	}
}
