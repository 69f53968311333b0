/*
 * Tests the POJO methods of MySqlDAO on table t4_pojo, which is emptied before each test. As the
 * assertions show, userName maps to user_name, isValid maps to valid, and id is the key. The tests
 * cover insert with key write-back, partial and full updates, save as insert or update, existence
 * checks, deletes by key or by example, argument and meta errors, and returning connections to a
 * Druid pool.
 */
package org.evranex.sql.dao;

import static org.junit.Assert.*;

import java.sql.Connection;

import org.evranex.sql.TestDB;
import org.evranex.sql.exception.DBMetaException;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import com.alibaba.druid.pool.DruidDataSource;

/**
 * POJOs through MySqlDAO on MariaDB.
 */
public class PojoTest {

	public static class Person {
		Long id;
		String userName;
		/**
		 * Maps to the tinyint column valid, where true is stored as 1.
		 */
		Boolean isValid;
		Integer age;
	}

	static MySqlDAO dao;

	@BeforeClass
	public static void init() {
		dao = TestDB.dao();
		TestDB.run(dao.getDataSource(), "drop table if exists t4_pojo", "create table t4_pojo "
				+ "(id bigint auto_increment primary key, user_name varchar(40), valid tinyint, age int)");
	}

	@Before
	public void clear() {
		// Every test starts from an empty table, so counts start at 0.
		dao.execute("delete from t4_pojo");
	}

	static Person p(Long id, String name, Boolean valid, Integer age) {
		Person p = new Person();
		p.id = id;
		p.userName = name;
		p.isValid = valid;
		p.age = age;
		return p;
	}

	static String v(Long id, String column) {
		return dao.queryString("select " + column + " from t4_pojo where id=?", id);
	}

	static boolean exists(Long id) {
		return dao.queryRecord("select 1 from t4_pojo where id=?", id) != null;
	}

	static int count() {
		return dao.queryInteger("select count(1) from t4_pojo");
	}

	@Test
	public void insertUpdateSave() {
		Person a = p(null, "Ann", true, 30);
		assertTrue(dao.insertPOJO(a, "t4_pojo"));
		assertNotNull(a.id);
		assertEquals("Ann", v(a.id, "user_name"));
		assertEquals("1", v(a.id, "valid"));
		// With false, only non-null fields are set, so age keeps its 30.
		assertTrue(dao.updatePOJO(p(a.id, "Ann2", null, null), "t4_pojo", false));
		assertEquals("Ann2", v(a.id, "user_name"));
		assertEquals("30", v(a.id, "age"));
		// only nulls to set without withNulls: nothing is written
		assertFalse(dao.updatePOJO(p(a.id, null, null, null), "t4_pojo", false));
		assertEquals("Ann2", v(a.id, "user_name"));
		// With true, every field is written, so age and valid become null.
		assertTrue(dao.updatePOJO(p(a.id, "Ann3", null, null), "t4_pojo", true));
		assertNull(v(a.id, "age"));
		assertNull(v(a.id, "valid"));
		Person n = p(null, "New", false, 1);
		// n has no id, so the save inserts and writes the new key back into n.id.
		assertTrue(dao.savePOJO(n, "t4_pojo", false));
		assertTrue(exists(n.id));
		// An existing id is updated, and the null age is skipped, so it stays 1.
		assertTrue(dao.savePOJO(p(n.id, "Upd", null, null), "t4_pojo", false));
		assertEquals("Upd", v(n.id, "user_name"));
		assertEquals("1", v(n.id, "age"));
		// An id with no row is inserted under that id, 999, which makes 3 rows.
		assertTrue(dao.savePOJO(p(999L, "Miss", null, 9), "t4_pojo", false));
		assertEquals("9", v(999L, "age"));
		assertEquals(3, count());
	}

	@Test
	public void existsAndDelete() {
		Person a = p(null, "A", true, 1), b = p(null, "B", false, 1), c = p(null, "C", null, 2);
		dao.insertPOJO(a, "t4_pojo");
		dao.insertPOJO(b, "t4_pojo");
		dao.insertPOJO(c, "t4_pojo");
		// Only the key is set, and the check goes by id alone.
		assertTrue(dao.isPOJOExists(p(a.id, null, null, null), "t4_pojo"));
		// The delete goes by id only, even though the other values differ from the row.
		assertTrue(dao.deletePOJOByPK(p(a.id, "other", null, 5), "t4_pojo"));
		assertFalse(dao.isPOJOExists(a, "t4_pojo"));
		// The non-null fields form the condition: valid false and age 1 match only B, since A is
		// already deleted and C has age 2.
		assertEquals(1, dao.deletePOJOs(p(null, null, false, 1), "t4_pojo"));
		assertFalse(exists(b.id));
		// An all-null example gives no condition and is refused, so no row is deleted.
		assertThrows(IllegalArgumentException.class, () -> dao.deletePOJOs(p(null, null, null, null), "t4_pojo"));
		assertEquals(1, count());
	}

	@Test
	public void missingKeyOrTable() {
		// Methods that work by key refuse a POJO whose id is null.
		assertThrows(IllegalArgumentException.class, () -> dao.updatePOJO(p(null, "x", null, 1), "t4_pojo", true));
		assertThrows(IllegalArgumentException.class, () -> dao.deletePOJOByPK(p(null, "x", null, 1), "t4_pojo"));
		assertThrows(IllegalArgumentException.class, () -> dao.isPOJOExists(p(null, "x", null, 1), "t4_pojo"));
		// An unknown table also throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> dao.insertPOJO(p(null, "x", null, 1), "t4_nope"));
		assertEquals(0, count());
		// a temporary table exists, but has no meta to map fields with
		MySqlDAO one = new MySqlDAO();
		// One connection is reused and its close is suppressed, so the temporary table stays
		// visible to the DAO.
		one.setDataSource(new SingleConnectionDataSource(TestDB.URL, TestDB.USER, TestDB.PASSWORD, true));
		TestDB.run(one.getDataSource(), "create temporary table t4_tmp (id bigint primary key, user_name varchar(40))");
		assertThrows(DBMetaException.class, () -> one.insertPOJO(p(1L, "x", null, 1), "t4_tmp"));
	}

	@Test
	public void pooledConnections() throws Exception {
		DruidDataSource pool = new DruidDataSource();
		pool.setUrl(TestDB.URL);
		pool.setUsername(TestDB.USER);
		pool.setPassword(TestDB.PASSWORD);
		// At most two connections, each waited for up to 300 ms, so the blocked insert below fails
		// quickly.
		pool.setMaxActive(2);
		pool.setMaxWait(300);
		MySqlDAO p = new MySqlDAO();
		p.setDataSource(pool);
		p.setTransactionManager(new DataSourceTransactionManager());
		Person a = p(null, "A", true, 1);
		assertTrue(p.insertPOJO(a, "t4_pojo"));
		// a failed key insert gives back the connection it took
		assertThrows(DataAccessException.class, () -> p.insertAndReturnKey("insert into t4_pojo(id) values(?)", a.id));
		// With only two connections in the pool, one lost here would leave the next step short.
		assertEquals(0, pool.getActiveCount());
		// no connection left for the key insert: not reported as written
		p.beginTransaction();
		// held takes one of the two connections while the transaction is open, leaving none for
		// the insert within the 300 ms wait.
		try (Connection held = pool.getConnection()) {
			assertFalse(p.insertPOJO(p(null, "B", true, 1), "t4_pojo"));
		} finally {
			// Rollback and close run even if the assertion fails, which frees the pool.
			p.rollback();
			pool.close();
		}
		// Only A remains, which shows B was neither written nor committed.
		assertEquals(1, count());
	}
}
