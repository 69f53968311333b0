package org.evranex.sql.spring;

import static org.junit.Assert.*;

import org.evranex.sql.dao.MySqlDAO;
import org.evranex.sql.dao.annotations.DataBase;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Primary;

/**
 * J17: two @Primary DAOs are refused (leaves the registry broken, hence a JVM of its own).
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
		try {
			new AnnotationConfigApplicationContext(SpringDAOTest.Beans.class, A.class, B.class);
			fail();
		} catch (BeanCreationException e) {
			assertTrue(e.getMostSpecificCause().getMessage().contains("@Primary"));
		}
	}
}
