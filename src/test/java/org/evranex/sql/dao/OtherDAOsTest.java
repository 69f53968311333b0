/*
 * Runs one shared scenario, check, against SQLiteDAO on a temporary SQLite file and against
 * SQLServerDAO and Db2DAO on in-memory H2 in the matching mode. Each test builds its DAO with dao,
 * which recreates t7_item from DDL written for that database and seeds ids 1 to 25. check then
 * tests schema, table meta, paging in both parameter forms, single-row queries, the clock, and a
 * POJO insert that writes the key back. The SQL Server test adds TOP paging and counting; the DB2
 * test adds schema lookup from URLs and through a routing data source.
 */
package org.evranex.sql.dao;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.evranex.sql.TestDB;
import org.evranex.sql.data.RcdSet;
import org.evranex.sql.meta.DBTableMeta;
import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * SQLiteDAO on sqlite-jdbc, SQLServerDAO and Db2DAO on H2 in their modes.
 */
public class OtherDAOsTest {

	/** A POJO of table t7_item. */
	public static class Item {
		Long id;
		String name;
		Integer qty;
	}

	static <T extends SpringDAO> T dao(T dao, String url, String user, String... ddl) {
		dao.setDataSource(new DriverManagerDataSource(url, user, ""));
		// Dropped in its own call so the DDL array can start with create.
		TestDB.run(dao.getDataSource(), "drop table if exists t7_item");
		TestDB.run(dao.getDataSource(), ddl);
		return dao;
	}

	static int id(RcdSet rs, int i) {
		return ((Number) rs.getRcd(i).getValue("ID")).intValue();
	}

	/**
	 * Expects exactly the 25 seeded rows and next key 26, so it must run right after dao builds
	 * the table.
	 */
	static void check(SpringDAO dao, String schema) {
		assertEquals(schema, dao.getSchema());
		// The upper-case T7_ITEM finds the table created as t7_item in all three databases.
		DBTableMeta tm = dao.getTableMeta("T7_ITEM");
		assertEquals(3, tm.getColumns().size());
		assertTrue(tm.getColumn("id").isPK() && tm.getColumn("id").isAutoIncrease());
		assertFalse(tm.isPK("name"));
		assertEquals(25, dao.query("select * from t7_item").size());
		// Ids above 3 in descending order are 25 down to 4, so page 2 of size 10 holds 15 down to
		// 6.
		RcdSet rs = dao.queryPage("select id, name from t7_item where id > ? order by id desc", 10, 2, 3);
		assertEquals(10, rs.size());
		assertEquals(15, id(rs, 0));
		assertEquals(6, id(rs, 9));
		// Ids 4 to 25 in ascending order: page 3 of size 10 holds only 24 and 25.
		rs = dao.queryPage("select id from t7_item where id > :min order by id", 10, 3, Collections.singletonMap("min", 3));
		assertEquals(2, rs.size());
		assertEquals(25, id(rs, 1));
		// The value is read under NAME although the query wrote name.
		assertEquals("n7", dao.queryRecord("select name from t7_item where id = ?", 7).getValue("NAME"));
		assertNull(dao.queryRecord("select name from t7_item where id = ?", 99));
		assertTrue(Math.abs(dao.getDateTime().getTime() - new Date().getTime()) < 60000);
		Item it = new Item();
		it.name = "new";
		assertTrue(dao.insertPOJO(it, "t7_item"));
		// insertPOJO writes the generated key back into id: the 26th row gets 26.
		assertEquals(Long.valueOf(26), it.id);
		assertEquals("new", dao.queryString("select name from t7_item where id = ?", 26));
	}

	@Test
	public void sqlite() throws Exception {
		// A fresh temporary file gives each run an empty database, and deleteOnExit removes it
		// when the JVM ends.
		File f = File.createTempFile("t7db", ".db");
		f.deleteOnExit();
		SQLiteDAO dao = dao(new SQLiteDAO(), "jdbc:sqlite:" + f, null,
				"create table t7_item (id integer primary key autoincrement, name varchar(40), qty int)",
				"insert into t7_item(name, qty) with recursive r(x) as (select 1 union all select x + 1 from r where x < 25) select 'n' || x, x % 5 from r");
		check(dao, "main");
	}

	@Test
	public void sqlServer() {
		SQLServerDAO dao = dao(new SQLServerDAO(), "jdbc:h2:mem:t7mss;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "sa",
				"create table t7_item (id int identity primary key, name varchar(40), qty int)",
				"insert into t7_item(name, qty) select 'n' || x, mod(x, 5) from system_range(1, 25)");
		// H2 reports PUBLIC, its default schema, in this mode.
		check(dao, "PUBLIC");
		// a TOP query is paged as a derived table, and counted as one
		RcdSet rs = dao.queryPage("select top 3 id from t7_item order by id desc", 2, 2);
		assertEquals(24, id(rs, 0));
		// The total is 3, the TOP count, not the table's 25 rows.
		assertEquals(3, rs.getTotalRecord());
		// The positional 20 leaves 5 rows (21 to 25) and TOP 2 caps the count at 2; the named form
		// leaves 15 rows and caps them at 4.
		assertEquals(2, dao.queryPage("select top 2 id from t7_item where id > ?", 5, 1, 20).getTotalRecord());
		assertEquals(4, dao.queryPage("select top 4 id from t7_item where id > :min", 5, 1, Collections.singletonMap("min", 10)).getTotalRecord());
	}

	@Test
	public void db2() {
		Db2DAO dao = dao(new Db2DAO(), "jdbc:h2:mem:t7db2;MODE=DB2;DB_CLOSE_DELAY=-1", "sa",
				"create table t7_item (id int generated always as identity primary key, name varchar(40), qty int)",
				"insert into t7_item(name, qty) select 'n' || x, mod(x, 5) from system_range(1, 25)");
		check(dao, "PUBLIC");
		// A currentSchema property in the URL supplies the schema.
		assertEquals("S", dao.getSchema("jdbc:db2://h:50000/db:currentSchema=S;"));
		// With no such property the result is sa, the user the test connects as.
		assertEquals("sa", dao.getSchema("jdbc:db2://h:50000/db"));
		// on a routing data source the schema follows the current target
		String[] key = { "A" };
		AbstractRoutingDataSource routing = new AbstractRoutingDataSource() {
			protected Object determineCurrentLookupKey() {
				return key[0];
			}
		};
		Map<Object, Object> targets = new HashMap<>();
		for (String k : new String[] { "A", "B" }) {
			// Each target is its own in-memory database, whose INIT creates and selects schema SA
			// or SB.
			targets.put(k, new DriverManagerDataSource("jdbc:h2:mem:t7r" + k + ";MODE=DB2;DB_CLOSE_DELAY=-1;INIT=CREATE SCHEMA IF NOT EXISTS S" + k + "\\;SET SCHEMA S" + k, "sa", ""));
		}
		routing.setTargetDataSources(targets);
		routing.afterPropertiesSet();
		Db2DAO r = new Db2DAO();
		r.setDataSource(routing);
		assertEquals("SA", r.getSchema());
		// The key changes with no new DAO, so the next assertion fails if the schema of target A
		// was kept.
		key[0] = "B";
		assertEquals("SB", r.getSchema());
	}
}
