/*
 * Checks that a DAO registered with a context that has since closed does not stop later DAOs, and
 * that a second @Primary DAO is refused with a message mentioning @Primary.
 */
package org.evranex.sql.spring;

import static org.junit.Assert.*;

import org.evranex.sql.TestDB;
import org.evranex.sql.dao.MySqlDAO;
import org.evranex.sql.dao.annotations.DataBase;
import org.evranex.sql.dao.shell.PrimaryDAO;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Primary;

/**
 * A closed context; two @Primary DAOs are refused (leaves the registry broken, hence a JVM of
 * its own).
 */
public class SpringDAOPrimaryTest {

	@Primary
	@DataBase(dataSourceBean = "ds", transactionManagerBean = "tm")
	public static class A extends MySqlDAO {
	}

	@Primary
	@DataBase(dataSourceBean = "ds2", transactionManagerBean = "tm2")
	public static class B extends MySqlDAO {
	}

	@Test
	public void twoPrimaryRefused() {
		// a closed context leaves later DAOs free to register
		new AnnotationConfigApplicationContext(SpringDAOTest.Beans.class, A.class, PrimaryDAO.class).close();
		// A fresh DAO still resolves its schema after the first context closed.
		assertNotNull(TestDB.dao().getSchema());
		try {
			new AnnotationConfigApplicationContext(SpringDAOTest.Beans.class, B.class);
			fail();
		} catch (BeanCreationException e) {
			// Only the most specific cause's message is checked, not the exception type.
			assertTrue(e.getMostSpecificCause().getMessage().contains("@Primary"));
		}
	}
}
