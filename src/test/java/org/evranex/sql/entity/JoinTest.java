/*
 * Builds two sets of generated entity classes for the same relations, one for each JoinImplType,
 * and runs every join check against both class loaders through both(). The relations link users to
 * orders, users to cards, and users to roles. setUp inserts the rows on a single connection, and
 * gen then registers the three relations on an EntityCodeFactory and generates the classes. load
 * reads a table in id order into a generated set, and ids turns a set into its sorted id list, so
 * assertions do not depend on join order. The static dao and both loaders are shared by all tests.
 */
package org.evranex.sql.entity;

import static org.evranex.sql.entity.CodeGenTest.call;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.evranex.sql.TestDB;
import org.evranex.sql.dao.MySqlDAO;
import org.evranex.sql.entity.builder.EntityCodeFactory;
import org.evranex.sql.entity.builder.JoinRelation;
import org.evranex.sql.entity.builder.RelationType;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * The generated joinXxx methods fill one-to-one and one-to-many refs both ways.
 */
public class JoinTest {

	/**
	 * On one connection, so BY_VALUE's temporary table stays visible.
	 */
	static MySqlDAO dao;
	static ClassLoader byQuery, byValue;

	@BeforeClass
	public static void setUp() throws Exception {
		dao = new MySqlDAO();
		// The final true keeps the single connection from being closed between calls, which the
		// field comment above relies on.
		dao.setDataSource(new SingleConnectionDataSource(TestDB.URL, TestDB.USER, TestDB.PASSWORD, true));
		CodeGenTest.createTables();
		// User 1 owns orders 10 and 11, user 2 owns order 12, and user 3 owns none. Only users 1
		// and 2 have cards. User 1 holds roles 100 and 101, and user 2 holds only 101. Every
		// expected id string below follows from these rows.
		TestDB.run(dao.getDataSource(), "insert into t9_user(id,name) values (1,'ann'),(2,'bob'),(3,'cy')",
				"insert into t9_order values (10,1,5),(11,1,6),(12,2,7)", "insert into t9_card values (1,'c1'),(2,'c2')",
				"insert into t9_role values (100,'admin'),(101,'dev')", "insert into t9_user_role values (1,100),(1,101),(2,101)");
		byQuery = gen(JoinImplType.BY_QUERY);
		byValue = gen(JoinImplType.BY_VALUE);
	}

	static ClassLoader gen(JoinImplType t) throws Exception {
		String[] id = { "id" };
		// In the third relation the key arrays are padded with null, so the user side supplies
		// only the first slot and the role side only the second. The two are joined through the
		// relation table set just below.
		JoinRelation[] rs = { new JoinRelation("t9_user", id, "t9_order", new String[] { "user_id" }, RelationType.ONE_TO_MANY, RelationType.ONE_TO_ONE),
				new JoinRelation("t9_user", id, "t9_card", id, RelationType.ONE_TO_ONE, RelationType.ONE_TO_ONE),
				new JoinRelation("t9_user", new String[] { "id", null }, "t9_role", new String[] { null, "id" }, RelationType.ONE_TO_MANY, RelationType.ONE_TO_MANY) };
		rs[2].setRelationTable("t9_user_role");
		rs[2].setRelarionFields("user_id", "role_id");
		EntityCodeFactory f = new EntityCodeFactory(dao, null, null);
		for (JoinRelation r : rs) {
			r.setJoinImplType(t);
			f.addRelation(r);
		}
		// Only the four entity tables get classes, placed in package gen.t9 where load looks for
		// them; t9_user_role gets none.
		return CodeGenTest.generate(f, "t9_user", "t9_order", "t9_card", "t9_role");
	}

	static EntitySet<?> load(ClassLoader cl, String table, String set) throws Exception {
		// Because of order by id, getEntity(0..2) are users 1..3 (ann, bob, cy) and orders 10..12
		// in that order.
		return dao.query("select * from " + table + " order by id").toEntitySet((Class<EntitySet>) cl.loadClass("gen.t9." + set));
	}

	static String ids(Object set) {
		List<String> ids = new ArrayList<String>();
		for (Entity e : (EntitySet<?>) set) {
			ids.add(String.valueOf(e.getValue("id")));
		}
		// The ids are sorted as strings. That matches numeric order only while the ids have the
		// same digit count, as they do here.
		Collections.sort(ids);
		return ids.toString();
	}

	interface Check {
		void run(ClassLoader cl) throws Exception;
	}

	/**
	 * BY_QUERY runs first, so a failure there stops the check before BY_VALUE is tried.
	 */
	static void both(Check c) throws Exception {
		c.run(byQuery);
		c.run(byValue);
	}

	@Test
	public void oneToManyWithoutRelationTable() throws Exception {
		both(cl -> {
			EntitySet<?> users = load(cl, "t9_user", "T9UserSet");
			assertEquals("[10, 11, 12]", ids(call(users, "joinT9OrderOnId")));
			assertEquals("[10, 11]", ids(call(users.getEntity(0), "getIdT9OrderSet")));
			// ids iterates whatever it is given, so this proves a user without orders gets an
			// empty set rather than null.
			assertEquals("[]", ids(call(users.getEntity(2), "getIdT9OrderSet")));
			EntitySet<?> orders = (EntitySet<?>) call(users.getEntity(1), "getIdT9OrderSet");
			// assertSame proves the back-reference is the loaded user instance itself, not a
			// second object for the same row.
			assertSame(users.getEntity(1), call(orders.getEntity(0), "getIdT9User"));

			orders = load(cl, "t9_order", "T9OrderSet");
			assertEquals("[1, 2]", ids(call(orders, "joinT9UserOnId")));
			Object ann = call(orders.getEntity(0), "getIdT9User");
			assertEquals("ann", call(ann, "getName"));
			// Orders 10 and 11 share one ann instance, and that instance's own order set is filled
			// too.
			assertSame(ann, call(orders.getEntity(1), "getIdT9User"));
			assertEquals("[10, 11]", ids(call(ann, "getIdT9OrderSet")));
			// no local entities: nothing joined
			users = dao.query("select * from t9_user where id < 0").toEntitySet((Class<EntitySet>) cl.loadClass("gen.t9.T9UserSet"));
			assertEquals("[]", ids(call(users, "joinT9OrderOnId")));
		});
	}

	@Test
	public void oneToOne() throws Exception {
		both(cl -> {
			EntitySet<?> users = load(cl, "t9_user", "T9UserSet");
			assertEquals("[1, 2]", ids(call(users, "joinT9Card")));
			Object card = call(users.getEntity(1), "getT9Card");
			assertEquals("c2", call(card, "getNo"));
			assertSame(users.getEntity(1), call(card, "getT9User"));
			// User 3 has no card, so the one-to-one reference stays null.
			assertNull(call(users.getEntity(2), "getT9Card"));
		});
	}

	@Test
	public void oneToManyWithRelationTable() throws Exception {
		both(cl -> {
			EntitySet<?> users = load(cl, "t9_user", "T9UserSet");
			assertEquals("[100, 101]", ids(call(users, "joinT9Role")));
			assertEquals("[100, 101]", ids(call(users.getEntity(0), "getT9RoleSet")));
			assertEquals("[101]", ids(call(users.getEntity(1), "getT9RoleSet")));
			assertEquals("[]", ids(call(users.getEntity(2), "getT9RoleSet")));

			EntitySet<?> roles = load(cl, "t9_role", "T9RoleSet");
			call(roles, "joinT9User");
			assertEquals("[1]", ids(call(roles.getEntity(0), "getT9UserSet")));
			EntitySet<?> devs = (EntitySet<?>) call(roles.getEntity(1), "getT9UserSet");
			assertEquals("[1, 2]", ids(devs));
			// User 1, reached from the role side, gets both roles in its role set.
			assertEquals("[100, 101]", ids(call(devs.getEntity(0), "getT9RoleSet")));
		});
	}
}
