/*
 * Tests MySqlDAO against the TestDB MariaDB using one table, t2_item, recreated once before the
 * class. connect checks registration, identity and server facts, then the query limit and a
 * routing data source. metadata checks columns, comments, type categories and the meta cache.
 * execute covers insert with key, an update with named parameters, and printing of statements.
 * execute deletes the row it adds, so the three rows inserted by connect are the only rows
 * counted.
 */
package org.evranex.sql.dao;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.evranex.sql.TestDB;
import org.evranex.sql.dialect.SQLDialect;
import org.evranex.sql.meta.DBColumnMeta;
import org.evranex.sql.meta.DBTableMeta;
import org.evranex.sql.meta.DBType;
import org.evranex.sql.meta.DBTypeCategery;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * Connection, table metadata and statements, on MariaDB.
 */
public class DAOBasicsTest {

	static MySqlDAO dao;

	@BeforeClass
	public static void setUp() {
		dao = TestDB.dao();
		// Dropped first so that a table left from an earlier run brings no old rows and no extra
		// columns such as note.
		TestDB.run(dao.getDataSource(), "drop table if exists t2_item",
				"create table t2_item (id int auto_increment primary key comment '编号', name varchar(40) not null comment '名称;详细说明',"
						+ " price decimal(10,2), rate double, flag char(1), created datetime) comment '商品'");
	}

	@Test
	public void connect() {
		// dao must be the primary DAO and the DAO registered under its own connection identity.
		assertSame(dao, DAO.getPrimaryDAO());
		assertSame(dao, DAO.getInstance(dao.getDBConnectionIdentity()));
		assertEquals(TestDB.URL, dao.getURL());
		assertEquals(TestDB.USER, dao.getUserName());
		// The schema is the database part of the URL, so this holds only for the default DB_URL.
		assertEquals("evranex_test", dao.getSchema());
		assertEquals(DBType.MYSQL, dao.getDBType());
		assertEquals(SQLDialect.MySQL, dao.getSQLDialect());
		// A second DAO on the same settings counts as the same database under dbEquals.
		assertTrue(dao.dbEquals(TestDB.dao()));
		assertTrue(dao.toString().contains("url=" + TestDB.URL));
		// The database clock and the local clock must agree within one minute.
		assertTrue(Math.abs(dao.getDateTime().getTime() - new Date().getTime()) < 60000);
		// the query limit stops unpaged reads
		dao.execute("insert into t2_item(name) values(?),(?),(?)", "a", "b", "c");
		dao.setQueryLimit(2);
		assertEquals(2, dao.query("select * from t2_item").size());
		// -1 turns the limit off again, so other tests read every row.
		dao.setQueryLimit(-1);
		assertEquals(3, dao.query("select * from t2_item").size());
		// a routing data source: the identity is that of its target
		AbstractRoutingDataSource routing = new AbstractRoutingDataSource() {
			protected Object determineCurrentLookupKey() {
				return null;
			}
		};
		routing.setTargetDataSources(new HashMap<>());
		routing.setDefaultTargetDataSource(dao.getDataSource());
		// afterPropertiesSet must run after the targets are set; without it the router is not
		// initialized and getConnection fails.
		routing.afterPropertiesSet();
		MySqlDAO r = new MySqlDAO();
		r.setDataSource(routing);
		assertEquals(3, r.query("select * from t2_item").size());
		assertEquals(dao.getDBConnectionIdentity(), r.getDBConnectionIdentity());
	}

	@Test
	public void metadata() {
		// The upper-case name finds the lower-case table; getTableColumnMeta below does the same
		// with "ID".
		DBTableMeta tm = dao.getTableMeta("T2_ITEM");
		assertEquals("商品", tm.getComments());
		String[] cols = tm.getColumns().stream().map(DBColumnMeta::getColumn).toArray(String[]::new);
		// Columns come back in table order, with the lower-case names they were declared with.
		assertArrayEquals(new String[] { "id", "name", "price", "rate", "flag", "created" }, cols);
		assertEquals(1, tm.getPKColumnCount());
		assertEquals("id", tm.getPKColumns().get(0).getColumn());
		DBColumnMeta id = dao.getTableColumnMeta("t2_item", "ID");
		assertTrue(id.isPK() && id.isAutoIncrease());
		DBColumnMeta name = tm.getColumn("name");
		assertFalse(name.isNullable());
		assertEquals("名称;详细说明", name.getComment());
		// The label is the comment up to the first ";": "名称;详细说明" gives "名称", while getComment
		// keeps the full text.
		assertEquals("名称", name.getLabel());
		assertEquals(Integer.valueOf(40), name.getDataLength());
		assertEquals(DBTypeCategery.string, name.getDBTypeCatagery());
		assertEquals(DBTypeCategery.number, tm.getColumn("price").getDBTypeCatagery());
		assertEquals(DBTypeCategery.number, tm.getColumn("rate").getDBTypeCatagery());
		// A char(1) column is put in the bool category, unlike the varchar name.
		assertEquals(DBTypeCategery.bool, tm.getColumn("flag").getDBTypeCatagery());
		assertEquals(DBTypeCategery.integer, id.getDBTypeCatagery());
		assertTrue(tm.getColumn("price").isNullable());
		assertTrue(Arrays.asList(dao.getTableNames()).contains("t2_item"));
		assertTrue(dao.isTableExists("t2_item"));
		assertFalse(dao.isTableExists("t2_missing"));
		// A missing table gives null meta rather than an exception.
		assertNull(dao.getTableMeta("t2_missing"));
		// a new column is seen only after refreshMeta
		TestDB.run(dao.getDataSource(), "alter table t2_item add column note varchar(10)");
		assertNull(dao.getTableMeta("t2_item").getColumn("note"));
		dao.refreshMeta();
		assertNotNull(dao.getTableMeta("t2_item").getColumn("note"));
	}

	@Test
	public void execute() {
		// The generated id comes back as a long, and 2.5 goes into the decimal(10,2) column.
		long id = dao.insertAndReturnKey("insert into t2_item(name, price) values(?, ?)", "pen", 2.5);
		assertTrue(id > 0);
		Map<String, Object> ps = new HashMap<>();
		ps.put("name", "pencil");
		ps.put("id", id);
		// The Map binds the :name and :id placeholders by key, and execute returns the number of
		// affected rows, here 1.
		assertEquals(Integer.valueOf(1), dao.execute("update t2_item set name = :name where id = :id", ps));
		assertEquals("pencil", dao.queryString("select name from t2_item where id = ?", id));
		// with display on the statement is printed and still runs
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The true argument turns on autoflush, so the printed statement is already in buf when
		// the assertion reads it.
		System.setOut(new PrintStream(buf, true));
		try {
			dao.setDisplaySQL(true);
			assertEquals(Integer.valueOf(1), dao.execute("delete from t2_item where id = ?", id));
		} finally {
			// Display and System.out are restored even if the delete fails, so later tests print
			// normally.
			dao.setDisplaySQL(false);
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("delete from t2_item where id"));
		// A count of 0 shows the delete still ran while display was on.
		assertEquals(Integer.valueOf(0), dao.queryInteger("select count(1) from t2_item where id = ?", id));
	}
}
