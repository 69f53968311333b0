/*
 * Checks that named SQL statements are read from files in a scanned package and run on MariaDB
 * through a DAO subclass. setUp builds a Spring context holding the DataSource as bean "ds", hands
 * it to the shared static dao, and seeds table t5_l with rows (1,10), (2,20), (3,30). Every test
 * depends on that seed: hashIds adds row 9 and deletes it again, and params would see it if it
 * were left behind.
 */
package org.evranex.sql.sql;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.evranex.sql.TestDB;
import org.evranex.sql.dao.MySqlDAO;
import org.evranex.sql.dao.annotations.DataBase;
import org.evranex.sql.meta.DBType;
import org.evranex.sql.sql.builder.SQL;
import org.evranex.sql.sql.builder.SQLTpl;
import org.evranex.sql.sql.loader.SQLoader;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * SQL files (tql/t5.sql) read through a @DataBase DAO's scanPackages, run on MariaDB.
 */
public class LoaderTest {

	/**
	 * dataSourceBean must name the bean registered in setUp ("ds"), and scanPackages is where the
	 * "#t5_..." statements are looked up.
	 */
	@DataBase(dataSourceBean = "ds", scanPackages = "org.evranex.sql.sql.tql")
	public static class TqlDAO extends MySqlDAO {
	}

	static TqlDAO dao;

	@BeforeClass
	public static void setUp() {
		DataSource ds = TestDB.dataSource();
		GenericApplicationContext ctx = new GenericApplicationContext();
		ctx.registerBean("ds", DataSource.class, () -> ds);
		ctx.registerBean("tm", DataSourceTransactionManager.class, () -> new DataSourceTransactionManager(ds));
		// The context is refreshed before the DAO receives it, because beans cannot be fetched
		// from a GenericApplicationContext until it has been refreshed.
		ctx.refresh();
		dao = new TqlDAO();
		dao.setApplicationContext(ctx);
		// Dropping the table first lets every run start from the same three rows.
		TestDB.run(ds, "drop table if exists t5_l", "create table t5_l (id int primary key, n int)",
				"insert into t5_l values (1,10),(2,20),(3,30)");
	}

	/**
	 * Takes keys and values in turns. An odd argument count throws ArrayIndexOutOfBoundsException,
	 * and a key that is not a String throws ClassCastException.
	 */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * Returns the id column as list text, for example "[2, 3]".
	 */
	static String ids(SQL sql) {
		return dao.query(sql).getValueList("id").toString();
	}

	@Test
	public void load() {
		assertEquals("select count(*) from t5_l", dao.getSQL("#t5_count"));
		assertEquals(3, (int) dao.queryInteger(dao.getSQL("#t5_count")));
		// A statement written over several lines keeps its "\n" line breaks.
		assertEquals("select id from t5_l\nwhere n > ?\norder by id", dao.getSQL("#t5_by_n"));
		// The DAO runs on MariaDB and gets the mysql variant. The static SQLoader calls below pick
		// a variant by DBType: ORACLE has its own, and DB2 falls back to the plain one.
		assertEquals("mysql", dao.queryString(dao.getSQL("#t5_db")));
		assertEquals("select 'oracle' v from dual", SQLoader.getSQL("#t5_db", DBType.ORACLE));
		assertEquals("select 'plain' v", SQLoader.getSQL("#t5_db", DBType.DB2));
		assertNull(dao.getSQL("#t5_none"));
	}

	@Test
	public void params() {
		// The 15 binds to the "?", so n > 15 gives ids 2 and 3.
		assertEquals("[2, 3]", ids(dao.getSQL("#t5_by_n", 15)));
		// Rows with n equal to 10 and to 20 both come back, so both bounds are inclusive.
		assertEquals("[1, 2]", ids(dao.getSQL("#t5_named", map("lo", 10, "hi", 20))));
		SQLTpl t = dao.getSQLTpl("#t5_tpl", map("lo", 10), 2);
		// The named lo=10 and the positional 2 both become "?" markers in order, giving n > 10 and
		// id <> 2, which leaves only id 3.
		assertEquals("select id from t5_l where n > ? and id <> ? order by id", t.getListParameterSQL());
		assertEquals("[3]", t.query().getValueList("id").toString());
		assertEquals("[2]", dao.getSQLTpl("#t5_named", map("lo", 15, "hi", 25)).query().getValueList("id").toString());
		assertEquals("[3]", dao.getSQLTpl("#t5_by_n", 25).query().getValueList("id").toString());
	}

	@Test
	public void hashIds() {
		// Row (9,90) must be deleted at the end of this test, or the counts in params would
		// change.
		assertEquals(1, (int) dao.execute("#t5_ins", 9, 90));
		assertEquals("[9]", dao.query("#t5_by_n", 80).getValueList("id").toString());
		assertEquals(90, dao.queryRecord("#t5_named", map("lo", 85, "hi", 95)).getValue("n"));
		assertEquals("[9]", dao.se("#t5_by_n", 80).query().getValueList("id").toString());
		assertEquals(1, (int) dao.execute("#t5_del", map("id", 9)));
		assertNull(dao.queryRecord("#t5_named", map("lo", 85, "hi", 95)));
	}
}
