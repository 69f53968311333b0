/*
 * Checks manual begin, commit and rollback on a DAO with a DataSourceTransactionManager. It also
 * checks multiExecute, which runs its statements in one transaction, returns how many succeeded
 * before the first failure and rolls back on failure when a manager is set. Finally it checks each
 * batchExecute form. clear empties t3_t before every test, and ids shows the stored ids in order
 * as a list string.
 */
package org.evranex.sql.dao;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.evranex.sql.TestDB;
import org.evranex.sql.exception.TransactionException;
import org.evranex.sql.filter.impl.TableValidateSQLFilter;
import org.evranex.sql.sql.builder.SE;
import org.evranex.sql.sql.builder.SQL;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * Manual transactions and multiExecute / batchExecute on MariaDB.
 */
public class TransactionTest {

	static MySqlDAO dao;

	@BeforeClass
	public static void setUp() {
		dao = TestDB.dao();
		dao.setTransactionManager(new DataSourceTransactionManager());
		TestDB.run(dao.getDataSource(), "drop table if exists t3_t",
				"create table t3_t (id int primary key, v varchar(10))");
	}

	@Before
	public void clear() {
		TestDB.run(dao.getDataSource(), "delete from t3_t");
	}

	static String ids() {
		return dao.query("select id from t3_t order by id").getValueList("id").toString();
	}

	@Test
	public void transactions() {
		assertSame(dao.getDataSource(), dao.getTransactionManager().getDataSource());
		dao.beginTransaction();
		assertNotNull(dao.getCurrentManualTransactionStatus());
		dao.execute("insert into t3_t values (?, ?)", 1, "a");
		// The uncommitted row is visible because the query runs inside the open transaction.
		assertEquals("[1]", ids());
		try {
			// A second begin is refused with TransactionException. The rollback below still undoes
			// insert 1.
			dao.beginTransaction();
			fail();
		} catch (TransactionException e) {
			// nesting refused; the first transaction goes on
		}
		dao.rollback();
		assertNull(dao.getCurrentManualTransactionStatus());
		assertEquals("[]", ids());
		dao.beginTransaction();
		dao.execute("insert into t3_t values (?, ?)", 2, "b");
		dao.commit();
		assertEquals("[2]", ids());
		// a manager of another data source is refused
		DataSourceTransactionManager other = new DataSourceTransactionManager(TestDB.dataSource());
		try {
			// This manager is bound to a data source that is not the DAO's own, so
			// setTransactionManager refuses it.
			TestDB.dao().setTransactionManager(other);
			fail();
		} catch (TransactionException e) {
		}
		// without a manager: a warning, and statements commit by themselves
		MySqlDAO plain = TestDB.dao();
		plain.beginTransaction();
		plain.execute("insert into t3_t values (?, ?)", 3, "c");
		plain.rollback();
		// With no manager, rollback undoes nothing, so 3 remains beside 2.
		assertEquals("[2, 3]", ids());
	}

	@Test
	public void multiExecute() {
		assertEquals(Integer.valueOf(2), dao.multiExecute("insert into t3_t values (1, 'a')", "insert into t3_t values (2, 'b')"));
		assertEquals("[1, 2]", ids());
		// stops at the duplicate key, rolls back the first
		assertEquals(Integer.valueOf(1), dao.multiExecute(new SE("insert into t3_t values (?, 'c')", 3),
				new SE("insert into t3_t values (?, 'd')", 1), new SE("insert into t3_t values (?, 'e')", 4)));
		assertEquals("[1, 2]", ids());
		// The list form fails on its first statement, so the count is 0 and 5 is never inserted.
		assertEquals(Integer.valueOf(0), dao.multiExecute(Arrays.<Object> asList("bad sql", "insert into t3_t values (5, 'f')")));
		assertEquals("[1, 2]", ids());
		assertNull(dao.getCurrentManualTransactionStatus());
		// without a manager the statements before the failure stay
		assertEquals(Integer.valueOf(1), TestDB.dao().multiExecute("insert into t3_t values (6, 'g')", "bad sql"));
		assertEquals("[1, 2, 6]", ids());
		// a statement that a filter refuses rolls back too
		MySqlDAO f = TestDB.dao();
		f.setTransactionManager(new DataSourceTransactionManager());
		f.addSQLFilter(new TableValidateSQLFilter(1));
		// The filter refuses the second statement, which reads hr_t. The count is 1 and the insert
		// of 7 is rolled back.
		assertEquals(Integer.valueOf(1), f.multiExecute(new SE("insert into t3_t values (?, 'h')", 7), new SE("insert into t3_t select * from hr_t")));
		assertNull(f.getCurrentManualTransactionStatus());
		assertEquals("[1, 2, 6]", ids());
	}

	@Test
	public void batchExecute() {
		// Plain statements run in order, so the update sees row 1.
		dao.batchExecute("insert into t3_t values (1, 'a')", "insert into t3_t values (2, 'b')", "update t3_t set v = 'x' where id = 1");
		assertEquals("x", dao.queryString("select v from t3_t where id = 1"));
		// One SQL string with one argument array per row.
		dao.batchExecute("insert into t3_t values (?, ?)", Arrays.asList(new Object[] { 3, "c" }, new Object[] { 4, "d" }));
		assertEquals("[1, 2, 3, 4]", ids());
		// Each statement gets its own count. The update covers ids 4 and 5 because the insert of 5
		// ran before it.
		int[] n = dao.batchExecute(new SE("insert into t3_t values (?, ?)", 5, "e"), new SE("update t3_t set v = ? where id > ?", "y", 3),
				new SE("insert into t3_t values (?, ?)", 6, "f"));
		assertEquals(3, n.length);
		assertEquals("y", dao.queryString("select v from t3_t where id = 4"));
		assertEquals("[1, 2, 3, 4, 5, 6]", ids());
		dao.batchExecute(Arrays.<SQL> asList(new SE("delete from t3_t where id > ?", 4)));
		assertEquals("[1, 2, 3, 4]", ids());
		// An empty argument list runs nothing and returns an empty array.
		assertEquals(0, dao.batchExecute("insert into t3_t values (?, ?)", Arrays.<Object[]> asList()).length);
	}
}
