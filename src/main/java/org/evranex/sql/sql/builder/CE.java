/*
 * Builds an AND-joined SQL WHERE condition through chained calls that each return this. Static
 * helpers turn a value into a LIKE pattern. Most andXxx methods add nothing when the value is null
 * or empty, so optional filters can be passed straight in; andEquals and andNotEquals instead turn
 * null into is null and is not null. fromEntity walks an entity's columns and, through an operator
 * map, picks one of these methods for each column.
 */
package org.evranex.sql.sql.builder;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evranex.commons.lang.StringUtil;
import org.evranex.sql.entity.Entity;
import org.evranex.sql.entity.JPAReader;

/**
 * ============================================================ <br>
 * <b>条件表达式</b><br>
 * 用于组合 SQL 的Where条件而产生的表达式<br>
 * <br>
 * <b>示例 :</b> <br>
 * <br>
 * 创建一个表达式对象 <br>
 * CE ce = CE.create()<br>
 * <br>
 * --------------------------------------------------- <br>
 * <br>
 * 添加 AND连接的表达式 <br>
 * ce.and("f1 = ?" , 1)<br>
 * <br>
 * --------------------------------------------------- <br>
 */
public class CE extends ConditionExpression<CE> implements SQL
{

    /**
     * 创建CE for SQL
     */
    public static CE create()
    {
	return new CE();
    }

    /**
     * The value is trimmed and stripped of % at both ends before being wrapped again; a null
     * result means there is nothing to match. For example, " ab " becomes "%ab%".
     */
    public static String valueOfLike(Object value)
    {
	if (value == null) { return null; }
	String str = pureValue4Like(value);
	return StringUtil.hasContent(str) ? ("%" + str + "%") : null;
    }

    /**
     * Builds a prefix pattern: "ab" becomes "ab%".
     */
    public static String valueOfLeftLike(Object value)
    {
	if (value == null) { return null; }
	String str = pureValue4Like(value);
	return StringUtil.hasContent(str) ? (str + "%") : null;
    }

    /**
     * Builds a suffix pattern: "ab" becomes "%ab".
     */
    public static String valueOfRightLike(Object value)
    {
	if (value == null) { return null; }
	String str = pureValue4Like(value);
	return StringUtil.hasContent(str) ? ("%" + str) : null;
    }

    /**
     * value must not be null; every caller checks this first.
     */
    private static String pureValue4Like(Object value)
    {
	String str = value.toString();
	str = str.trim();
	str = StringUtil.removeFirst(str, "%");
	str = StringUtil.removeLast(str, "%");
	return str;
    }

    public CE()
    {
    }

    /**
     * 构造
     * 
     * @param se
     */
    public CE(SE se)
    {
	// An empty SE is not added, so the CE stays empty.
	if (!se.isEmpty()) and(se);
    }

    public CE(String se, Object... ps)
    {
	// Blank expression text leaves the CE without conditions.
	if (StringUtil.isBlank(se)) return;
	this.and(SE.get(se, ps));
    }

    /**
     * A null value becomes "is null", because "= ?" bound to null matches no row in SQL.
     */
    public CE andEquals(String field, Object value)
    {
	if (value == null)
	    this.and(field + " is null");
	else
	    this.and(field + " = ?", value);
	return this;
    }

    public CE andNotEquals(String field, Object value)
    {
	if (value == null)
	    this.and(field + " is not null");
	else
	    this.and(field + " != ?", value);
	return this;
    }

    public CE andGreaterThan(String field, Object value)
    {
	// Comparison methods drop the condition when the value is null, unlike the equality methods.
	if (value == null) return this;

	this.and(field + " > ?", value);
	return this;
    }

    public CE andLessThan(String field, Object value)
    {
	if (value == null) return this;
	this.and(field + " < ?", value);
	return this;
    }

    public CE andEqualGreaterThan(String field, Object value)
    {
	if (value == null) return this;
	this.and(field + " >=  ?", value);
	return this;
    }

    public CE andEqualLessThan(String field, Object value)
    {
	if (value == null) return this;
	this.and(field + " <=  ?", value);
	return this;
    }

    public CE andLike(String field, Object value)
    {
	if (value == null) return this;
	{
	    // Unlike valueOfLike, the text is not trimmed here; once stripped, empty text adds no
	    // condition.
	    String s = value + "";
	    // 去掉前后的 %
	    s = StringUtil.removeFirst(s, "%");
	    s = StringUtil.removeLast(s, "%");
	    // 添加前后的 %
	    if (StringUtil.isEmpty(s)) return this;
	    s = "%" + s + "%";
	    this.and(field + " like  ?", s);
	    return this;
	}
    }

    public CE andLeftLike(String field, Object value)
    {
	if (value == null) return this;
	String s = value + "";
	// 去掉前后的 %
	s = StringUtil.removeFirst(s, "%");
	s = StringUtil.removeLast(s, "%");
	if (StringUtil.isEmpty(s)) return this;
	// 添加后面的 %
	s = s + "%";
	this.and(field + " like  ?", s);
	return this;
    }

    public CE andRightLike(String field, Object value)
    {
	if (value == null) return this;
	String s = value + "";
	// 去掉前后的 %
	s = StringUtil.removeFirst(s, "%");
	s = StringUtil.removeLast(s, "%");
	if (StringUtil.isEmpty(s)) return this;
	s = "%" + s;
	this.and(field + " like  ?", s);
	return this;
    }

    public CE andStarts(String field, Object value)
    {
	if (value == null) return this;
	// Only an empty String is skipped; values of any other type are bound as given.
	if (value instanceof String && StringUtil.isEmpty(value + "")) return this;
	// instr returning 1 means the value occurs at the first position, so the field starts with it.
	this.and("instr(" + field + ",?) = 1", value);
	return this;
    }

    public CE andEnds(String field, Object value)
    {
	if (value == null) return this;
	if ((value instanceof String) && StringUtil.isEmpty(value + "")) return this;

	// 字段末尾与值等长的部分等于该值，即以该值结尾
	this.and("substr(" + field + ",length(" + field + ")-length(?)+1) = ?", value, value);

	return this;
    }

    /**
     * With one bound missing, the condition becomes an inclusive >= or <=; with both present, it
     * becomes between, which is inclusive in SQL.
     */
    public CE andBetween(String field, Object minValue, Object maxValue)
    {
	if (minValue == null && maxValue == null) return this;
	if (minValue != null && maxValue == null)
	{
	    return this.andEqualGreaterThan(field, minValue);
	}
	else if (minValue == null && maxValue != null)
	{
	    return this.andEqualLessThan(field, maxValue);
	}
	else if (minValue != null && maxValue != null)
	{
	    this.and(field + " between ? and ?", minValue, maxValue);
	}
	return this;
    }

    public CE andIn(String field, ArrayList<Object> items)
    {
	return this.and(new In(field, items));
    }

    public CE andIn(String field, Object... items)
    {
	return this.and(new In(field, items));
    }

    public CE andNotIn(String field, ArrayList<Object> items)
    {
	In in = new In(field, items);
	in.not();
	return this.and(in);
    }

    public CE andNotIn(String field, Object... items)
    {
	In in = new In(field, items);
	in.not();
	return this.and(in);
    }

    /**
     * ops maps a column name to an operator that is trimmed and lowercased, with "=" as the
     * default. pksOnly limits the walk to id columns, and tableAlias prefixes every field. An
     * unrecognised operator with a value falls back to "field = ?".
     */
    public static CE fromEntity(Entity entity, Map<String, String> ops, boolean pksOnly, String tableAlias)
    {
	boolean hasTableAlias = !StringUtil.isBlank(tableAlias);
	CE ce = new CE();
	Object value = null;
	JPAReader r = JPAReader.get(entity);
	for (String field : r.getColumnNames())
	{
	    // 只处理主键字段时
	    if (pksOnly && !r.isIdColumn(field)) continue;
	    value = entity.getValue(field);
	    // A null ops becomes an empty map, so every column uses equality.
	    if (ops == null) ops = new HashMap<String, String>();
	    String op = null;
	    op = ops.get(field);
	    if (op == null) op = "=";
	    // Normalising the operator lets "EQ" or " Like " match the lowercase names below.
	    op = op.trim().toLowerCase();
	    String fld = field;
	    if (hasTableAlias) fld = tableAlias + "." + fld;
	    if (value != null)
	    {
		if ("=".equals(op) || "eq".equals(op))
		{
		    ce.andEquals(fld, value);
		}
		else if ("!=".equals(op) || "<>".equals(op) || "neq".equals(op))
		{
		    ce.andNotEquals(fld, value);
		}
		else if (">".equals(op) || "gt".equals(op))
		{
		    ce.andGreaterThan(fld, value);
		}
		else if (">=".equals(op) || "gteq".equals(op))
		{
		    ce.andEqualGreaterThan(fld, value);
		}
		else if ("<".equals(op) || "lt".equals(op))
		{
		    ce.andLessThan(fld, value);
		}
		else if ("<=".equals(op) || "lteq".equals(op))
		{
		    ce.andEqualLessThan(fld, value);
		}
		else if ("like".equals(op))
		{
		    ce.andLike(fld, value);
		}
		else if ("likeleft".equals(op) || "like-left".equals(op))
		{
		    ce.andLeftLike(fld, value);
		}
		else if ("likeright".equals(op) || "like-right".equals(op))
		{
		    ce.andRightLike(fld, value);
		}
		else if ("starts".equals(op))
		{
		    ce.andStarts(fld, value);
		}
		else if ("ends".equals(op))
		{
		    ce.andEnds(fld, value);
		}
		else if ("in".equals(op) || "nin".equals(op) || "not-in".equals(op) || "notin".equals(op))
		{
		    java.util.List<Object> items = new ArrayList<Object>();
		    // 先尝试按 JSON 数组解析
		    try
		    {
			// The value is first read as a JSON array, so "[1,2]" gives items 1 and 2; a parse
			// failure is ignored and the text fallback below is used.
			JSONArray arr = JSONArray.parseArray(value + "");
			for (int i = 0; i < arr.size(); i++)
			{
			    items.add(arr.get(i));
			}
		    }
		    catch (Exception e)
		    {
		    }

		    // Semicolons take priority over commas, so "a;b,c" gives "a" and "b,c"; text with
		    // neither separator gives a one-item list.
		    if (items.isEmpty())
		    {
			int comma = (value + "").indexOf(",");
			int semicolon = (value + "").indexOf(";");
			if (semicolon != -1)
			{
			    items = java.util.Arrays.asList((value + "").split(";"));
			}
			else if (comma != -1)
			{
			    items = java.util.Arrays.asList((value + "").split(","));
			}
			else
			{
			    items = java.util.Arrays.asList(value + "");
			}
		    }

		    if ("in".equals(op))
		    {
			ce.andIn(fld, items);
		    }
		    else if ("nin".equals(op) || "not-in".equals(op) || "notin".equals(op))
		    {
			ce.andNotIn(fld, items);
		    }
		}
		else
		{
		    ce.and(fld + " = ?", value);
		}
	    }
	    else if (entity.isSettedField(field.toLowerCase()))
	    {
		if (op == null || "=".equals(op) || "eq".equals(op) || "in".equals(op))
		{
		    // 值为空时转换为 is null
		    ce.and(fld + " is null");
		}
		else if (op == null || "!=".equals(op) || "<>".equals(op) || "neq".equals(op) || "nin".equals(op)
			|| "not-in".equals(op) || "notin".equals(op))
		{
		    // 值为空时转换为 is not null
		    ce.and(fld + " is not null");
		}
	    }
	}
	return ce;
    }

    /**
     * Uses equality on every column, with no table alias.
     */
    public static CE fromEntity(Entity entity)
    {
	return CE.fromEntity(entity, null, false, null);
    }

    public static CE fromEntity(Entity entity, boolean pksOnly)
    {
	return CE.fromEntity(entity, null, pksOnly, null);
    }
}
