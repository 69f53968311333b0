/*
 * Creates commented t9 tables, some deliberately missing comments, and has EntityCodeFactory write
 * entity sources for them into a temp folder. The sources are compiled with the system Java
 * compiler against the test classpath and loaded through a URLClassLoader. Because the generated
 * classes are unknown at compile time, the tests drive them by reflection through call. One test
 * checks that inserts, queries and loads work with the generated classes, and the other checks
 * that strict mode refuses missing comments.
 */
package org.evranex.sql.entity;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.evranex.sql.TestDB;
import org.evranex.sql.dao.MySqlDAO;
import org.evranex.sql.entity.builder.EntityCodeFactory;
import org.evranex.sql.entity.builder.JoinRelation;
import org.evranex.sql.entity.builder.RelationType;
import org.evranex.sql.entity.builder.classbuiler.DefaultColumnMetas;
import org.evranex.sql.meta.DBColumnMeta;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

/**
 * EntityCodeFactory generates entity classes that compile and work.
 */
public class CodeGenTest {

	static MySqlDAO dao;

	static void createTables() {
		// t9_bare has no table comment and t9_user.memo has no column comment. The name comment
		// holds quotes and backslashes that the generated source must carry and still compile.
		TestDB.run(TestDB.dataSource(), "drop table if exists t9_user", "drop table if exists t9_order",
				"drop table if exists t9_card", "drop table if exists t9_role", "drop table if exists t9_user_role",
				"drop table if exists t9_bare",
				"create table t9_user (id int primary key comment '编号', name varchar(20) comment '姓名 \"\\\\a\"', pic blob comment '头像', memo varchar(20)) comment '用户'",
				"create table t9_order (id bigint primary key comment '编号', user_id int comment '用户', amount int comment '金额') comment '订单'",
				"create table t9_card (id int primary key comment '用户', no varchar(20) comment '卡号') comment '卡'",
				"create table t9_role (id int primary key comment '编号', name varchar(20) comment '名称') comment '角色'",
				"create table t9_user_role (user_id int comment '用户', role_id int comment '角色') comment '用户角色'",
				"create table t9_bare (id int primary key comment '编号')");
	}

	/**
	 * Generates the tables' classes into a temp folder, compiles them and loads them.
	 */
	static ClassLoader generate(EntityCodeFactory f, String... tables) throws Exception {
		// A fresh temp folder on each call keeps sources from earlier runs out of the compile.
		File dir = Files.createTempDirectory("t9gen").toFile();
		f.setEntityPkg("gen");
		f.setEntityDir(new File(dir, "gen"));
		f.build(tables);
		// The walk reaches nested package folders such as gen/t9.
		List<File> srcs = Files.walk(dir.toPath()).map(p -> p.toFile()).filter(x -> x.getName().endsWith(".java")).collect(Collectors.toList());
		JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
		StandardJavaFileManager fm = jc.getStandardFileManager(null, null, StandardCharsets.UTF_8);
		// Compiling against the running classpath lets the generated code see Entity and the DAO
		// classes. Output goes to dir, which becomes the loader root.
		List<String> opts = Arrays.asList("-cp", System.getProperty("java.class.path"), "-d", dir.getPath(), "-encoding", "UTF-8");
		assertTrue(jc.getTask(null, fm, null, opts, null, fm.getJavaFileObjectsFromFiles(srcs)).call());
		// The test's class loader is the parent, so loaded classes share Entity with the test and
		// the casts below succeed.
		return new URLClassLoader(new URL[] { dir.toURI().toURL() }, CodeGenTest.class.getClassLoader());
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		for (Method m : o.getClass().getMethods()) {
			// The first public method with this name and argument count wins. Argument types are
			// not checked.
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@BeforeClass
	public static void setUp() {
		dao = TestDB.dao();
		createTables();
	}

	static EntityCodeFactory factory() {
		EntityCodeFactory f = new EntityCodeFactory(dao, null, null);
		f.setConfigMap(JSON.parseObject("{\"T9_Order \":{\"generator\":[{\"field\":\"ID\",\"type\":\"SNOWFLAKE\"}]}}"));
		// Links t9_user.id to t9_order.user_id, with one relation type for each direction.
		f.addRelation(new JoinRelation("t9_user", new String[] { "id" }, "t9_order", new String[] { "user_id" }, RelationType.ONE_TO_MANY, RelationType.ONE_TO_ONE));
		return f;
	}

	@Test
	public void generatedClassesWork() throws Exception {
		EntityCodeFactory f = factory();
		f.setDefaultColumnMetas(new DefaultColumnMetas() {
			public void initColumns() {
				DBColumnMeta cm = new DBColumnMeta();
				cm.setColumn("memo");
				cm.setComment("备注");
				add(cm);
			}
		});
		f.setStrict(true);
		f.setDBCommentAllowBlank(false);
		ClassLoader cl = generate(f, "t9_user", "t9_order");
		File src = new File(f.getEntityDir(), "t9/T9User.java");
		assertTrue(new String(Files.readAllBytes(src.toPath()), StandardCharsets.UTF_8).contains(" * 备注"));

		Entity u = (Entity) cl.loadClass("gen.t9.T9User").getConstructor().newInstance();
		// Setters return the entity, so call can chain them.
		call(call(call(u, "setId", 1), "setName", "ann"), "setPic", new byte[] { 1, 2 });
		assertTrue(dao.insertEntity(u));
		Class<?> oc = cl.loadClass("gen.t9.T9Order");
		Entity o = (Entity) call(oc.getConstructor().newInstance(), "generateId", dao);
		call(call(o, "setUserId", 1), "setAmount", 7);
		assertNotNull(call(o, "getId"));
		assertTrue(dao.insertEntity(o));

		EntitySet<?> us = dao.query("select * from t9_user where id=?", 1).toEntitySet((Class<EntitySet>) cl.loadClass("gen.t9.T9UserSet"));
		assertEquals("ann", call(us.getEntity(0), "getName"));
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) call(us.getEntity(0), "getPic"));
		Entity o2 = dao.loadEntity((Class<Entity>) oc, call(o, "getId"));
		assertEquals(7, call(o2, "getAmount"));
		assertEquals(1, call(o2, "getUserId"));
	}

	@Test
	public void strictRefusesMissingComments() throws Exception {
		EntityCodeFactory f = factory();
		f.setStrict(true);
		f.setDBCommentAllowBlank(false);
		f.setEntityPkg("gen");
		f.setEntityDir(Files.createTempDirectory("t9strict").toFile());
		// With no default comment, t9_bare fails on its table comment and t9_user on memo. Each
		// message begins with the table or table.column name.
		for (String t : new String[] { "t9_bare", "t9_user" }) {
			try {
				f.build(t);
				fail(t);
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith(t.equals("t9_bare") ? "t9_bare 缺少表注释" : "t9_user.memo 缺少注释"));
			}
		}
		// Once blank comments are allowed, t9_bare builds and its set class is written as well.
		f.setDBCommentAllowBlank(true);
		f.build("t9_bare");
		assertTrue(new File(f.getEntityDir(), "t9/T9BareSet.java").exists());
	}
}
