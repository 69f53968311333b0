/*
 * Starts one shared context with OtherDAO, MainDAO and PrimaryDAO, and keeps it in static fields
 * for every test. tearDown closes it. hostedDAO checks that each named bean is injected, that
 * MainDAO becomes the primary DAO, and that PrimaryDAO delegates to it, transactions included.
 * foreignTransactionManagerRefused starts separate contexts with mismatched managers and checks
 * that the shared primary survives.
 */
package org.evranex.sql.spring;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.sql.DataSource;

import org.evranex.sql.TestDB;
import org.evranex.sql.dao.DAO;
import org.evranex.sql.dao.MySqlDAO;
import org.evranex.sql.dao.annotations.DataBase;
import org.evranex.sql.dao.shell.PrimaryDAO;
import org.evranex.sql.dao.treaty.DBTreaty;
import org.evranex.sql.exception.TransactionException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * DAOs annotated @DataBase in a Spring context, PrimaryDAO, and the transaction manager check.
 */
public class SpringDAOTest {

	@Configuration
	public static class Beans {
		/**
		 * Three distinct data source beans, so assertSame can tell ds, ds2 and seqDs apart.
		 */
		@Bean public DataSource ds() { return TestDB.dataSource(); }
		@Bean public DataSource ds2() { return TestDB.dataSource(); }
		@Bean public DataSource seqDs() { return TestDB.dataSource(); }
		@Bean public DBTreaty treaty() { return new DBTreaty(); }
		/**
		 * Built on the same ds bean that MainDAO uses. tm2 is built on ds2, which is why BadDAO's
		 * pairing of ds with tm2 is refused.
		 */
		@Bean public DataSourceTransactionManager tm() { return new DataSourceTransactionManager(ds()); }
		@Bean public DataSourceTransactionManager tm2() { return new DataSourceTransactionManager(ds2()); }
	}

	@DataBase(dataSourceBean = "ds2", transactionManagerBean = "tm2")
	public static class OtherDAO extends MySqlDAO {
	}

	@Primary
	@DataBase(dataSourceBean = "ds", sequenceDataSourceBean = "seqDs", treatyBean = "treaty", transactionManagerBean = "tm", scanPackages = "org.evranex.sql.spring")
	public static class MainDAO extends MySqlDAO {
	}

	@DataBase(dataSourceBean = "ds", transactionManagerBean = "tm2")
	public static class BadDAO extends MySqlDAO {
	}

	@DataBase(dataSourceBean = "ds", transactionManagerBean = "otherTm")
	public static class OtherTmDAO extends MySqlDAO {
	}

	static AnnotationConfigApplicationContext ctx;
	static MainDAO dao;

	@BeforeClass
	public static void setUp() {
		// The table is recreated before the context starts, so the row counts below begin from
		// empty.
		TestDB.run(TestDB.dataSource(), "drop table if exists t8_item", "create table t8_item (id int auto_increment primary key, name varchar(20))");
		// OtherDAO registers first; the @Primary one must still be chosen
		ctx = new AnnotationConfigApplicationContext(Beans.class, OtherDAO.class, MainDAO.class, PrimaryDAO.class);
		dao = ctx.getBean(MainDAO.class);
	}

	@AfterClass
	public static void tearDown() {
		ctx.close();
	}

	@Test
	public void hostedDAO() {
		assertSame(ctx.getBean("ds"), dao.getDataSource());
		assertSame(ctx.getBean("seqDs"), dao.getSequenceDataSource());
		assertSame(ctx.getBean("treaty"), dao.getDBTreaty());
		assertSame(ctx.getBean("tm"), dao.getTransactionManager());
		assertSame(ctx.getBean("ds2"), ctx.getBean(OtherDAO.class).getDataSource());
		// The static primary is MainDAO even though OtherDAO was registered first.
		assertSame(dao, DAO.getPrimaryDAO());
		PrimaryDAO p = ctx.getBean(PrimaryDAO.class);
		assertSame(p, PrimaryDAO.instance());
		// PrimaryDAO reports the same data source as MainDAO.
		assertSame(dao.getDataSource(), p.getDataSource());
		// "#t8_add" comes from the scanned package
		assertEquals(1, (int) p.execute("#t8_add", "a"));
		assertEquals("a", dao.queryString("select name from t8_item"));
		// the manager works on the DAO's connection
		p.beginTransaction();
		p.execute("#t8_add", "b");
		assertEquals(2, (int) p.queryInteger("select count(*) from t8_item"));
		p.rollback();
		// The rollback removes only "b"; "a" was written before the transaction began.
		assertEquals(1, (int) dao.queryInteger("select count(*) from t8_item"));
	}

	@Test
	public void foreignTransactionManagerRefused() {
		try {
			new AnnotationConfigApplicationContext(Beans.class, BadDAO.class);
			fail();
		} catch (BeanCreationException e) {
			// The most specific cause is a TransactionException, and the shared primary stays
			// MainDAO.
			assertTrue(e.getMostSpecificCause() instanceof TransactionException);
		}
		assertSame(dao, DAO.getPrimaryDAO());
		// a manager of another type: a warning, and the DAO starts without a manager
		AnnotationConfigApplicationContext c = new AnnotationConfigApplicationContext();
		c.register(Beans.class, OtherTmDAO.class);
		// A JDK proxy whose methods all return null, so the manager is of a type other than
		// DataSourceTransactionManager.
		c.registerBean("otherTm", PlatformTransactionManager.class, () -> (PlatformTransactionManager) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { PlatformTransactionManager.class }, (p, m, a) -> null));
		c.refresh();
		assertNull(c.getBean(OtherTmDAO.class).getTransactionManager());
		c.close();
	}
}
