/*
 * Drives Rcd objects through create, insert, update in each SaveMode, save, delete and existence
 * checks against t3_r (three rows) and t3_nopk (no primary key), reading rows back through row and
 * text. The record's next save action moves to UPDATE after an insert and back to INSERT after a
 * delete, and saveRecord acts on it. Each test touches its own ids, so test order does not matter.
 * updateModes moves row 1 back to id 1 before it ends.
 */
package org.evranex.sql.dao;

import static org.junit.Assert.*;

import org.evranex.sql.TestDB;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.data.SaveAction;
import org.evranex.sql.data.SaveMode;
import org.evranex.sql.exception.DBMetaException;
import org.evranex.sql.exception.DataException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Records on MariaDB: create, insert, update in each save mode, save, delete, existence.
 */
public class RecordTest {

	static MySqlDAO dao;

	@BeforeClass
	public static void setUp() {
		dao = TestDB.dao();
		TestDB.run(dao.getDataSource(), "drop table if exists t3_r", "drop table if exists t3_nopk",
				"create table t3_r (id int primary key, name varchar(20), n int, note varchar(20))",
				"create table t3_nopk (id int, name varchar(20))",
				"insert into t3_r values (1, 'a', 1, 'x'), (2, 'b', 2, 'y'), (3, 'c', 3, 'z')",
				"insert into t3_nopk values (1, 'a')");
	}

	static Rcd row(int id) {
		return dao.queryRecord("select * from t3_r where id = ?", id);
	}

	@Test
	public void insert() {
		Rcd r = dao.createRecord("t3_r");
		// A freshly created record waits for INSERT.
		assertEquals(SaveAction.INSERT, r.getNextSaveAction());
		r.setValue("ID", 10);
		r.setValue("name", "new");
		assertTrue(dao.insertRecord(r));
		assertEquals(SaveAction.UPDATE, r.getNextSaveAction());
		assertEquals("new", row(10).getValue("name"));
		// Note was never set, so the inserted row holds null there.
		assertNull(row(10).getValue("note"));
		// a record without values inserts nothing
		assertFalse(dao.insertRecord(dao.createRecord("t3_r"), "t3_r"));
	}

	@Test
	public void updateModes() {
		Rcd r = dao.queryRecord("select * from t3_r r where id = ?", 1);
		r.setValue("name", "a2");
		// This change happens behind the record's back. DIRTY_FIELDS writes only name, so n = 5
		// survives as "a2 5 x".
		dao.execute("update t3_r set n = 5 where id = 1");
		assertTrue(dao.updateRecord(r, SaveMode.DIRTY_FIELDS));
		assertEquals("a2 5 x", text(row(1)));
		r.setValue("note", null);
		r.setValue("n", 7);
		// NOT_NULL_FIELDS skips the null note and writes n = 7, so note stays "x".
		assertTrue(dao.updateRecord(r, SaveMode.NOT_NULL_FIELDS));
		assertEquals("a2 7 x", text(row(1)));
		// ALL_FIELDS writes the null note as well.
		assertTrue(dao.updateRecord(r, "t3_r", SaveMode.ALL_FIELDS));
		assertEquals("a2 7 null", text(row(1)));
		// nothing dirty: nothing to write
		assertFalse(dao.updateRecord(r, SaveMode.DIRTY_FIELDS));		// a changed key moves the row
		r.setValue("id", 11);
		// The update matches the row by its old key, so row 1 becomes row 11. The second update
		// moves it back.
		assertTrue(dao.updateRecord(r, SaveMode.DIRTY_FIELDS));
		assertNull(row(1));
		assertEquals("a2 7 null", text(row(11)));
		r.setValue("id", 1);
		assertTrue(dao.updateRecord(r, SaveMode.DIRTY_FIELDS));
		assertNull(row(11));
	}

	static String text(Rcd r) {
		return r.getValue("name") + " " + r.getValue("n") + " " + r.getValue("note");
	}

	@Test
	public void saveDeleteExists() {
		Rcd r = row(2);
		// A queried record starts at NONE.
		assertEquals(SaveAction.NONE, r.getNextSaveAction());
		assertTrue(dao.isRecordExits(r, false));
		r.setValue("id", 20);
		assertFalse(dao.isRecordExits(r, false));
		// With the table named and true passed, the row is still found although id now reads 20.
		assertTrue(dao.isRecordExits(r, "t3_r", true));
		r.setValue("id", 2);
		// NONE: the row exists, so it is updated
		r.setValue("name", "b2");
		// For NONE, save checks existence first. Row 2 exists, so it updates.
		assertTrue(dao.saveRecord(r, SaveMode.DIRTY_FIELDS));
		assertEquals(SaveAction.UPDATE, r.getNextSaveAction());
		assertEquals("b2", row(2).getValue("name"));
		assertTrue(dao.deleteRecord(r));
		assertNull(row(2));
		assertEquals(SaveAction.INSERT, r.getNextSaveAction());
		assertTrue(dao.saveRecord(r, SaveMode.ALL_FIELDS));
		assertEquals("b2 2 y", text(row(2)));
		// NONE: the row is gone, so it is inserted again
		Rcd r3 = row(3);
		assertTrue(dao.deleteRecord(r3, "t3_r"));
		// After the delete, forcing NONE makes save check existence, find no row and insert the
		// values again.
		r3.setNextSaveAction(SaveAction.NONE);
		assertTrue(dao.saveRecord(r3, "t3_r", SaveMode.ALL_FIELDS));
		assertEquals("c 3 z", text(row(3)));
	}

	@Test
	public void tableNotKnown() {
		Rcd join = dao.queryRecord("select r.id, r.name, p.name pn from t3_r r join t3_nopk p on p.id = r.id");
		// A join spans two tables, so no single table can be updated and the DAO throws
		// DBMetaException.
		fails(() -> dao.updateRecord(join, SaveMode.ALL_FIELDS), DBMetaException.class);
		fails(() -> dao.isRecordExits(join, false), DBMetaException.class);
		Rcd free = dao.queryRecord("select 1 id");
		// A keyless table or an unknown table gives DBMetaException, while a record without key
		// values gives DataException.
		fails(() -> dao.isRecordExits(free, "t3_nopk", false), DBMetaException.class);
		fails(() -> dao.isRecordExits(free, "t3_missing", false), DBMetaException.class);
		fails(() -> dao.isRecordExits(dao.createRecord("t3_r"), false), DataException.class);
	}

	static void fails(Runnable r, Class<?> type) {
		try {
			r.run();
			// fail throws an AssertionError, which is not a RuntimeException, so it escapes the
			// catch below. The check then requires the exact class, not a subclass.
			fail("no " + type.getSimpleName());
		} catch (RuntimeException e) {
			assertEquals(type, e.getClass());
		}
	}
}
