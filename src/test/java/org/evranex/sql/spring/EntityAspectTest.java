/*
 * Note's annotated method bodies return sentinels or throw, so the test passes only if
 * EntityAspect answers from the entity's values and not from those bodies. A class-based proxy is
 * built around a Note read from t8_note. A value is set through the proxy and then saved with
 * DIRTY_FIELDS.
 */
package org.evranex.sql.spring;

import static org.junit.Assert.*;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import org.evranex.sql.TestDB;
import org.evranex.sql.dao.DAO;
import org.evranex.sql.dao.MySqlDAO;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.data.SaveMode;
import org.evranex.sql.entity.Entity;
import org.evranex.sql.entity.EntityAspect;
import org.evranex.sql.entity.annotations.Getter;
import org.evranex.sql.entity.annotations.Setter;
import org.junit.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

/**
 * EntityAspect routes @Getter / @Setter methods of a Spring AOP proxied entity to the entity's values.
 */
public class EntityAspectTest {

	@Table(name = "t8_note")
	public static class Note extends Entity {
		public Note(Rcd r) {
			super(null, r);
		}

		@Id
		@Column(name = "id")
		@Getter(columnName = "id")
		public Integer getId() {
			// Never seen by the test if the aspect routes the getter; the row's id 1 is expected
			// instead.
			return -1;
		}

		@Column(name = "title")
		@Getter(columnName = "title")
		public String getTitle() {
			return "body";
		}

		@Setter(columnName = "title")
		public Note setTitle(String v) {
			// Throwing proves that the setter body is bypassed.
			throw new IllegalStateException("body");
		}

		public Entity generateId() {
			return this;
		}

		public Entity generateId(DAO dao) {
			return this;
		}
	}

	@Test
	public void getterAndSetter() {
		MySqlDAO dao = TestDB.dao();
		TestDB.run(dao.getDataSource(), "drop table if exists t8_note", "create table t8_note (id int primary key, title varchar(20))",
				"insert into t8_note values (1, 'old')");
		Note note = new Note(dao.queryRecord("select * from t8_note where id = ?", 1));
		AspectJProxyFactory f = new AspectJProxyFactory(note);
		// Note implements no interface for these methods, so the proxy must subclass it in order
		// to be cast to Note.
		f.setProxyTargetClass(true);
		f.addAspect(EntityAspect.class);
		Note proxy = f.getProxy();
		assertEquals(1, (int) proxy.getId());
		assertEquals("old", proxy.getTitle());
		proxy.setTitle("new");
		// The value lands in the wrapped note itself and marks title dirty there.
		assertEquals("new", note.getValue("title"));
		assertTrue(note.isDirtyField("title"));
		// The proxy is accepted for saving, and DIRTY_FIELDS writes only title.
		assertTrue(dao.updateEntity(proxy, SaveMode.DIRTY_FIELDS));
		assertEquals("new", dao.queryString("select title from t8_note where id = ?", 1));
	}
}
