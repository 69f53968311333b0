/*
 * Builds one 25-row table and checks the DAO's read methods against it: paged and unpaged record
 * sets, data sets, single records and typed scalars. Each id n has name "n" plus n and amount n
 * times 1.5. The info helper joins four paging numbers into one string, so a single assertion
 * checks all of them, and map turns alternating arguments into a named-parameter map. All tests
 * share the static dao and the table. Only pages changes dao state, the query limit, and it
 * restores that in a finally block.
 */
package org.evranex.sql.dao;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.evranex.sql.TestDB;
import org.evranex.sql.data.AbstractSet;
import org.evranex.sql.data.DataSet;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.data.RcdSet;
import org.evranex.sql.sql.builder.SE;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries on MariaDB: record sets with page infos, data sets, single records and scalars.
 */
public class QueryTest {

	static MySqlDAO dao;

	@BeforeClass
	public static void setUp() {
		dao = TestDB.dao();
		// seq_1_to_25 is MariaDB's sequence-engine table, so the insert yields ids 1 to 25 with
		// amounts such as 7 × 1.5 = 10.50.
		TestDB.run(dao.getDataSource(), "drop table if exists t3_q",
				"create table t3_q (id int primary key, name varchar(20), amount decimal(10,2), d datetime, t time)",
				"insert into t3_q select seq, concat('n', seq), seq * 1.5, '2024-01-02 03:04:05', '10:20:30' from seq_1_to_25");
	}

	/** pageSize, pageIndex, totalRecord, totalPage of a set. */
	static String info(AbstractSet s) {
		return s.getPageSize() + " " + s.getPageIndex() + " " + s.getTotalRecord() + " " + s.getTotalPage();
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		// Even positions are keys and odd positions are their values, so kv must have an even
		// length.
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void pages() throws Exception {
		// Page 3 of size 10 over ids 1..25 covers rows 21–25, which gives 5 rows, 25 records and
		// ceil(25/10) = 3 pages.
		RcdSet rs = dao.queryPage("select * from t3_q where id > ? order by id", 10, 3, 0);
		assertEquals(5, rs.size());
		assertEquals(21, rs.getRcd(0).getValue("ID"));
		assertEquals("10 3 25 3", info(rs));
		rs = dao.queryPage("select * from t3_q where id > :min order by id desc", 10, 1, map("min", 5));
		// id > 5 leaves 20 rows, which is 2 pages of 10, and descending order puts 25 first.
		assertEquals("10 1 20 2", info(rs));
		assertEquals(25, rs.getRcd(0).getValue("id"));
		// SE carries the SQL with its arguments. Page 2 of ids 1..20 starts at 11, read here by
		// column index 0.
		rs = dao.queryPage(new SE("select name from t3_q where id <= ? order by id", 20), 10, 2);
		assertEquals("n11", rs.getRcd(0).getValue(0));
		assertEquals("10 2 20 2", info(rs));
		// comments hold no placeholder, and a trailing one doesn't swallow the paging
		rs = dao.queryPage("select id from t3_q where id > ? -- ids?\norder by id -- all", 10, 1, 0);
		// Ten rows and 25 records mean the single argument bound to id > ?, and the appended
		// paging survived the trailing comment.
		assertEquals("10 1 25 3", info(rs));
		assertEquals(10, rs.size());
		// a trailing ";" stays out of the paging clauses
		assertEquals("10 3 25 3", info(dao.queryPage("select id from t3_q where id > :min order by id; ", 10, 3, map("min", 0))));
		assertEquals("n8", dao.queryString("select name from t3_q where id = ?;", 8));
		// past the last page: empty
		assertEquals(0, dao.queryPage("select * from t3_q", 10, 4).size());
		// a query with its own limit pages inside it
		rs = dao.queryPage("select id from t3_q order by id desc limit 7", 5, 2);
		// The inner limit caps the total at 7 (ids 25..19). Page 2 of size 5 holds rows 6–7, so it
		// starts at 20.
		assertEquals("5 2 7 2", info(rs));
		assertEquals(20, rs.getRcd(0).getValue(0));
		// unpaged: all rows, one page
		assertEquals("0 1 25 1", info(dao.query("select * from t3_q")));
		assertEquals("0 1 3 1", info(dao.query("select * from t3_q where id < :n", map("n", 4))));
		assertEquals("0 1 4 1", info(dao.query("select * from t3_q where id < ?", 5)));
		// The cap of 7 trims the 25 rows. Setting -1 in finally restores the uncapped behaviour
		// that the other tests on the shared dao expect.
		dao.setQueryLimit(7);
		try {
			assertEquals(7, dao.queryDataSet("select * from t3_q", false).size());
			assertEquals(3, dao.queryRecord("select id from t3_q where id = 3").getValue(0));
		} finally {
			dao.setQueryLimit(-1);
		}
	}

	@Test
	public void dataSets() throws Exception {
		DataSet ds = dao.queryDataSet("select id, name from t3_q where id > ? order by id", false, 20);
		assertEquals(5, ds.size());
		assertEquals("n21", ds.get(0).get("name"));
		// A data set carries the same paging info as a record set: 5 records, unpaged.
		assertEquals("0 1 5 1", info(ds));
		ds = dao.queryDataSetPage("select id from t3_q where id > :min order by id", 10, 3, false, map("min", 0));
		assertEquals("10 3 25 3", info(ds));
		assertEquals(21, ds.get(0).get("id"));
		ds = dao.queryDataSetPage(new SE("select id from t3_q order by id"), 10, 2, true);
		assertEquals(11, ds.get(0).get("id"));
		assertEquals(2, dao.queryDataSet("select * from t3_q where id < :n", true, map("n", 3)).size());
	}

	@Test
	public void records() {
		Rcd r = dao.queryRecord("select * from t3_q where name = ?", "n7");
		// Id 7 gives 7 × 1.5 = 10.50 at the column's scale of 2. BigDecimal.equals compares scale,
		// so "10.5" would not match.
		assertEquals(new BigDecimal("10.50"), r.getValue("AMOUNT"));
		// A query with no row yields null, not an exception.
		assertNull(dao.queryRecord("select * from t3_q where id = ?", 99));
		assertNull(dao.queryRecord("select * from t3_q where id = :id", map("id", 99)));
		assertEquals(8, dao.queryRecord("select * from t3_q where id = :id", map("id", 8)).getValue(0));
		// any single query: own order and limit, join with same column names, union, aggregate
		assertEquals(25, dao.queryRecord("select id from t3_q order by id desc").getValue(0));
		assertEquals(23, dao.queryRecord("select id from t3_q order by id desc limit 2 offset 2").getValue(0));
		// a.* contributes five columns (id, name, amount, d, t), so index 5 is b.id. For a.id 25
		// that is 25 − 1 = 24.
		assertEquals(24, dao.queryRecord("select * from t3_q a join t3_q b on b.id = a.id - 1 order by a.id desc limit 2").getValue(5));
		assertEquals(2, dao.queryRecord("select 2 x union select 3").getValue(0));
		// The count comes back as a Long from the driver, hence 25L.
		assertEquals(25L, dao.queryObject("select count(1) from t3_q"));
		assertEquals(5, dao.queryRecord("select * from t3_q where id = ? for update", 5).getValue(0));
	}

	@Test
	public void scalars() {
		assertEquals("n3", dao.queryObject("select name from t3_q where id = ?", 3));
		assertEquals("n3", dao.queryObject("select name from t3_q where id = :id", map("id", 3)));
		assertEquals("n3", dao.queryObject(new SE("select name from t3_q where id = ?", 3)));
		// No matching row gives a null scalar.
		assertNull(dao.queryObject("select name from t3_q where id = 0"));
		assertEquals(Integer.valueOf(25), dao.queryInteger("select max(id) from t3_q"));
		assertEquals(Integer.valueOf(4), dao.queryInteger("select id from t3_q where name = :n", map("n", "n4")));
		assertEquals(Long.valueOf(25), dao.queryLong("select count(*) from t3_q where id > ?", 0));
		assertEquals(Long.valueOf(3), dao.queryLong(new SE("select count(*) from t3_q where id < ?", 4)));
		// Id 2 gives an amount of 3.00, converted to a Double of 3.0.
		assertEquals(Double.valueOf(3.0), dao.queryDouble("select amount from t3_q where id = ?", 2));
		assertEquals(new BigDecimal("4.50"), dao.queryBigDecimal("select amount from t3_q where id = :id", map("id", 3)));
		assertEquals("n9", dao.queryString("select name from t3_q where id = ?", 9));
		// A count of 1 reads as true.
		assertTrue(dao.queryBoolean("select count(*) from t3_q where id = ?", 1));
		Timestamp ts = Timestamp.valueOf("2024-01-02 03:04:05");
		assertEquals(ts, dao.queryTimestamp("select d from t3_q where id = ?", 1));
		// Only the instant is compared, so the type returned by queryDate need not equal
		// Timestamp.
		assertEquals(ts.getTime(), dao.queryDate("select d from t3_q where id = :id", map("id", 1)).getTime());
		assertEquals("10:20:30", dao.queryTime("select t from t3_q where id = ?", 1).toString());
	}
}
