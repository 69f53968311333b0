/*
 * Uses Druid to parse SQL text and walk its syntax tree. getAllTables runs a new TableVisitor over
 * the parsed statements and returns the names it gathered. getCountSQL turns a query into its
 * count query: it rewrites with PagerUtils and falls back to wrapping the query in a derived table
 * when the rewrite is unusable. No state is kept between calls.
 */
package org.evranex.sql.sql.parser;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.PagerUtils;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.dialect.db2.visitor.DB2ASTVisitor;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitor;
import com.alibaba.druid.sql.dialect.oracle.ast.stmt.OracleSelectTableReference;
import com.alibaba.druid.sql.dialect.oracle.visitor.OracleASTVisitor;
import com.alibaba.druid.sql.dialect.sqlserver.ast.SQLServerSelectQueryBlock;
import com.alibaba.druid.sql.dialect.sqlserver.visitor.SQLServerASTVisitor;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import org.evranex.sql.GlobalSettings;
import org.evranex.sql.sql.builder.SE;
import org.evranex.sql.sql.builder.SQL;
import org.evranex.sql.sql.builder.SubSQL;

/**
 * SQL analysis with Druid: the tables a statement uses, and the count query of a query.
 */
public class SQLParserUtil {

	/**
	 * Collects the name of every table source, "dual" included, without schema or quotes. It
	 * implements the visitor of each supported dialect, since the dialect-specific AST nodes
	 * accept only their own visitor type.
	 */
	private static class TableVisitor extends SQLASTVisitorAdapter
			implements MySqlASTVisitor, OracleASTVisitor, SQLServerASTVisitor, DB2ASTVisitor {

		/**
		 * Duplicates are dropped by exact, case-sensitive comparison, so "USER" and "user" are
		 * both kept.
		 */
		private List<String> tables = new ArrayList<>();

		@Override
		public boolean visit(SQLExprTableSource x) {
			// A null name is skipped rather than added to the list.
			String name = x.getTableName(true);
			if (name != null && !tables.contains(name)) tables.add(name);
			// Returning true lets the visitor go on into child nodes, so tables nested deeper in
			// the statement are reached as well.
			return true;
		}

		@Override
		public boolean visit(OracleSelectTableReference x) {
			// The Oracle table reference is a subclass of SQLExprTableSource but arrives at this
			// overload, so it is routed to the common handler; without this its tables would not
			// be collected.
			return visit((SQLExprTableSource) x);
		}
	}

	/**
	 * The distinct plain table names of all statements in the text, in order of appearance.
	 */
	public static List<String> getAllTables(String sql, DbType dbType) {
		TableVisitor visitor = new TableVisitor();
		// A text Druid cannot parse makes this call throw, unlike getCountSQL, which catches the
		// failure.
		for (SQLStatement statement : SQLUtils.parseStatements(sql, dbType)) {
			statement.accept(visitor);
		}
		// Returns the visitor's own mutable list.
		return visitor.tables;
	}

	/**
	 * The distinct plain table names of the statement, in order of appearance.
	 */
	public static List<String> getAllTables(SQLStatement statement, DbType dbType) {
		TableVisitor visitor = new TableVisitor();
		statement.accept(visitor);
		return visitor.tables;
	}

	/**
	 * The count query of sql, with the count in a column named alias. Druid's PagerUtils.count
	 * simplifies the statement (no order by; a distinct, group by or union is wrapped); when Druid
	 * cannot parse it, or it has its own LIMIT or TOP, it becomes "select count(1) alias from (sql)
	 * PAGED_COUNT". The result is built from the ":name" form of sql and its parameters, so it
	 * renders in both forms. The text is parsed in the dialect of sql,
	 * GlobalSettings.DEFAULT_SQL_DIALECT when it has none.
	 */
	public static SQL getCountSQL(SQL sql, String alias) {
		String text = sql.getNameParameterSQL();
		// Only a SubSQL carries its own dialect; any other SQL uses the global default.
		// getDruidType turns it into the Druid type used for both parsing and printing.
		DbType dbType = (sql instanceof SubSQL ? ((SubSQL) sql).getSQLDialect() : GlobalSettings.DEFAULT_SQL_DIALECT).getDruidType();
		String count = null;
		try {
			// The count text from PagerUtils is parsed again so that its alias, LIMIT and TOP can
			// be inspected on the syntax tree.
			SQLStatement statement = SQLUtils.parseSingleStatement(PagerUtils.count(text, dbType), dbType);
			// A statement that is not a select fails this cast, and the catch below sends it to
			// the wrapped form.
			SQLSelectQueryBlock block = ((SQLSelectStatement) statement).getSelect().getQueryBlock();
			// Renames the first select item, the count, so the caller finds the count under alias
			// whichever path is taken.
			block.getSelectList().get(0).setAlias(alias);
			// Druid keeps the query's own LIMIT or TOP on the count, which then counts every row
			boolean top = block instanceof SQLServerSelectQueryBlock && ((SQLServerSelectQueryBlock) block).getTop() != null;
			// Only a count without LIMIT or TOP is printed back. Otherwise count stays null and
			// the whole query is wrapped, so a "top 3" query counts at most 3 rows.
			if (block.getLimit() == null && !top) count = SQLUtils.toSQLString(statement, dbType);
		} catch (RuntimeException e) {
			// not parsed: wrapped below
		}
		// Example: "select id from t where a = :a" with alias cnt becomes "select count(1) cnt
		// from (select id from t where a = :a) PAGED_COUNT".
		if (count == null) count = "select count(1) " + alias + " from (" + text + ") PAGED_COUNT";
		// The named parameters of sql are reused, so the count binds the same values as the query.
		return new SE(count, sql.getNameParameters());
	}
}
