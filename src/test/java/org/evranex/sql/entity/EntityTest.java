/*
 * Exercises T4User entities on t4_user through MySqlDAO. Covered are query by example, load by
 * key, existence checks, deletes by key or example, updates in each SaveMode, the batch forms, the
 * entity's own methods once a DAO is set, and refusals when key values are missing. clear empties
 * the table before each test, and the helpers read single values back by plain SQL.
 */
package org.evranex.sql.entity;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.evranex.sql.TestDB;
import org.evranex.sql.dao.MySqlDAO;
import org.evranex.sql.data.SaveMode;
import org.evranex.sql.exception.DataException;
import org.evranex.sql.entity.model.T4User;
import org.evranex.sql.entity.model.T4UserSet;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * Entities through MySqlDAO on MariaDB.
 */
public class EntityTest {

	static MySqlDAO dao;

	@BeforeClass
	public static void init() {
		dao = TestDB.dao();
		TestDB.run(dao.getDataSource(), "drop table if exists t4_user",
				"create table t4_user (id varchar(32) primary key, user_name varchar(40), age int, valid char(1))");
	}

	@Before
	public void clear() {
		dao.execute("delete from t4_user");
	}

	static T4User user(String id, String name, Integer age) {
		return new T4User().setId(id).setUserName(name).setAge(age);
	}

	static Integer age(String id) {
		return dao.queryInteger("select age from t4_user where id=?", id);
	}

	static int count() {
		return dao.queryInteger("select count(1) from t4_user");
	}

	@Test
	public void insertQueryLoadDelete() {
		assertTrue(dao.insertEntity(user("a", "Ann", 30).setValid(true)));
		dao.insertEntity(user("b", "Bob", 40).setValid(false));
		// valid = true is stored in the char(1) column as "1".
		assertEquals("1", dao.queryString("select valid from t4_user where id='a'"));
		// Only the non-null field userName filters, which finds Bob.
		T4User q = dao.queryEntity(new T4User().setUserName("Bob"));
		assertEquals(40, (int) q.getAge());
		assertFalse(q.isValid());
		// An empty example matches both rows.
		T4UserSet set = dao.queryEntitySet(new T4User());
		assertEquals(2, set.size());
		assertEquals(1, ((T4UserSet) dao.queryEntitySetPage(new T4User(), 1, 2)).size());
		T4User l = dao.loadEntity(new T4User().setId("a"));
		assertEquals("Ann", l.getUserName());
		assertTrue(l.isValid());
		assertEquals("Bob", dao.loadEntity(T4User.class, "b").getUserName());
		// The key can be given alone or as column and value pairs.
		assertEquals(40, (int) dao.loadEntity(T4User.class, "id", "b").getAge());
		assertTrue(dao.isEntityExits(new T4User().setId("a"), false));
		assertTrue(dao.deleteEntityByPK(new T4User().setId("a")));
		assertFalse(dao.isEntityExits(new T4User().setId("a"), false));
		// A delete by example returns the number of rows removed, which is 0 when age 41 matches
		// nothing.
		assertEquals(0, dao.deleteEntitys(new T4User().setAge(41)));
		assertEquals(1, dao.deleteEntitys(new T4User().setAge(40)));
		assertNull(dao.queryEntity(new T4User().setId("b")));
	}

	@Test
	public void updateBySaveMode() {
		dao.insertEntity(user("a", "Ann", 30));
		T4User u = dao.loadEntity(T4User.class, "a");
		u.setAge(31);
		dao.execute("update t4_user set user_name='X' where id='a'");
		// DIRTY_FIELDS writes only age, so the user_name "X" changed behind the entity survives.
		assertTrue(dao.updateEntity(u, SaveMode.DIRTY_FIELDS));
		assertEquals("X", dao.queryString("select user_name from t4_user where id='a'"));
		assertEquals(31, (int) age("a"));
		// A new entity's null user_name is skipped under NOT_NULL_FIELDS but written as null under
		// ALL_FIELDS.
		assertTrue(dao.updateEntity(new T4User().setId("a").setAge(32), SaveMode.NOT_NULL_FIELDS));
		assertEquals("X", dao.queryString("select user_name from t4_user where id='a'"));
		assertEquals(32, (int) age("a"));
		assertTrue(dao.updateEntity(new T4User().setId("a").setAge(33), SaveMode.ALL_FIELDS));
		assertNull(dao.queryString("select user_name from t4_user where id='a'"));
		assertEquals(33, (int) age("a"));
	}

	@Test
	public void saveEntity() {
		T4User u = user("s", "Sam", 20);
		assertTrue(dao.saveEntity(u, SaveMode.ALL_FIELDS));
		u.setAge(21);
		assertTrue(dao.saveEntity(u, SaveMode.DIRTY_FIELDS));
		assertEquals(21, (int) age("s"));
		assertEquals(1, count());
		// Saving with a null id throws, and the row count stays at 1.
		assertThrows(RuntimeException.class, () -> dao.saveEntity(user(null, "N", 1), SaveMode.ALL_FIELDS));
		assertEquals(1, count());
	}

	@Test
	public void batchForms() {
		T4User a = user("a", "A", 1), b = user("b", "B", 2), c = user("c", "C", 3);
		dao.insertEntitys(a, b);
		assertEquals(2, count());
		// Only the given entities whose rows exist come back: a and b, not c.
		List<Entity> ex = dao.getExitsEntitys(Arrays.asList(a, c, b));
		assertEquals(2, ex.size());
		assertTrue(ex.contains(a) && ex.contains(b));
		a.setAge(10);
		b.setAge(20);
		// The freshly loaded copy of a has no dirty fields and does not overwrite age 10, so only
		// two results come back.
		assertEquals(2, dao.updateEntitys(SaveMode.DIRTY_FIELDS, a, dao.loadEntity(T4User.class, "a"), b).length);
		assertEquals(10, (int) age("a"));
		assertEquals(20, (int) age("b"));
		a.setAge(11);
		dao.saveEntitys(SaveMode.ALL_FIELDS, a, c);
		assertEquals(11, (int) age("a"));
		assertEquals(3, (int) age("c"));
		dao.deleteEntitysByPK(a, b);
		assertEquals(1, count());
	}

	@Test
	public void entityOwnMethods() {
		T4User u = user("e", "Eve", 50);
		// The entity's own insert, load, update, save and delete need a DAO set on it first.
		u.setDAO(dao);
		assertTrue(u.insert());
		T4User l = new T4User().setId("e");
		l.setDAO(dao);
		l.load();
		assertTrue(l.getDirtyFields().isEmpty());
		l.setUserName("Eve");
		l.setAge(51);
		// Setting userName to its current value "Eve" marks nothing, so only age is dirty.
		assertEquals(Arrays.asList("age"), l.getDirtyFields());
		assertEquals(50, (int) l.getOriginalValue("age", Integer.class));
		// The value before the change, 50, can be read by field name with a type or by column
		// name.
		assertEquals(50, l.getOriginalValue("AGE"));
		JSONObject json = l.toJSONObject();
		assertEquals(51, json.getIntValue("age"));
		// JSON keys use the lower-case column names, as in user_name.
		assertEquals("Eve", json.getString("user_name"));
		// a field outside the record leaves the record's values in the field list export
		T4User r = ((T4UserSet) dao.queryEntitySet(new T4User().setId("e"))).getEntity(0);
		r.setValue("note", "n");
		json = r.toJSONObject("user_name", "note");
		assertEquals("Eve", json.getString("user_name"));
		assertEquals("n", json.getString("note"));
		assertTrue(l.update(SaveMode.DIRTY_FIELDS));
		assertEquals(51, (int) age("e"));
		l.setAge(52);
		assertTrue(l.save(SaveMode.DIRTY_FIELDS));
		assertEquals(52, (int) age("e"));
		assertTrue(l.delete());
		assertEquals(0, count());
		// After the delete, save finds no row and inserts the values again, with age 52.
		assertTrue(l.save(SaveMode.ALL_FIELDS));
		assertEquals(52, (int) age("e"));
	}

	@Test
	public void missingKeyValues() {
		assertThrows(DataException.class, () -> dao.loadEntity(new T4User().setAge(1)));
		// Passing a non-key column beside the key is refused too.
		assertThrows(DataException.class, () -> dao.loadEntity(T4User.class, "id", "a", "age", 1));
		assertThrows(IllegalArgumentException.class, () -> dao.isEntityExits(new T4User(), false));
		// An entity without its key is refused even when it sits inside a list.
		assertThrows(IllegalArgumentException.class, () -> dao.getExitsEntitys(Arrays.asList(user("a", "A", 1), new T4User())));
		assertThrows(RuntimeException.class, () -> dao.insertEntity(user(null, "x", 1)));
		// The failed insert left no row behind.
		assertEquals(0, count());
	}
}
