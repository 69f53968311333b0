/*
 * Writes one treaty column into an INSERT or UPDATE statement. process4Insert and process4Update
 * find the column among the statement's columns or SET items, turn the statement's own value into
 * a Java value with resolve, ask the subclass's getDefaultValue for the value to write, and put it
 * back through toExpr, either as an SQL expression or as a fresh entry in the shared parameter
 * map. The statement and the map are changed in place; nothing is returned.
 */
package org.evranex.sql.filter.impl.treaty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;

import org.evranex.sql.dao.treaty.DBTreaty;
import org.evranex.sql.dialect.SQLDialect;
import org.evranex.sql.filter.SQLFilterObject;
import org.evranex.sql.meta.DBColumnMeta;

/**
 * 约定字段 值处理器 <p>
 *
 * Fills or normalises one treaty column of an INSERT or UPDATE statement. The value comes from
 * getDefaultValue (defined by the *Hanlder bases, with the raw defaults and the cast of each impl
 * handler). An SQL expression result (e.g. now(), version + 1) goes into the statement as it is; a
 * plain value is bound as a new named parameter ":treaty_&lt;column&gt;" added to the parameters.
 */
public abstract class ValueHandler {

	private static final String PARAM_PREFIX = "treaty_";

	/**
	 * The filter this handler works for; the user-id handlers read the current login user id from
	 * it.
	 */
	private TreatyValueSQLFilter filter;

	public ValueHandler(TreatyValueSQLFilter filter) {
		this.filter = filter;
	}

	public TreatyValueSQLFilter getFilter() {
		return filter;
	}

	/**
	 * The raw value of the column in a new row (insert).
	 */
	protected abstract Object getDefaultRawInitValue(DBTreaty treaty);

	/**
	 * The raw value of the column when a row changes (update).
	 */
	protected abstract Object getDefaultRawModifyValue(DBTreaty treaty);

	/**
	 * Converts a raw value (a default or the statement's value) to the value written.
	 */
	protected abstract Object castRawValue(Object raw, DBTreaty treaty);

	/**
	 * The value to write for the column: the default when value is null, else value checked and cast.
	 */
	public abstract Object getDefaultValue(DBColumnMeta cm, DBTreaty treaty, Object value, boolean isUpdate);

	/**
	 * The index of the SET item whose column is field, or -1. Names are compared without quotes or
	 * table prefix, ignoring case.
	 */
	public static int getFieldIndexInItems(String field, List<SQLUpdateSetItem> items, SQLDialect dialect) {
		// The SET items' column expressions are collected so SET items and insert columns share
		// one matching routine.
		List<SQLExpr> columns = new ArrayList<SQLExpr>();
		for (SQLUpdateSetItem item : items) columns.add(item.getColumn());
		return getFieldIndexInColumns(field, columns, dialect);
	}

	private static int getFieldIndexInColumns(String field, List<SQLExpr> columns, SQLDialect dialect) {
		// The field is simplified once; each column expression is printed with toString and
		// simplified the same way, and when a column appears twice the first match wins.
		String f = dialect.getDialectProcessor().simplifyTableName(field);
		for (int i = 0; i < columns.size(); i++) {
			String name = dialect.getDialectProcessor().simplifyTableName(columns.get(i).toString());
			if (name.equalsIgnoreCase(f)) return i;
		}
		return -1;
	}

	/**
	 * Every VALUES row gets the column: a value the row gives is checked and cast (a null value or
	 * NULL takes the init default); when the statement lacks the column, it is added with the init
	 * default in each row.
	 */
	public void process4Insert(DBColumnMeta column, DBTreaty treaty, SQLFilterObject sqlobj) {
		SQLInsertStatement ins = sqlobj.getInsertStatement();
		int index = getFieldIndexInColumns(column.getColumn(), ins.getColumns(), sqlobj.getDialect());
		// The column is appended once, before any row is touched, so adding one value at the end
		// of each row below keeps every row aligned with the column list.
		if (index == -1) ins.addColumn(new SQLIdentifierExpr(column.getColumn()));
		for (SQLInsertStatement.ValuesClause vc : ins.getValuesList()) {
			if (index == -1) {
				Object value = getDefaultValue(column, treaty, null, false);
				vc.addValue(toExpr(value, column, sqlobj));
			} else {
				// The row's own value is resolved first, so a parameter or NULL reaches
				// getDefaultValue as a Java value (null for NULL or an unknown parameter name),
				// while any other expression is passed as the SQLExpr itself.
				Object value = getDefaultValue(column, treaty, resolve(vc.getValues().get(index), sqlobj), false);
				SQLExpr expr = toExpr(value, column, sqlobj);
				// The new expression is linked to its row before it replaces the old value,
				// keeping the Druid tree's parent links consistent.
				expr.setParent(vc);
				vc.getValues().set(index, expr);
			}
		}
	}

	/**
	 * override true: the filter fills the column itself, replacing the value the statement gives or
	 * adding the SET item when missing (update user and time, delete user and time, version).
	 * override false: only the value the statement gives is normalised (the deleted flag); the item is
	 * kept and its value cast, and nothing is added when it is missing.
	 */
	public void process4Update(DBColumnMeta column, DBTreaty treaty, SQLFilterObject sqlobj, boolean override) {
		SQLUpdateStatement update = sqlobj.getUpdateStatement();
		int index = getFieldIndexInItems(column.getColumn(), update.getItems(), sqlobj.getDialect());
		if (index == -1) {
			if (!override) return;
			Object value = getDefaultValue(column, treaty, null, true);
			update.addItem(new SQLUpdateSetItem(new SQLIdentifierExpr(column.getColumn()), toExpr(value, column, sqlobj)));
		} else {
			SQLUpdateSetItem item = update.getItems().get(index);
			// With override the statement's value is dropped by passing null, so the handler's
			// default always wins, even when the UPDATE already sets the column itself.
			Object value = getDefaultValue(column, treaty, override ? null : resolve(item.getValue(), sqlobj), true);
			SQLExpr expr = toExpr(value, column, sqlobj);
			expr.setParent(item);
			item.setValue(expr);
		}
	}

	/**
	 * A ":name" reference gives its parameter value and NULL gives null; other expressions are
	 * returned as they are.
	 */
	private Object resolve(SQLExpr expr, SQLFilterObject sqlobj) {
		if (expr instanceof SQLNullExpr) return null;
		if (expr instanceof SQLVariantRefExpr) {
			String name = ((SQLVariantRefExpr) expr).getName();
			// Map keys carry no ':' (see getParams), so a leading ':' in the reference name is
			// removed before the lookup; a name missing from the map yields null.
			if (name.startsWith(":")) name = name.substring(1);
			return sqlobj.getParams().get(name);
		}
		return expr;
	}

	/**
	 * An SQL expression is used as it is; a plain value is bound as a new named parameter.
	 */
	private SQLExpr toExpr(Object value, DBColumnMeta column, SQLFilterObject sqlobj) {
		if (value instanceof SQLExpr) return (SQLExpr) value;
		Map<String, Object> params = sqlobj.getParams();
		String base = PARAM_PREFIX + column.getColumn();
		String name = base;
		// Picks the first free name: with treaty_version and treaty_version_1 already present the
		// value goes in as treaty_version_2, so each row of a multi-row insert gets its own
		// parameter and no existing parameter is overwritten.
		for (int i = 1; params.containsKey(name); i++) name = base + "_" + i;
		params.put(name, value);
		return new SQLVariantRefExpr(":" + name);
	}

}
