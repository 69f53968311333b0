/*
 * Maps a database column type, given by name, length and scale, to one of a fixed set of Java-side
 * categories, and converts values into the category's Java type. Each constant carries the Java
 * class it stands for and a digital flag for numeric kinds. parseFromDBType chooses the category
 * and cast turns a raw value into that type through DataParser.
 */
package org.evranex.sql.meta;

import java.sql.Timestamp;
import java.util.Date;

import org.evranex.commons.lang.DataParser;

/**
 * 对应Java中类型的枚举列表
 * 
 */
public enum DBTypeCategery
{
    /**
     * The digital flag is true only for integer, biginteger and number; clob shares String with
     * string, and blob holds byte arrays.
     */
    string(String.class, false), date(Date.class, false), timestamp(Timestamp.class, false), integer(Integer.class,
	    true), biginteger(Long.class, true), number(Double.class, true), bool(Boolean.class,
		    false), clob(String.class, false), blob(byte[].class, false);
    private Class<?> type = null;

    public Class<?> getType()
    {
	return type;
    }

    private boolean digital;

    public boolean isDigital()
    {
	return digital;
    }

    private DBTypeCategery(Class<?> type, boolean digital)
    {
	this.type = type;
	this.digital = digital;
    }

    /**
     * A null value stays null; string, date, number and integer go through the matching DataParser
     * call, while bool, timestamp, clob and blob return the value unchanged.
     */
    public Object cast(Object val)
    {
	if (val == null) return null;
	if (this == DBTypeCategery.string) { return DataParser.parseString(val); }
	if (this == DBTypeCategery.date) { return DataParser.parseDate(val); }
	if (this == DBTypeCategery.number) { return DataParser.parseDouble(val); }
	if (this == DBTypeCategery.integer)
	{
	    return DataParser.parseInteger(val);
	}
	if (this == DBTypeCategery.biginteger)
	{
	    // Long parsing is tried first, and the BigInteger parse is used only when it yields null.
	    Long valLong = DataParser.parseLong(val);
	    if (valLong != null) return valLong;
	    return DataParser.parseBigInteger(val).longValue();
	}
	if (this == DBTypeCategery.bool) { return val; }
	return val;
    }

    /**
     * Checks run in a fixed order: exact type names, then the numeric family, then date names,
     * then any name containing timestamp, then length 1. A null len or scale counts as 0, so
     * number with no precision gives integer, number(10,2) gives number, number(12,0) gives
     * biginteger, and varchar(1) gives bool.
     */
    public static DBTypeCategery parseFromDBType(DBType dbType, String dbDataType, Integer len, Integer scale)
    {
	if (len == null) len = 0;
	if (scale == null) scale = 0;
	// dbDataType must not be null; lowering it here matters because the later exact equals and
	// contains tests are case-sensitive.
	dbDataType = dbDataType.toLowerCase();
	if ("int".equalsIgnoreCase(dbDataType) || "integer".equalsIgnoreCase(dbDataType))
	{ return DBTypeCategery.integer; }
	if ("bigint".equalsIgnoreCase(dbDataType)) { return DBTypeCategery.biginteger; }
	if ("clob".equalsIgnoreCase(dbDataType)) { return DBTypeCategery.clob; }
	if ("blob".equalsIgnoreCase(dbDataType)) { return DBTypeCategery.blob; }
	if ("number".equalsIgnoreCase(dbDataType) || "numeric".equalsIgnoreCase(dbDataType)
		|| "decimal".equalsIgnoreCase(dbDataType) || "double".equalsIgnoreCase(dbDataType)
		|| "float".equalsIgnoreCase(dbDataType))
	{
	    // Numeric types with decimals map to number, and so do double and float, which hold
	    // decimals whatever their scale. On Oracle as elsewhere, 9 digits fit an int
	    // (999,999,999 < 2,147,483,647), and 10 or more map to biginteger.
	    if (scale > 0 || "double".equals(dbDataType) || "float".equals(dbDataType)) return DBTypeCategery.number;
	    if (dbType == DBType.ORACLE && len <= 9) return DBTypeCategery.integer;
	    if (len <= 9) return DBTypeCategery.integer;
	    return DBTypeCategery.biginteger;
	}
	if ("date".equalsIgnoreCase(dbDataType) || "datetime".equalsIgnoreCase(dbDataType))
	    return DBTypeCategery.date;
	// Matches any name containing timestamp, such as timestamp with time zone.
	if (dbDataType.contains("timestamp")) return DBTypeCategery.timestamp;
	// Any remaining type of length 1, for example char(1), becomes bool; a length given as null
	// counts as 0 and stays string.
	if (len == 1) return DBTypeCategery.bool;
	return DBTypeCategery.string;
    }
}
