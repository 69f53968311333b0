/*
 * Tests the SQL builders: CE conditions, Where, In, SE, Insert, Update, Delete, Select and
 * SelectFields. Each builder's rendered text is compared exactly and then run against the t5
 * tables. chk asserts a condition's text and then appends the condition to a select on t5_a to
 * check which ids match. t5_a holds rows 1 to 4 with n from 10 to 40 and a null name on row 4.
 * t5_b starts empty, t5_c holds one row, and t5_d serves the SelectFields test.
 */
package org.evranex.sql.sql;

import static org.junit.Assert.*;

import java.util.*;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import org.evranex.sql.TestDB;
import org.evranex.sql.dao.DAO;
import org.evranex.sql.dao.MySqlDAO;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.data.SaveMode;
import org.evranex.sql.dialect.SQLDialect;
import org.evranex.sql.entity.Entity;
import org.evranex.sql.sql.builder.*;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SQL builders, rendered as text and run on MariaDB.
 */
public class BuilderTest {

	@Table(name = "t5_c")
	public static class Item extends Entity {
		public Item() {
			super(null, null);
		}

		@Id
		@Column(name = "id")
		public Object getId() {
			return getValue("id");
		}

		@Column(name = "name")
		public Object getName() {
			return getValue("name");
		}

		@Column(name = "n")
		public Object getN() {
			return getValue("n");
		}

		public Entity generateId() {
			return this;
		}

		public Entity generateId(DAO dao) {
			return this;
		}
	}

	static MySqlDAO dao;

	@BeforeClass
	public static void setUp() {
		dao = TestDB.dao();
		String cols = " (id int primary key, name varchar(20), n int)";
		TestDB.run(dao.getDataSource(), "drop table if exists t5_a", "drop table if exists t5_b", "drop table if exists t5_c",
				"drop table if exists t5_d", "create table t5_a" + cols, "create table t5_b" + cols, "create table t5_c" + cols,
				"insert into t5_a values (1,'apple',10),(2,'banana',20),(3,'cherry',30),(4,null,40)",
				"insert into t5_c values (2,'x',9)",
				"create table t5_d (id int primary key, a_name varchar(9), a_code varchar(9), memo varchar(9), b_time datetime)",
				"insert into t5_d values (1,'nm','cd','mm',now())");
	}

	static void chk(SQL c, String sql, String ids) {
		assertEquals(sql, c.getSQL());
		Select s = dao.select().select("id").from("t5_a t");
		s.where().and(c);
		// The expected ids are compared as a list in the order the query returns them.
		assertEquals(ids, s.query().getValueList("id").toString());
	}

	static String rows(String table) {
		return dao.query("select concat_ws(':',id,name,n) v from " + table + " order by id").getValueList("v").toString();
	}

	@Test
	public void conditions() {
		chk(CE.create().andEquals("name", null), "name is null", "[4]");
		chk(CE.create().andNotEquals("name", null), "name is not null", "[1, 2, 3]");
		chk(CE.create().andNotEquals("name", "apple"), "name != ?", "[2, 3]");
		chk(CE.create().andGreaterThan("n", 10).andLessThan("n", 40).andGreaterThan("n", null), "n > ? and n < ?", "[2, 3]");
		// The double space before "?" is part of the rendered text, so the comparison must match
		// it exactly.
		chk(CE.create().andEqualGreaterThan("n", 20).andEqualLessThan("n", 30), "n >=  ? and n <=  ?", "[2, 3]");
		// "an" becomes "%an%" and matches only banana. The second call, with "%", adds no clause,
		// so only one like remains.
		CE like = CE.create().andLike("name", "an").andLike("name", "%");
		chk(like, "name like  ?", "[2]");
		assertEquals("%an%", like.getListParameters()[0]);
		chk(CE.create().andLeftLike("name", "ch%"), "name like  ?", "[3]");
		chk(CE.create().andRightLike("name", "%le"), "name like  ?", "[1]");
		chk(CE.create().andStarts("name", "ba"), "instr(name,?) = 1", "[2]");
		// For banana, length 6 minus length("na") 2 plus 1 gives substr from 5, which is "na",
		// equal to the parameter.
		chk(CE.create().andEnds("name", "na"), "substr(name,length(name)-length(?)+1) = ?", "[2]");
		// With one bound null, between falls back to >= or <=; n >= 20 matches rows 2, 3 and 4.
		chk(CE.create().andBetween("n", 20, null), "n >=  ?", "[2, 3, 4]");
		chk(CE.create().andBetween("n", null, 20), "n <=  ?", "[1, 2]");
		chk(CE.create().andBetween("n", 10, 20), "n between ? and ?", "[1, 2]");
		chk(CE.create().andIn("id", 1, 3), "id in (?,?)", "[1, 3]");
		chk(CE.create().andIn("id", Arrays.asList(2, 4)), "id in (?,?)", "[2, 4]");
		chk(CE.create().andNotIn("id", new ArrayList<Object>(List.of(1, 2))), "id not in (?,?)", "[3, 4]");
		// an empty IN matches nothing, an empty NOT IN everything
		chk(CE.create().andIn("id", new ArrayList<Object>()), "1 = 0", "[]");
		chk(CE.create().andNotIn("id", List.of()), "1 = 1", "[1, 2, 3, 4]");
		Item q = new Item();
		q.setValue("id", null);
		q.setValue("name", "apple;banana");
		q.setValue("n", 15);
		// With the operator map, null id under neq becomes "is not null", and "apple;banana" under
		// " IN " splits on ';' into two parameters despite the spaces and case. n under gt becomes
		// "> ?", and every column gets prefix t. The clause order is not fixed, so the test
		// compares the clauses as a set. Only row 2 (banana, n 20 > 15) matches.
		CE f = CE.fromEntity(q, Map.of("id", "neq", "name", " IN ", "n", "gt"), false, "t");
		assertEquals(Set.of("t.id is not null", "t.name in (?,?)", "t.n > ?"), Set.of(f.getSQL().split(" and ")));
		chk(f, f.getSQL(), "[2]");
		assertEquals("id is null", CE.fromEntity(q, true).getSQL());
	}

	@Test
	public void whereAndIn() {
		Where w = new Where();
		// An empty Where renders as an empty string, so appending it to a query adds nothing.
		assertEquals("", w.getSQL());
		// Raw text is wrapped in parentheses when joined, and the blank CE contributes no clause.
		w.and("id = ? or id = ?", 1, 2).and(CE.create().andEquals("n", 20).and(new CE(" ")));
		assertEquals("where (id = ? or id = ?) and n = ?", w.getSQL());
		assertEquals("[2]", dao.query("select id from t5_a " + w, w.getListParameters()).getValueList("id").toString());
		// The tuple (1, 10) matches row 1, while (2, 99) matches nothing.
		chk(new In().addField("id").addField("n").addItem(1, 10).addItem(2, 99), "(id,n) in ((?,?),(?,?))", "[1]");
	}

	@Test
	public void se() {
		SE p = new SE("select id from t5_a where n > ? and name <> 'a?:b' and id < ?", 15, 4);
		// The ? marks become :p0 and :p1 in order, and the ? inside the quoted 'a?:b' is left
		// alone.
		assertEquals("select id from t5_a where n > :p0 and name <> 'a?:b' and id < :p1", p.getNameParameterSQL());
		assertEquals("{p0=15, p1=4}", p.getNameParameters().toString());
		SE m = new SE("select id from t5_a where n > :lo and id < :hi and n <> :lo", Map.<String, Object>of("lo", 15, "hi", 4));
		// A name used twice expands into two positional slots, so :lo yields 15 twice.
		assertEquals("select id from t5_a where n > ? and id < ? and n <> ?", m.getListParameterSQL());
		assertArrayEquals(new Object[] { 15, 4, 15 }, m.getListParameters());
		for (SE se : new SE[] { p, m }) {
			assertEquals("[2, 3]", dao.query(se).getValueList("id").toString());
			assertEquals("[2, 3]", dao.query(se.getNameParameterSQL(), se.getNameParameters()).getValueList("id").toString());
		}
		// n > 15 matches 20, 30 and 40, a count of 3.
		assertEquals(3, (int) dao.se("select count(*) from t5_a where n > ?", 15).intValue());
	}

	@Test
	public void statements() {
		// setIf with "" leaves name out, and setSE embeds an expression with its parameter, so n
		// becomes 5 * 2 = 10.
		Insert i = new Insert("t5_b").set("id", 1).setIf("name", "").setSE("n", "? * 2", 5);
		assertEquals("insert into t5_b(id,n) values(?,? * 2)", i.getSQL());
		assertEquals(1, (int) dao.execute(i));
		Insert qi = dao.insert("t5_b").sets("id", 2, "name", "b").quote();
		assertEquals("insert into `t5_b`(`id`,`name`) values(?,?)", qi.getSQL());
		// quote() renders backticks by default, while the SQLServer dialect renders brackets.
		assertEquals("insert into [t5_b]([id],[name]) values(?,?)", qi.getSQL(SQLDialect.SQLServer));
		assertEquals(1, (int) qi.execute());
		Update u = new Update("t5_b").set("name", "a");
		u.where().and("id = ?", 1);
		assertEquals("update t5_b set name = ? where id = ?", u.getSQL());
		assertEquals(1, (int) dao.execute(u));
		// For row 2, n = length('b') + 3 = 4, which gives "2:b:4".
		Update du = dao.update("t5_b", CE.create().andEquals("id", 2)).setSE("n", "length(name) + ?", 3);
		assertEquals("update t5_b set n = length(name) + ? where id = ?", du.getSQL());
		assertEquals(1, (int) du.execute());
		assertEquals("[1:a:10, 2:b:4]", rows("t5_b"));
		// The aliased expression n * ? with 10, on row 1 where n is 10, yields m = 100.
		Select s = new Select("t5_b").select("id").select(new SE("n * ?", 10), "m");
		s.where().and("id = ?", 1);
		assertEquals("select id,n * ? m from t5_b where id = ?", s.getSQL());
		assertEquals("[100]", dao.query(s).getValueList("m").toString());
		Select ds = dao.select().select("name").from("t5_b");
		ds.where().and("n > ?", 5);
		assertEquals("a", ds.record().getValue("name"));
		// Only id 1 exists among 1 and 5, so one row is deleted.
		Delete d = dao.delete("t5_b", CE.create().andIn("id", 1, 5));
		assertEquals("delete from t5_b where id in (?,?)", d.getSQL());
		assertEquals(1, (int) d.execute());
		assertEquals("[2:b:4]", rows("t5_b"));
	}

	@Test
	public void fromRecordAndEntity() {
		Rcd r = dao.queryRecord("select * from t5_c where id = ?", 2);
		r.setValue("name", "r2");
		// Only name changed after the read, so DIRTY_FIELDS sets only name, keyed on id.
		Update u = Update.fromRecord(r, SaveMode.DIRTY_FIELDS, "t5_c", dao);
		assertEquals("update t5_c set name = ? where id = ?", u.getSQL());
		dao.execute(u);
		r.setValue("id", 3);
		// The insert takes the new id 3. The remaining rows show that Delete.fromRecord then
		// removed id 2, the key the record was read with.
		Insert i = Insert.fromRecord(r, "t5_c", dao, false);
		assertEquals("insert into t5_c(id,name,n) values(?,?,?)", i.getSQL());
		dao.execute(i);
		dao.execute(Delete.fromRecord(r, "t5_c", dao));
		assertEquals("[3:r2:9]", rows("t5_c"));
		Item e = new Item();
		e.setValue("id", 5);
		e.setValue("name", "e5");
		e.setValue("n", null);
		// With true, the null n is left out. Column order is not fixed, so the regex accepts
		// either order.
		Insert ie = Insert.fromEntity(e, true);
		assertTrue(ie.getSQL().matches("insert into t5_c\\((id,name|name,id)\\) values\\(\\?,\\?\\)"));
		dao.execute(ie);
		// Clearing the dirty flags limits DIRTY_FIELDS to the changes below.
		e.clearDitryFields();
		e.setValue("id", 6);
		e.setValue("name", "e6");
		Update ue = Update.fromEntity(e, SaveMode.DIRTY_FIELDS);
		assertEquals("update t5_c set name = ? where id = ?", ue.getSQL());
		// The parameters are "e6" and 5: the where uses the earlier key 5, not the new 6, and id
		// is not in the set list.
		assertArrayEquals(new Object[] { "e6", 5 }, ue.getListParameters());
		dao.execute(ue);
		assertEquals("[3:r2:9, 5:e6]", rows("t5_c"));
		// Removes the row keyed 5, leaving only 3.
		dao.execute(Delete.fromEntity(e));
		assertEquals("[3:r2:9]", rows("t5_c"));
	}

	@Test
	public void selectFields() {
		// The match ignores case: "ID" drops id, "COD" drops a_code, "b_" drops b_time, and "mo"
		// drops memo. "A_NAME" still finds a_name and renders it as t.a_name nm.
		SelectFields sf = new SelectFields(dao, "t5_d", "t").excludes("ID").excludeLike("COD").excludeStartsWith("b_")
				.excludeEndsWith("mo").alias("A_NAME", "nm");
		assertEquals("t.a_name nm", sf.getSQL());
		sf.alias("memo", "m2");
		// Aliasing memo brings it back even though the ends-with rule had excluded it.
		assertEquals("t.a_name nm,t.memo m2", sf.getSQL());
		Rcd r = dao.queryRecord("select " + sf + " from t5_d t");
		// The result rows use the aliases as field names.
		assertArrayEquals(new String[] { "nm", "m2" }, r.getFields());
		assertEquals("mm", r.getValue("m2"));
	}
}
