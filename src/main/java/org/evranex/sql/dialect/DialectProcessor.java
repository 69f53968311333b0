/*
 * Strips quoting characters and qualifiers from identifiers so that names compare in one form.
 */
package org.evranex.sql.dialect;

/**
 * Normalises names for the metadata lookup of a dialect.
 */
public class DialectProcessor {

	/**
	 * Drops quotes and a schema prefix, so "`crm`.`user`" and crm.user both give user; safe for
	 * column names too.
	 */
	public String simplifyTableName(String name) {
		if (name == null) return null;
		name = name.trim().replace("`", "").replace("\"", "").replace("[", "").replace("]", "");
		// lastIndexOf keeps only the part after the final dot, e.g. db.crm.user gives user.
		int i = name.lastIndexOf('.');
		return i > -1 ? name.substring(i + 1) : name;
	}

}
