/*
 * Recreates the sequence table, the test routines and t4_doc, then loads the sequence procedure
 * script. Tests cover distinct ids, sequences fetched in cached blocks, T4Doc's id generators on
 * insert and save, and calls to stored procedures and functions. Every test uses the shared dao
 * except where a fresh DAO is needed to show separate caches or a changed procedure.
 */
package org.evranex.sql.dao;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.HashSet;
import java.util.Map;

import org.evranex.commons.collection.MapUtil;
import org.evranex.sql.TestDB;
import org.evranex.sql.dao.procedure.StoredProcedure;
import org.evranex.sql.dao.sequence.SequenceType;
import org.evranex.sql.data.SaveMode;
import org.evranex.sql.entity.model.T4Doc;
import org.evranex.sql.exception.DataException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Ids, sequences, generated entity ids, and stored procedures and functions, on MariaDB.
 */
public class SequenceTest {

	static MySqlDAO dao;

	@BeforeClass
	public static void init() throws Exception {
		dao = TestDB.dao();
		TestDB.run(dao.getDataSource(), "drop procedure if exists NEXT_VAL", "drop table if exists SYS_SEQUENCE",
				"drop table if exists t4_doc", "create table t4_doc (uid varchar(32), no varchar(20), title varchar(20), primary key (uid, no))",
				"drop procedure if exists t4_calc", "drop function if exists t4_mul",
				"create procedure t4_calc(IN a int, IN b int, OUT s int, OUT t varchar(20)) begin set s = a + b; set t = concat('sum=', s); end",
				"create function t4_mul(a int, b int) returns int deterministic return a * b",
				"drop procedure if exists t4_null_val", "create procedure t4_null_val(IN id varchar(64), IN num int, OUT sval varchar(10)) begin set sval = null; end");
		try (InputStream in = SequenceTest.class.getResourceAsStream("/org/evranex/sql/sequence/mysql-sequence.sql")) {
			// The script is split at lines holding only "//" ((?m) makes ^ and $ match per line).
			// Routine bodies therefore keep their inner semicolons and each runs as one statement.
			// Blank pieces are skipped.
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("(?m)^//\\s*$")) {
				if (!sql.isBlank()) TestDB.run(dao.getDataSource(), sql);
			}
		}
	}

	@Test
	public void distinctIds() {
		HashSet<Object> ids = new HashSet<>();
		// 1000 rounds of three kinds must give 3000 distinct values, so no kind repeats and no two
		// kinds collide.
		for (int i = 0; i < 1000; i++) {
			ids.add(dao.getUUID());
			ids.add(dao.getSUID());
			ids.add(dao.getSnowflakeId());
		}
		assertEquals(3000, ids.size());
		assertEquals(32, dao.getUUID().length());
	}

	@Test
	public void sequences() {
		assertFalse(dao.isSequenceExists("t4_num"));
		assertTrue(dao.createSequence("t4_num", SequenceType.NUMBER, 0));
		// Name lookup ignores case and surrounding spaces.
		assertTrue(dao.isSequenceExists(" T4_Num "));
		for (long i = 1; i <= 10; i++) {
			assertEquals(i, (long) dao.getNextSequenceNumberValue("t4_num"));
		}
		// After ten values the stored counter is 12, so this dao still holds 11 and 12 in its
		// cache. A second DAO reserves from the table and gets 13, while the first still hands out
		// 11.
		assertEquals(12, (int) dao.queryInteger("select VALUE from SYS_SEQUENCE where ID='t4_num'"));
		assertEquals(13, (long) TestDB.dao().getNextSequenceNumberValue("t4_num"));
		assertEquals(11, (long) dao.getNextSequenceNumberValue("t4_num"));
		dao.createSequence("t4_pad", SequenceType.PAD, 5);
		// A PAD sequence of width 5 yields "00001".
		assertEquals("00001", dao.getNextSequenceValue("t4_pad"));
		assertThrows(RuntimeException.class, () -> dao.getNextSequenceValue("t4_none"));
		dao.createSequence("t4_zero", SequenceType.NUMBER, 0);
		dao.setSequenceFetchSize("t4_zero", 0);
		// A fetch size of 0 makes the next fetch fail with DataException.
		assertThrows(DataException.class, () -> dao.getNextSequenceValue("t4_zero"));
		// a procedure that gives no values
		MySqlDAO n = TestDB.dao();
		// A separate DAO gets the procedure that returns a null OUT value, so the shared dao keeps
		// its working procedure.
		n.setSequenceProcedure("t4_null_val");
		assertThrows(DataException.class, () -> n.getNextSequenceValue("t4_num"));
	}

	@Test
	public void entityIdGenerators() {
		// T4Doc fills uid with a 32-character value and no from the PAD sequence t4_seq_doc_no,
		// six digits wide. That sequence is created on first use.
		T4Doc a = new T4Doc(), b = new T4Doc();
		assertTrue(dao.insertEntity(a));
		assertTrue(dao.saveEntity(b, SaveMode.ALL_FIELDS));
		assertEquals(32, a.getUid().length());
		assertNotEquals(a.getUid(), b.getUid());
		assertEquals("000001", a.getNo());
		assertEquals("000002", b.getNo());
		assertEquals(1, (int) dao.queryInteger("select count(1) from t4_doc where uid=? and no=?", b.getUid(), b.getNo()));
		assertEquals("PAD", dao.queryString("select TYPE from SYS_SEQUENCE where ID='t4_seq_doc_no'"));
		T4Doc c = new T4Doc().setTitle("c"), d = new T4Doc().setTitle("d");
		assertEquals(2, dao.insertEntitys(c, d).length);
		assertNotEquals(c.getUid(), d.getUid());
		a.setTitle("a");
		T4Doc e = new T4Doc().setTitle("e");
		// One result per entity: a is updated on its dirty title and e is inserted.
		assertArrayEquals(new int[] { 1, 1 }, dao.saveEntitys(SaveMode.DIRTY_FIELDS, a, e));
		assertEquals(2, (int) dao.queryInteger("select count(1) from t4_doc where title in ('a', 'e')"));
		assertEquals(5, (int) dao.queryInteger("select count(1) from t4_doc"));
		// five values fetched two at a time, as the generator declares
		assertEquals(6, (int) dao.queryInteger("select VALUE from SYS_SEQUENCE where ID='t4_seq_doc_no'"));
	}

	@Test
	public void procedureAndFunction() {
		StoredProcedure p = dao.getStoredProcedure("t4_calc");
		// Parameters follow the procedure's signature order. OUT values come back in the map under
		// their declared names.
		p.declareParameter("a", Types.INTEGER);
		p.declareParameter("b", Types.INTEGER);
		p.declareOutParameter("s", Types.INTEGER);
		p.declareOutParameter("t", Types.VARCHAR);
		Map<String, Object> r = p.execute(MapUtil.asStringKeyMap("a", 2, "b", 3));
		assertEquals(5, r.get("s"));
		assertEquals("sum=5", r.get("t"));
		StoredProcedure f = dao.getStoredFunction("t4_mul");
		// The function's return value is declared as an OUT parameter ahead of its inputs and read
		// back as "r".
		f.declareOutParameter("r", Types.INTEGER);
		f.declareParameter("a", Types.INTEGER);
		f.declareParameter("b", Types.INTEGER);
		assertEquals(12, f.execute(MapUtil.asStringKeyMap("a", 3, "b", 4)).get("r"));
		StoredProcedure m = dao.getStoredProcedure("t4_missing");
		// Getting a missing routine does not fail; the failure comes only when it is executed.
		assertThrows(RuntimeException.class, () -> m.execute(MapUtil.asStringKeyMap()));
	}
}
