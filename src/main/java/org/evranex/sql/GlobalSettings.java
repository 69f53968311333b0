/*
 * Holds the package name and version constants, plus two reassignable static defaults: MySQL as
 * the SQL dialect and NONE as the data name format.
 */
package org.evranex.sql;

import org.evranex.sql.data.DataNameFormat;
import org.evranex.sql.dialect.SQLDialect;

public class GlobalSettings {

	public static final String TITY_SQL_PACKAGE = "org.evranex.sql";

	public static final String version = "0.0.8";

	public static SQLDialect DEFAULT_SQL_DIALECT = SQLDialect.MySQL;

	public static DataNameFormat DEFAULT_DATA_NAME_FORMAT = DataNameFormat.NONE;

}
