/*
 * Exercises SQL filters on DAOs from TestDB against MariaDB. Rec records the order and statement
 * type in which filters run and rewrites one insert. TableValidateSQLFilter rejects statements
 * that mix table prefixes. Treaty, a TreatyValueSQLFilter, fills audit columns with the static
 * user, which tests reassign between statements, so each write records whoever user holds at
 * execute time. setUp recreates all tables once; t6_tr and t6_ex share one audit column list.
 */
package org.evranex.sql.filter;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;

import org.evranex.sql.TestDB;
import org.evranex.sql.dao.MySqlDAO;
import org.evranex.sql.dao.treaty.DBTreaty;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.exception.SQLValidateException;
import org.evranex.sql.filter.impl.TableValidateSQLFilter;
import org.evranex.sql.filter.impl.treaty.TreatyValueSQLFilter;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SQL filters on MariaDB.
 */
public class FilterTest {

	static DataSource ds = TestDB.dataSource();
	static String user = "u1";

	@BeforeClass
	public static void setUp() {
		String cols = "(id int primary key, name varchar(20), deleted char(1), version int, create_by varchar(10), create_time datetime,"
				+ " update_by varchar(10) not null default '-', update_time datetime null, delete_by varchar(10), delete_time datetime)";
		TestDB.run(ds, "drop table if exists t6_a", "drop table if exists t6_tr", "drop table if exists t6_ex",
				"drop table if exists crm_t6a", "drop table if exists hr_t6b",
				"create table t6_a (id int primary key, name varchar(20))", "create table t6_tr " + cols,
				"create table t6_ex " + cols, "create table crm_t6a (id int)", "create table hr_t6b (id int)");
	}

	static class Rec extends SQLFilter {
		/**
		 * One list is shared by all Rec instances in a test, so the entries show the relative
		 * order of the filters.
		 */
		List<String> log;

		Rec(int p, List<String> log) {
			super("rec", p);
			this.log = log;
		}

		public SQLFilterObject doStatementFilter(SQLFilterObject o) {
			log.add(getPriority() + ":" + o.getStatement().getClass().getSimpleName());
			return o;
		}

		public SQLFilterObject doInsertFilter(SQLFilterObject o) {
			// Only the priority-2 filter rewrites. It replaces the second value with a named
			// :added reference and binds it, so an insert of (1, "given") stores "rewritten".
			if (getPriority() == 2) {
				o.getInsertStatement().getValues().getValues().set(1, new SQLVariantRefExpr(":added"));
				o.getParams().put("added", "rewritten");
			}
			return o;
		}
	}

	static class Treaty extends TreatyValueSQLFilter {
		Treaty() {
			super("treaty", 1);
		}

		/**
		 * Read on every call, so each statement stamps the user set at that moment.
		 */
		public Object getLoginUserId() {
			return user;
		}
	}

	static MySqlDAO treatyDAO(DBTreaty t) {
		// Each call builds a fresh DAO, so a filter or treaty change in one test does not reach
		// another.
		MySqlDAO dao = TestDB.dao();
		dao.setDBTreaty(t);
		dao.addSQLFilter(new Treaty());
		return dao;
	}

	static Rcd row(String table, int id) {
		// Queries through a filterless DAO and returns null when the row is absent, which a later
		// assertion relies on.
		return TestDB.dao().queryRecord("select * from " + table + " where id=?", id);
	}

	static void refused(Runnable r) {
		try {
			r.run();
			// Only SQLValidateException counts as a refusal; any other exception propagates and
			// fails the test.
			fail("not refused");
		} catch (SQLValidateException e) {
		}
	}

	@Test
	public void chainRunsFiltersAndPassesRewrittenSql() {
		List<String> log = new ArrayList<>();
		MySqlDAO dao = TestDB.dao();
		// Priority 2 is added before priority 1, yet the log lists 1 first, so the chain runs
		// filters by priority, not by insertion order.
		dao.addSQLFilter(new Rec(2, log));
		dao.addSQLFilter(new Rec(1, log));
		assertEquals(1, (int) dao.execute("insert into t6_a(id, name) values(?, ?)", 1, "given"));
		assertEquals("rewritten", row("t6_a", 1).getValue("name"));
		assertEquals("[1:MySqlInsertStatement, 2:MySqlInsertStatement]", log.toString());
		log.clear();
		assertEquals("rewritten", dao.queryObject("select name from t6_a where id=?", 1));
		// On the select, the priority-1 filter logs first and the priority-2 filter logs exactly
		// once.
		assertEquals("1:", log.get(0).substring(0, 2));
		assertEquals(1, log.stream().filter(s -> s.startsWith("2:")).count());

		MySqlDAO plain = TestDB.dao();
		// The same insert without filters keeps the supplied name.
		plain.execute("insert into t6_a(id, name) values(:id, :n)", java.util.Map.of("id", 2, "n", "given"));
		assertEquals("given", row("t6_a", 2).getValue("name"));
	}

	@Test
	public void tablePrefixes() {
		MySqlDAO dao = TestDB.dao();
		dao.addSQLFilter(new TableValidateSQLFilter(1));
		// A join that mixes the crm_ and hr_ prefixes is refused, as is an insert-select across
		// them. A single prefix passes.
		refused(() -> dao.query("select a.id from crm_t6a a join hr_t6b b on a.id=b.id"));
		refused(() -> dao.execute("insert into crm_t6a(id) select id from hr_t6b"));
		assertEquals(1, (int) dao.execute("insert into crm_t6a(id) values(?)", 5));
		assertEquals(1, dao.query("select a.id from crm_t6a a join crm_t6a b on a.id=b.id").size());
	}

	@Test
	public void treatyInsert() {
		user = "u1";
		MySqlDAO dao = treatyDAO(new DBTreaty());
		// Both the placeholder row and the literal row get the treaty defaults.
		dao.execute("insert into t6_tr(id, name) values(?, 'a'), (2, 'b')", 1);
		for (int id = 1; id <= 2; id++) {
			Rcd r = row("t6_tr", id);
			assertEquals("0", r.getValue("deleted"));
			assertEquals(0, ((Number) r.getValue("version")).intValue());
			assertEquals("u1", r.getValue("create_by"));
			assertNotNull(r.getValue("create_time"));
			assertEquals("u1", r.getValue("update_by"));
			assertNull(r.getValue("update_time"));
			assertNull(r.getValue("delete_by"));
		}
		// Explicitly supplied deleted and create_by values are kept; true is stored as "1".
		dao.execute("insert into t6_tr(id, deleted, create_by) values(?, ?, ?)", 3, true, "given");
		Rcd r = row("t6_tr", 3);
		assertEquals("1", r.getValue("deleted"));
		assertEquals("given", r.getValue("create_by"));
		// An expression given for version is refused.
		refused(() -> dao.execute("insert into t6_tr(id, version) values(4, 5 + 1)"));
		// A schema-qualified, backquoted table name is still recognised, so create_by is still
		// filled.
		dao.execute("insert into `" + dao.getSchema() + "`.`t6_tr`(id) values(?)", 5);
		assertEquals("u1", row("t6_tr", 5).getValue("create_by"));
	}

	@Test
	public void treatyUpdateAndDelete() {
		DBTreaty t = new DBTreaty();
		MySqlDAO dao = treatyDAO(t);
		dao.execute("insert into t6_tr(id, name) values(?, 'a')", 10);
		user = "u2";
		// A plain update by u2 sets update_by and update_time and raises version from 0 to 1.
		dao.execute("update t6_tr set name=? where id=?", "b", 10);
		Rcd r = row("t6_tr", 10);
		assertEquals("u2", r.getValue("update_by"));
		assertNotNull(r.getValue("update_time"));
		assertEquals(1, ((Number) r.getValue("version")).intValue());

		user = "u3";
		// Setting deleted fills delete_by and delete_time but leaves update_by and version
		// unchanged.
		dao.execute("update t6_tr set deleted=? where id=?", true, 10);
		r = row("t6_tr", 10);
		assertEquals("1", r.getValue("deleted"));
		assertEquals("u3", r.getValue("delete_by"));
		assertNotNull(r.getValue("delete_time"));
		assertEquals("u2", r.getValue("update_by"));
		assertEquals(1, ((Number) r.getValue("version")).intValue());
		dao.execute("insert into t6_tr(id) values(11)");
		// A literal deleted=1 is handled like the bound true value.
		dao.execute("update t6_tr set deleted=1 where id=11");
		assertEquals("u3", row("t6_tr", 11).getValue("delete_by"));

		user = "u4";
		// Clearing deleted together with another change keeps delete_by, stamps update_by with u4,
		// and raises version to 2.
		dao.execute("update t6_tr set deleted='0', name='c' where id=?", 10);
		r = row("t6_tr", 10);
		assertEquals("0", r.getValue("deleted"));
		assertEquals("u3", r.getValue("delete_by"));
		assertEquals("u4", r.getValue("update_by"));
		assertEquals(2, ((Number) r.getValue("version")).intValue());

		// While allowUpdateWithoutWhere is off, update and delete without a where clause are
		// refused and the row keeps "c".
		refused(() -> dao.execute("update t6_tr set name='x'"));
		refused(() -> dao.execute("delete from t6_tr"));
		assertEquals("c", row("t6_tr", 10).getValue("name"));
		t.setAllowUpdateWithoutWhere(true);
		dao.execute("update t6_tr set name='x'");
		assertEquals("x", row("t6_tr", 10).getValue("name"));
		dao.execute("delete from t6_tr where id < 100 and id >= 10");
		assertNull(row("t6_tr", 10));
	}

	@Test
	public void treatyExcludedTableAndMissingTreaty() {
		DBTreaty t = new DBTreaty();
		// The upper-case entry still excludes t6_ex, both unquoted and backquoted, so nothing is
		// stamped.
		t.setExcludeTables(new String[] { "T6_EX" });
		MySqlDAO dao = treatyDAO(t);
		dao.execute("insert into t6_ex(id, name) values(?, 'a')", 1);
		dao.execute("update `t6_ex` set name='b'");
		Rcd r = row("t6_ex", 1);
		assertEquals("b", r.getValue("name"));
		assertNull(r.getValue("create_by"));
		assertNull(r.getValue("version"));
		assertEquals("-", r.getValue("update_by"));

		// A DAO with a treaty filter but a null DBTreaty throws IllegalArgumentException instead
		// of running the update.
		MySqlDAO none = treatyDAO(null);
		try {
			none.execute("update t6_tr set name='x' where id=1");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}
