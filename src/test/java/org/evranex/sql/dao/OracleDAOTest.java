/*
 * Runs OracleDAO against an in-memory H2 database in Oracle mode, with schema T7 created and
 * selected on each connect. T7_ORA has a primary key and T7_ORA_NK has none. The tests check
 * ROWNUM paging with positional and named parameters, single-row queries, server facts, and saves
 * of records, entities and POJOs. The save tests look for "merge into" in dao.toString() to tell a
 * merge from the plain-insert fallback. New rows use ids above 100 so that seeded rows other than
 * 8, 10 and 11 keep their values.
 */
package org.evranex.sql.dao;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.evranex.sql.TestDB;
import org.evranex.sql.dao.clob.OracleClobDAO;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.data.RcdSet;
import org.evranex.sql.data.SaveMode;
import org.evranex.sql.meta.DBTypeCategery;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * OracleDAO on H2 in Oracle mode: ROWNUM paging, MERGE saves and their fallback.
 */
public class OracleDAOTest {

	static OracleDAO dao;

	/** A POJO of table T7_ORA. */
	public static class Item {
		Integer id;
		String name;
		Integer qty;

		Item(Integer id, String name, Integer qty) {
			this.id = id;
			this.name = name;
			this.qty = qty;
		}
	}

	@BeforeClass
	public static void setUp() {
		dao = new OracleDAO();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, since a new
		// one is opened on every call. The escaped "\\;" puts two commands into INIT.
		dao.setDataSource(new DriverManagerDataSource("jdbc:h2:mem:t7ora;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=CREATE SCHEMA IF NOT EXISTS T7\\;SET SCHEMA T7", "T7", ""));
		// Seeds ids 1 to 25 with name "n" plus the id and qty equal to id mod 5; for example, id 8
		// gets "n8" and qty 3.
		TestDB.run(dao.getDataSource(), "drop table if exists T7_ORA", "drop table if exists T7_ORA_NK",
				"create table T7_ORA (ID NUMBER(10) primary key, NAME VARCHAR2(40), QTY NUMBER(10))",
				"create table T7_ORA_NK (NAME VARCHAR2(40), QTY NUMBER(10))",
				"insert into T7_ORA select X, 'n' || X, MOD(X, 5) from SYSTEM_RANGE(1, 25)");
	}

	static String name(int id) {
		return dao.queryString("select NAME from T7_ORA where ID = ?", id);
	}

	static int id(RcdSet rs, int i) {
		// The ID column arrives as some Number type, so it is converted with intValue before
		// comparing.
		return ((Number) rs.getRcd(i).getValue("ID")).intValue();
	}

	@Test
	public void queryPage() {
		// Page size 10, page 2, ids above 3 in descending order: the matches are 25 down to 4, so
		// page 2 holds 15 down to 6.
		RcdSet rs = dao.queryPage("select ID, NAME from T7_ORA where ID > ? and ID <= 25 order by ID desc", 10, 2, 3);
		assertEquals(10, rs.size());
		assertEquals(15, id(rs, 0));
		// PAGED_QUERY_ROWNUM is the row's position in the whole result: id 15 is the 11th row.
		assertEquals(11, ((Number) rs.getRcd(0).getValue("PAGED_QUERY_ROWNUM")).intValue());
		assertEquals(6, id(rs, 9));
		Map<String, Object> ps = new HashMap<>();
		ps.put("min", 3);
		// The named form in ascending order matches ids 4 to 25, so page 2 holds ids 14 to 23.
		rs = dao.queryPage("select ID, NAME from T7_ORA where ID > :min and ID <= 25 order by ID", 10, 2, ps);
		assertEquals(10, rs.size());
		assertEquals("n14", rs.getRcd(0).getValue("NAME"));
		assertEquals("n23", rs.getRcd(9).getValue("NAME"));
		// Quoted column names are paged too: page 3 of ids 4 to 25 holds only 24 and 25.
		assertEquals(2, dao.queryPage("select \"ID\" from T7_ORA where \"ID\" > ? and \"ID\" <= 25", 10, 3, 3).size());
		// Page 0 starts at id 1, the same as page 1 would.
		assertEquals(1, id(dao.queryPage("select ID from T7_ORA order by ID", 10, 0), 0));
	}

	@Test
	public void queryAndServer() {
		assertEquals("n7", dao.queryRecord("select NAME from T7_ORA where ID = ?", 7).getValue("NAME"));
		// No matching row gives null rather than an empty record.
		assertNull(dao.queryRecord("select NAME from T7_ORA where ID = ?", 99));
		assertTrue(Math.abs(dao.getDateTime().getTime() - new Date().getTime()) < 60000);
		// the user's own schema, from the driver or else from OracleDAO
		assertEquals("T7", dao.getSchema());
		assertEquals("T7", dao.getSchema(dao.getURL()));
		assertTrue(dao.getClobDAO() instanceof OracleClobDAO);
		// ten digits need a long
		assertEquals(DBTypeCategery.biginteger, dao.getTableColumnMeta("T7_ORA", "QTY").getDBTypeCatagery());
	}

	@Test
	public void saveRecord() {
		Rcd r = dao.createRecord("T7_ORA");
		r.setValue("ID", 101);
		r.setValue("NAME", "new");
		// Id 101 is new, so the merge inserts it.
		assertTrue(dao.saveRecord(r, SaveMode.ALL_FIELDS));
		assertTrue(dao.toString().contains("merge into"));
		assertEquals("new", name(101));
		r = dao.queryRecord("select * from T7_ORA where ID = ?", 8);
		r.setValue("NAME", "eight");
		// Changes QTY after r was read. The dirty save must leave this 4, which shows that only
		// NAME is written.
		dao.execute("update T7_ORA set QTY = 4 where ID = ?", 8);
		// a paged query names no usable source table (H2 "_0", Oracle none)
		assertTrue(dao.saveRecord(r, "T7_ORA", SaveMode.DIRTY_FIELDS));
		assertTrue(dao.toString().contains("merge into"));
		assertEquals("eight", name(8));
		// n9 is unchanged, so the merge matched only ID 8.
		assertEquals("n9", name(9));
		assertEquals(Integer.valueOf(4), dao.queryInteger("select QTY from T7_ORA where ID = ?", 8));
		// nothing to update: a merge that only inserts
		r = dao.createRecord("T7_ORA");
		r.setValue("ID", 104);
		// Only the key is dirty, so the merge has no update part and inserts id 104.
		assertTrue(dao.saveRecord(r, SaveMode.DIRTY_FIELDS));
		assertTrue(dao.toString().contains("merge into"));
		assertEquals(Integer.valueOf(1), dao.queryInteger("select count(1) from T7_ORA where ID = ?", 104));
	}

	@Test
	public void saveEntityAndPOJO() {
		assertTrue(dao.saveEntity(new T7Ora().setId(102).setName("e").setQty(1), SaveMode.ALL_FIELDS));
		assertTrue(dao.toString().contains("merge into"));
		assertEquals("e", name(102));
		// NOT_NULL_FIELDS skips the null qty, so row 10 keeps its qty of 0 (10 mod 5) while its
		// name changes.
		assertTrue(dao.saveEntity(new T7Ora().setId(10).setName("ten"), SaveMode.NOT_NULL_FIELDS));
		assertEquals("ten", name(10));
		assertEquals(Integer.valueOf(0), dao.queryInteger("select QTY from T7_ORA where ID = ?", 10));
		// With false, null fields are skipped; all three values are set here, so id 103 is
		// inserted with all of them.
		assertTrue(dao.savePOJO(new Item(103, "p", 2), "T7_ORA", false));
		assertTrue(dao.toString().contains("merge into"));
		assertEquals("p", name(103));
		// With true, the null qty is written, so row 11 loses its qty of 1.
		assertTrue(dao.savePOJO(new Item(11, "eleven", null), "T7_ORA", true));
		assertEquals("eleven", name(11));
		assertNull(dao.queryInteger("select QTY from T7_ORA where ID = ?", 11));
		// key values alone: the row is inserted
		assertTrue(dao.saveEntity(new T7Ora().setId(105), SaveMode.NOT_NULL_FIELDS));
		assertTrue(dao.savePOJO(new Item(106, null, null), "T7_ORA", false));
		assertTrue(dao.toString().contains("merge into"));
		assertEquals(Integer.valueOf(2), dao.queryInteger("select count(1) from T7_ORA where ID in (105, 106)"));
	}

	@Test
	public void mergeFallback() {
		// no primary key: the merge fails and the plain insert runs
		Rcd r = dao.createRecord("T7_ORA_NK");
		r.setValue("NAME", "nk");
		assertTrue(dao.saveRecord(r, SaveMode.ALL_FIELDS));
		// The save text has no "merge into", which shows the insert path ran.
		assertFalse(dao.toString().contains("merge into"));
		assertEquals("nk", dao.queryString("select NAME from T7_ORA_NK"));
	}
}
